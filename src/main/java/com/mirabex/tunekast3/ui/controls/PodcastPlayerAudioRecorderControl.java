/*
 * A podcast-screen variant of AudioRecorderControl that supplies the base class with its views,
 * sizes, host activity and overlay container, plus the tag values for a recording. Most views come
 * from the given root view, but the tap-to-cancel layout and the overlay group are looked up on
 * the episode activity returned by PodcastPlayer. While the recorder is shown on a MainActivity,
 * that activity's active touch listener is detached and held here, and it is put back when the
 * recorder hides.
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
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.views.AudioRecorderVisualizerView;

public class PodcastPlayerAudioRecorderControl extends AudioRecorderControl {
    /**
     * Holds MainActivity's active touch listener while the recorder is shown; it stays null until
     * the first show.
     */
    private MainActivity.MotionEventListener мotionEventListener = null;

    public PodcastPlayerAudioRecorderControl(UiController channelsController, int controlId) {
        super(channelsController, controlId);
    }

    /**
     * Fills the base class's view fields; setupViewSizes reads tapToCancelLayout and
     * audioRecorderControlsLayout, so both must be set here first.
     */
    @Override
    protected void setViews(View v) {
        this.microphoneLayout = (RelativeLayout) v.findViewById(R.id.player_microphone_layout);
        this.microphoneButton = v.findViewById(R.id.player_audio_microphone_image_view);
        this.audioRecorderControlsLayout = (RelativeLayout) v.findViewById(R.id.player_audio_record_controls_layout);
        this.restartRecordButton = v.findViewById(R.id.player_audio_record_restart_button);
        this.sendRecordButton = v.findViewById(R.id.player_audio_record_send_button);
        this.recorderVisualizerView = (AudioRecorderVisualizerView)v.findViewById(R.id.player_audio_record_visualizer);
        this.recordAudioProgressBar = (SeekBar) v.findViewById(R.id.player_audio_record_progress_bar);
        // Found through the activity rather than v, unlike the other views here.
        this.tapToCancelLayout = (RelativeLayout) getPlayerActivity().findViewById(R.id.episode_recorder_tap_to_cancel_layout);
        this.tapToCancelTextView = (TextView) v.findViewById(R.id.player_audio_record_to_stop_label);
        this.maxTimeTextView = (TextView) v.findViewById(R.id.player_audio_record_timeout);
    }

    /**
     * Raises the tap-to-cancel layout by the player height. It also makes the recorder controls as
     * tall as the play controls, their top and bottom margins and the text control row combined,
     * so heights of 120, 16, 16 and 40 give 192.
     */
    @Override
    protected void setupViewSizes(UiCalculations uiCalculations) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tapToCancelLayout.getLayoutParams();
        layoutParams.bottomMargin = uiCalculations.get(R.id.ui_main_player_height, CalculationTypes.Height);
        this.tapToCancelLayout.setLayoutParams(layoutParams);
        uiCalculations.setup(R.id.ui_main_player_button_layout_width_larger, this.microphoneLayout);
        uiCalculations.setup(R.id.ui_main_player_button_size_larger, this.microphoneButton);
        uiCalculations.setup(R.id.ui_main_player_button_left_margin, this.microphoneLayout);

        RelativeLayout.LayoutParams audioRecorderControlsLayoutParams = (RelativeLayout.LayoutParams)this.audioRecorderControlsLayout.getLayoutParams();
        int height = uiCalculations.get(R.id.ui_main_player_play_controls_height, CalculationTypes.Height)
                + uiCalculations.get(R.id.ui_main_player_play_controls_top_margin, CalculationTypes.Height)
                + uiCalculations.get(R.id.ui_main_player_play_controls_bottom_margin, CalculationTypes.Height)
                + uiCalculations.get(R.id.ui_main_player_text_control_height, CalculationTypes.Height);
        audioRecorderControlsLayoutParams.height = height;
        this.audioRecorderControlsLayout.setLayoutParams(audioRecorderControlsLayoutParams);
    }

    /**
     * Casts the player to PodcastPlayer, so this control only works under that controller.
     */
    @Override
    protected BaseActivity getPlayerActivity() {
        return ((PodcastPlayer)player).getEpisodeActivity();
    }

    @Override
    protected ViewGroup getUserInterfaceViewGroup() {
        ViewGroup vg = (ViewGroup) getPlayerActivity().findViewById(R.id.episode_top_overlay_layout);
        return vg;
    }

    /**
     * Only MainActivity hosts get their listener swapped; for any other activity, showing and
     * hiding change nothing here. On show, the current listener is saved and cleared; on hide, the
     * saved one is restored, which is null if no show came first.
     */
    @Override
    protected void onRecorderShowHide(boolean isShow) {
        if (isShow) {
            if (getPlayerActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getPlayerActivity();
                this.мotionEventListener = mainActivity.getActiveTouchListener();
                mainActivity.setActiveTouchListener(null);
            }
        } else {
            if (getPlayerActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getPlayerActivity();
                mainActivity.setActiveTouchListener(this.мotionEventListener);
            }
        }
    }

    @Override
    public String getName() {
        return "PodcastScreen AudioRecorderController";
    }

    @Override
    public String getTagType() {
        return "podcast";
    }

    @Override
    public String getTagTime() {
        // The tag time is the raw episode position from the audio controller, written as a decimal
        // string.
        int pos = player.getAudioController().getEpisodePosition();
        return Integer.toString(pos);
    }

    /**
     * Joins podcast name and description with no separator, and returns an empty string when there
     * is no current episode.
     */
    @Override
    public String getTag() {
        DownloadItem di = player.getAudioController().getCurrentEpisode();
        String result = "";
        if (di != null) {
            String episodeValue = di.getPodcastName();
            String episodeDescription = di.getPodcastDescription();
            result = episodeValue + episodeDescription;
        }
        return result;
    }
}
