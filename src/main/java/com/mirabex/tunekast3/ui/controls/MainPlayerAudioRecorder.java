/*
 * Binds the shared audio recorder control to the main player screen and supplies the tag type,
 * time and text for a recording. setViews pulls the recorder views from the player view, except
 * the tap-to-cancel layout, which comes from the activity; setupViewSizes then sizes them. The
 * player type decides most answers: a RadioPlayer or PodcastAppPlayer supplies the activity, and a
 * podcast player gets podcast tags while any other player gets live ones. While the recorder is
 * shown, the activity's touch listener is kept in a field and removed, and hiding the recorder
 * puts it back.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.PodcastAppPlayer;
import com.mirabex.tunekast3.ui.RadioPlayer;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.views.AudioRecorderVisualizerView;

import java.util.Calendar;

public class MainPlayerAudioRecorder extends AudioRecorderControl {

	public MainPlayerAudioRecorder(UiController player, int id) {
		super(player, id);
	}

	@Override
	protected void setViews(View playerView) {
		microphoneLayout = (RelativeLayout) playerView.findViewById(R.id.player_microphone_layout);
		microphoneButton = playerView.findViewById(R.id.player_audio_microphone_image_view);

		audioRecorderControlsLayout = (RelativeLayout) playerView.findViewById(R.id.player_audio_record_controls_layout);
		restartRecordButton = playerView.findViewById(R.id.player_audio_record_restart_button);
		sendRecordButton = playerView.findViewById(R.id.player_audio_record_send_button);
		recorderVisualizerView = (AudioRecorderVisualizerView) playerView
				.findViewById(R.id.player_audio_record_visualizer);
		recordAudioProgressBar = (SeekBar) playerView.findViewById(R.id.player_audio_record_progress_bar);
		// Looked up in the activity rather than in playerView.
		tapToCancelLayout = (RelativeLayout) getPlayerActivity().findViewById(R.id.main_recorder_cancel_layout);
		tapToCancelTextView = (TextView) playerView.findViewById(R.id.player_audio_record_to_stop_label);
		maxTimeTextView = (TextView) playerView.findViewById(R.id.player_audio_record_timeout);
	}

	@Override
	protected void setupViewSizes(final UiCalculations uiCalculations) {
		RelativeLayout.LayoutParams tapToRecordLayoutParams = (RelativeLayout.LayoutParams) tapToCancelLayout
				.getLayoutParams();
		// The cancel layout's bottom margin is set to the computed main player height.
		tapToRecordLayoutParams.bottomMargin = uiCalculations.get(R.id.ui_main_player_height,
				CalculationTypes.Height);
		tapToCancelLayout.setLayoutParams(tapToRecordLayoutParams);

		uiCalculations.setup(R.id.ui_main_player_button_layout_width_larger, microphoneLayout);
		uiCalculations.setup(R.id.ui_main_player_button_size_larger, microphoneButton);

		// The left margin is applied only when the player supports weather or traffic; other
		// player types get no margin.
		if (player instanceof RadioPlayer) {
			if (((RadioPlayer) player).isSupportWeather() || ((RadioPlayer) player).isSupportTraffic()) {
				uiCalculations.setup(R.id.ui_main_player_button_left_margin, microphoneLayout);
			}
		} else if (player instanceof PodcastAppPlayer) {
			if (((PodcastAppPlayer) player).isSupportWeather() || ((PodcastAppPlayer) player).isSupportTraffic()) {
				uiCalculations.setup(R.id.ui_main_player_button_left_margin, microphoneLayout);
			}
		}
	}

	@Override
	protected BaseActivity getPlayerActivity() {
		if (player instanceof RadioPlayer) {
			return ((RadioPlayer) player).getActivity();
		} else if (player instanceof PodcastAppPlayer) {
			return ((PodcastAppPlayer) player).getActivity();
		}
		// Any other player type gives null, so setViews and getUserInterfaceViewGroup need a
		// RadioPlayer or PodcastAppPlayer.
		return null;
	}

	@Override
	protected ViewGroup getUserInterfaceViewGroup() {
		return (ViewGroup) getPlayerActivity().findViewById(R.id.main_car_mode_layout);
	}

	/**
	 * Holds the activity's touch listener while the recorder is shown; null before the first show.
	 */
	private MainActivity.MotionEventListener motionEventListener = null;

	@Override
	protected void onRecorderShowHide(boolean isShow) {
		// disable the activity touch listener while the recorder is shown and restore it afterwards
		if (isShow) {
			if (getPlayerActivity() instanceof MainActivity) {
				MainActivity activity = (MainActivity) getPlayerActivity();
				motionEventListener = activity.getActiveTouchListener();
				activity.setActiveTouchListener(null);
			}
		} else {
			if (getPlayerActivity() instanceof MainActivity) {
				MainActivity activity = (MainActivity) getPlayerActivity();
				// If a hide comes with no earlier show, the listener is set to null.
				activity.setActiveTouchListener(motionEventListener);
			}
		}
	}

	@Override
	public String getName() {
		return "MainScreen AudioRecorderController";
	}

	@Override
	public String getTagType() {
		// Every player that is not a PodcastAppPlayer, a RadioPlayer included, is tagged live.
		return player instanceof PodcastAppPlayer ? "podcast" : "live";
	}

	@Override
	public String getTagTime() {
		// Podcast tags use the episode position from the audio controller; live tags use the
		// current wall-clock time in milliseconds.
		if (player instanceof PodcastAppPlayer) {
			int position = player.getAudioController().getEpisodePosition();
			return Integer.toString(position);
		} else {
			long currentTime = Calendar.getInstance().getTimeInMillis();
			return Long.toString(currentTime);
		}
	}

	@Override
	public String getTag() {
		String result = "";
		if (player instanceof PodcastAppPlayer) {
			DownloadItem currentEpisode = player.getAudioController().getCurrentEpisode();
			if (currentEpisode != null) {
				String podcastName = currentEpisode.getPodcastName();
				String episodeName = currentEpisode.getPodcastDescription();
				// Name and description are joined with no separator; for example "Show" and "Ep 1"
				// give "ShowEp 1".
				result = podcastName + episodeName;
			} else {
				result = "";
			}
		} else if (player instanceof RadioPlayer) {
			CurrentMaster currentMaster =((RadioPlayer) player).getCurrentPlayingManager().getLastLoaded();
			if (currentMaster != null && currentMaster.getSize() > 0) {
				result = currentMaster.getCurrentMasterItem(0).getLine2() + " "
						+ currentMaster.getCurrentMasterItem(0).getLine3();
			}
		}
		return result;
	}

}
