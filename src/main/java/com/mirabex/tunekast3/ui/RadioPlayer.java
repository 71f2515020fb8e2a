/*
 * Builds the main radio player screen on a RelativeLayout given through setView, adding a fixed
 * set of child controls and, depending on the station profile from the injected DataManager,
 * optional weather, traffic and audio-recording controls. setView and setActivity must be called
 * before setupView. setupView sizes the layout, hides the podcast-only views, creates each
 * control, registers it for numbered UI events and stores it in the inherited controls map under
 * its Controls id. loadImages then skins the weather and traffic buttons from images described in
 * default shared preferences. handleBackPressed later looks the recorder up in that same map to
 * cancel an open recording.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.ButtonDrawableData;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.controls.AudioRecorderControl;
import com.mirabex.tunekast3.ui.controls.MainPlayPauseControl;
import com.mirabex.tunekast3.ui.controls.MainPlayerAudioRecorder;
import com.mirabex.tunekast3.ui.controls.MainPlayerCurrentText;
import com.mirabex.tunekast3.ui.controls.MainPlayerMenuButton;
import com.mirabex.tunekast3.ui.controls.MainPlayerMuteButton;
import com.mirabex.tunekast3.ui.controls.MainPlayerTrafficButton;
import com.mirabex.tunekast3.ui.controls.MainPlayerWeatherButton;
import com.mirabex.tunekast3.ui.controls.PlayerDebugControl;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.google.inject.Inject;

public class RadioPlayer extends UiController{
	private BaseActivity activity;
	private CurrentPlayingManager currentPlayingManager;
	@Inject
	private DataManager dataManager;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	private RelativeLayout playerView;

	/**
	 * Ids under which each child control is stored in the controls map and found again with
	 * getControl; TEST is the id of the PlayerDebugControl that setupView adds on every call.
	 */
	public static class Controls {
		public static final int PLAY_PAUSE = 10;
		public static final int CURRENT_TEXT = 11;
		public static final int DOWLOADS = 12;
		public static final int WEATHER = 13;
		public static final int TRAFFIC = 14;

		public static final int MENU = 15;
		public static final int MUTE = 16;
		public static final int SEEK = 17;
		public static final int RECORD_AUDIO = 18;

		public static final int TEST = 1000;
	}

	public void setActivity(BaseActivity a) {
		activity = a;
	}
	
	@Override
	public void setView(View v) {
		playerView = (RelativeLayout) v;
	}
	
	@Override
	public void initialize() {
		super.initialize();

	}

	@Override
	public View getView() {
		return playerView;
	}

	@Override
	public int getCategory() {
		return 10;
	}

	@Override
	public boolean isMyContext(int context) {
		return context == 0
				|| context == 2
				|| context == 4;
	}


	/**
	 * A null URL and an empty URL both count as unsupported, since TextUtils.isEmpty treats them
	 * alike; setupView applies the same test.
	 */
	public boolean isSupportWeather() {
		StationProfile profile = dataManager.getStationProfile();
		return !TextUtils.isEmpty(profile.getWeatherAudioUrl());
	}
	
	public boolean isSupportTraffic() {
		StationProfile profile = dataManager.getStationProfile();
		return !TextUtils.isEmpty(profile.getTrafficUrl());
	}


	@Override
	public void setupView() {

		super.setupView();			

		// Runs before any control is created, so every control's setupView receives uiCalculations
		// already set up for the player's layouts.
		setupPlayerSizes();

		hidePodcastAppControls();

		// Each control follows the same sequence: construct it with this controller and its
		// Controls id, initialize it, lay it out against playerView, optionally register it for
		// event ids, then put it into controls so getControl can find it.
		MainPlayPauseControl playPause = new MainPlayPauseControl(this,
				Controls.PLAY_PAUSE);
		playPause.initialize();
		playPause.setupView(uiCalculations, playerView);

		// UI event ids this control listens to
		registerListener(playPause,
				10, 30, 20, 50,
				800, 801, 802, 803,
				25, 300, 301);
		controls.put(playPause.getId(), playPause);

		MainPlayerCurrentText currentText = new MainPlayerCurrentText(this,
				Controls.CURRENT_TEXT);
		currentText.initialize();
		currentText.setupView(uiCalculations, playerView);
		currentText.setText("Test title", "test subtitle");

		registerListener(currentText, 200, 40, 10, 30, 50, 100, 300, 301);

		controls.put(currentText.getId(), currentText);

		MainPlayerMenuButton menuButton = new MainPlayerMenuButton(this,
				Controls.MENU);
		menuButton.initialize();
		menuButton.setupView(uiCalculations, playerView);
		controls.put(menuButton.getId(), menuButton);

		MainPlayerMuteButton muteButton = new MainPlayerMuteButton(this,
				Controls.MUTE);
		muteButton.initialize();
		muteButton.setupView(uiCalculations, playerView);
		// The mute button and the recorder register one event id per call with the id first, while
		// the play/pause and text controls pass the control first and several ids together.
		registerListener(300, muteButton);
		registerListener(301, muteButton);
		controls.put(muteButton.getId(), muteButton);

		boolean supportWeather = false;
		boolean supportTraffic = false;
		boolean recordAudio = false;

		// Weather and traffic each need a non-empty URL, and recording needs both an upload URL
		// and a duration that is still above zero after the cast to int.
		StationProfile profile = dataManager.getStationProfile();
		if (!TextUtils.isEmpty(profile.getWeatherAudioUrl())) {
			supportWeather = true;
		}
		if (!TextUtils.isEmpty(profile.getTrafficUrl())) {
			supportTraffic = true;
		}
		String uploadAudioUrl = profile.getAudioMessageUrl();
		int uploadAudioDuration = (int) profile.getAudioMessageDuration();
		if (!TextUtils.isEmpty(uploadAudioUrl) && uploadAudioDuration > 0)
			recordAudio = true;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerView
				.findViewById(R.id.player_play_controls_layout)
				.getLayoutParams();
		// intValue truncates the scaled float, so a margin of 37.8 becomes 37 pixels.
		params.topMargin = Float
				.valueOf(
						uiCalculations
								.scaledHeightDimen(R.dimen.real_radio_player_play_controls_top_margin))
				.intValue();
		if (supportWeather) {
			MainPlayerWeatherButton weatherController = new MainPlayerWeatherButton(
					this, Controls.WEATHER);
			weatherController.setContext(playerView.getContext());
			weatherController.initialize();
			weatherController.setupView(uiCalculations, playerView);

			controls.put(weatherController.getId(), weatherController);

		}

		if (supportTraffic) {
			MainPlayerTrafficButton trafficController = new MainPlayerTrafficButton(
					this, Controls.TRAFFIC);
			trafficController.setTrafficUrl(profile.getTrafficUrl());
			trafficController.initialize();
			trafficController.setupView(uiCalculations, playerView);

			controls.put(trafficController.getId(), trafficController);

		}

		if (recordAudio) {
			MainPlayerAudioRecorder recorder = new MainPlayerAudioRecorder(
					this, Controls.RECORD_AUDIO);
			recorder.initialize();
			// The recorder gets the profile's time limit, upload URL and station name before
			// setupView lays it out.
			recorder.setMaxRecordTime((int) uploadAudioDuration);
			recorder.setUploadUrl(uploadAudioUrl);
			recorder.setStationName(profile.getDisplayStationName());
			recorder.setupView(uiCalculations, playerView);

			registerListener(300, recorder);
			registerListener(301, recorder);

			controls.put(recorder.getId(), recorder);

			// This controller joins the activity's back-pressed stack only in this branch, where a
			// recorder exists for handleBackPressed to cancel.
			uiManager.addControllerToBackPressedStack(activity,
					this);

		}

		// Must come after the weather and traffic controls are created, because loadImages fetches
		// them with getControl and casts the result; the same two flags decide both steps, so each
		// control it asks for exists.
		loadImages(supportWeather, supportTraffic);

		// Added on every call, after all the other controls.
		PlayerDebugControl testButtons = new PlayerDebugControl(this,
				Controls.TEST);
		testButtons.initialize();
		testButtons.setupView(uiCalculations, playerView);
		controls.put(testButtons.getId(), testButtons);
	}

	/**
	 * GONE takes the side text panels and the previous/next buttons out of the layout, while the
	 * progress layout is only INVISIBLE and so still takes up its space.
	 */
	private void hidePodcastAppControls() {
		playerView.findViewById(R.id.player_left_text_controls_layout)
				.setVisibility(View.GONE);
		playerView.findViewById(R.id.player_right_text_controls_layout)
				.setVisibility(View.GONE);

		playerView.findViewById(R.id.player_previous_button_layout)
				.setVisibility(View.GONE);
		playerView.findViewById(R.id.player_next_button_layout).setVisibility(
				View.GONE);
		playerView.findViewById(R.id.player_podcast_app_progress_layout)
				.setVisibility(View.INVISIBLE);
	}

	private void setupPlayerSizes() {
		uiCalculations.setup(R.id.ui_main_player_height, playerView);
		uiCalculations.setup(R.id.ui_main_player_play_controls_height,
				playerView.findViewById(R.id.player_play_controls_layout));
		uiCalculations.setup(R.id.ui_main_player_text_control_height,
				playerView.findViewById(R.id.player_text_controls_layout));

		uiCalculations.setup(R.id.ui_main_player_most_left_button,
				playerView.findViewById(R.id.player_play_left_controls));
		uiCalculations.setup(R.id.ui_main_player_most_right_button,
				playerView.findViewById(R.id.player_play_right_controls));
	}
	
	/**
	 * For each supported button, reads a serialized ButtonDrawableData from default shared
	 * preferences; a missing key gives an empty string to the parser, and when parsing returns
	 * null no background is set here for that button.
	 */
	private void loadImages(boolean supportWeather, boolean supportTraffic){
		
		SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(activity);
		ButtonDrawableData.Parser parser = new ButtonDrawableData.Parser();
		ButtonDrawableData data = null;
		StateListDrawable states = null;
		Resources res = null;
		BitmapDrawable drawable = null;
		
		if(supportWeather){
			String weatherData = spref.getString("SHARED_WEATHER_BUTTON_DATA", "");
			data = parser.parse(weatherData);
			if(data != null){
				states = new StateListDrawable();
				res = activity.getResources();
				
				// For each state, an image file path from the parsed data wins, and the bundled
				// drawable is the fallback when the entry or its path is null or empty.
				if(data.getPressed() != null && !TextUtils.isEmpty(data.getPressed().getFilePath())){
					drawable = new BitmapDrawable(res, data.getPressed().getFilePath());
					// Order matters: a StateListDrawable uses the first state set that matches, so
					// the pressed entry must be added before the WILD_CARD entry, which matches
					// every state and would otherwise always win.
					states.addState(new int[] { android.R.attr.state_pressed}, drawable);
				}else
					states.addState(new int[] { android.R.attr.state_pressed}, res.getDrawable(R.drawable.ctn_weather_pressed));
				
				if(data.getEnabled() != null && !TextUtils.isEmpty(data.getEnabled().getFilePath())){
					drawable = new BitmapDrawable(res, data.getEnabled().getFilePath());
					states.addState(StateSet.WILD_CARD, drawable);
				}else
					states.addState(StateSet.WILD_CARD, res.getDrawable(R.drawable.ctn_weather_enabled));
				
				((MainPlayerWeatherButton)getControl(Controls.WEATHER)).setBackground(states);
			}
		}
		
		// Same steps as the weather branch, with the traffic preference key and the bundled
		// traffic drawables.
		if(supportTraffic){
			String trafficData = spref.getString("SHARED_TRAFFIC_BUTTON_DATA", "");
			data = parser.parse(trafficData);
			if(data != null){
				states = new StateListDrawable();
				res = activity.getResources();
				
				if(data.getPressed() != null && !TextUtils.isEmpty(data.getPressed().getFilePath())){
					drawable = new BitmapDrawable(res, data.getPressed().getFilePath());
					states.addState(new int[] { android.R.attr.state_pressed}, drawable);
				}else
					states.addState(new int[] { android.R.attr.state_pressed}, res.getDrawable(R.drawable.ctn_traffic_pressed));
				
				if(data.getEnabled() != null && !TextUtils.isEmpty(data.getEnabled().getFilePath())){
					drawable = new BitmapDrawable(res, data.getEnabled().getFilePath());
					states.addState(StateSet.WILD_CARD, drawable);
				}else
					states.addState(StateSet.WILD_CARD, res.getDrawable(R.drawable.ctn_traffic_enabled));
				
				((MainPlayerTrafficButton)getControl(Controls.TRAFFIC)).setBackground(states);
			}
		}
		// Asks the VM for a garbage collection once the bitmaps are decoded; the VM may ignore the
		// request.
		System.gc();
	}

	public CurrentPlayingManager getCurrentPlayingManager() {
		return currentPlayingManager;
	}

	public void setCurrentPlayingManager(
			CurrentPlayingManager currentPlayingManager) {
		this.currentPlayingManager = currentPlayingManager;
	}

	public BaseActivity getActivity() {
		return activity;
	}
	
	@Override
	public int handleBackPressed(Activity activity) {
		// Returns 3 only when the given activity is this player's activity and a visible recorder
		// was cancelled, otherwise 1; getControl gives null when setupView created no recorder,
		// which is why recorder is checked for null.
		int result = 1;
		if (activity == getActivity()) {
			AudioRecorderControl recorder = (AudioRecorderControl) getControl(Controls.RECORD_AUDIO);
			if (recorder != null && recorder.isRecorderVisible()) {
				recorder.cancelRecordAudio();
				result = 3;
			}
		}
		return result;
	}

	public MirabexHttpUtils getMirabexHttpUtils() {
		return mirabexHttpUtils;
	}
	
}
