/*
 * Builds and drives the podcast player screen: setupView sizes the layout, shows the podcast-only
 * regions, creates each player control, stores it in the inherited controls map by its Controls id
 * and subscribes it to message actions. Weather, traffic and audio-recorder controls are added
 * only when the station profile supplies the needed URL (and a positive duration for the
 * recorder). onMessage turns a slider-selection message into a DownloadItem and posts it to every
 * registered episode listener through the handler. setActivity must be called before setupView
 * whenever the weather, traffic or recorder control will be built, because those paths use the
 * activity.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.ButtonDrawableData;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.AnalyticsHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.controls.AudioRecorderControl;
import com.mirabex.tunekast3.ui.controls.MainPlayerAudioRecorder;
import com.mirabex.tunekast3.ui.controls.MainPlayerMenuButton;
import com.mirabex.tunekast3.ui.controls.MainPlayerMuteButton;
import com.mirabex.tunekast3.ui.controls.MainPlayerSeekControl;
import com.mirabex.tunekast3.ui.controls.MainPlayerTrafficButton;
import com.mirabex.tunekast3.ui.controls.MainPlayerWeatherButton;
import com.mirabex.tunekast3.ui.controls.PodcastAppCurrentTextControl;
import com.mirabex.tunekast3.ui.controls.PodcastAppPlayPauseControl;
import com.mirabex.tunekast3.ui.controls.PodcastAppPlayerPlaylistControl;
import com.mirabex.tunekast3.ui.controls.PodcastAppPlayerSeekControl;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.HashSet;

/**
 * A UI controller whose state lives in the player layout set through setView, the loaded slider
 * used to resolve episode selections, and the set of episode-change listeners.
 */
public class PodcastAppPlayer extends UiController {

	@Inject
	private DataManager dataManager;

	@Inject
	private TestingHelper testingHelper;

	@Inject
	private AnalyticsHelper analyticsHelper;

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	@Inject
	private InterstitialController interstitialController;

	public static final String EXTRA_SLIDER_ID = "EXTRA_SLIDER_ID";

	private SliderMaster slider;

	private AdInterstitialData preRollVideoParameters;

	private boolean disableNextPrevEpisodes;

	private String prerollUrl;

	private MainActivity activity;

	/**
	 * Guarded by its own monitor in every method that touches it; as a HashSet, registering an
	 * equal listener twice keeps one entry.
	 */
	private HashSet<RunnableWithParams<DownloadItem>> listeners = new HashSet<RunnableWithParams<DownloadItem>>();

	@Override
	public void initialize() {
		super.initialize();
	}

	public DataManager getDataManager() {
		return this.dataManager;
	}

	public void setSlider(SliderMaster slider) {
		this.slider = slider;
	}

	public SliderMaster getSlider() {
		return slider;
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Stays null until setView is called; setupView and every helper it calls dereference it.
	 */
	private RelativeLayout playerView;

	@Override
	public View getView() {
		return playerView;
	}

	@Override
	public void setView(View value) {
		// Throws ClassCastException unless the view passed in is a RelativeLayout.
		this.playerView = (RelativeLayout) value;
	}

	@Override
	public int getCategory() {
		// The same 25 is the category onMessage checks before handling action 1000.
		return 25;
	}

	@Override
	public boolean isMyContext(int context) {
		// The same 9 is the raw audio-service context that whetherAnCurrentEpisodeToPlayer tests
		// for.
		return context == 9;
	}

	/**
	 * Ids under which setupView stores each control; getControl and handleBackPressed look
	 * controls up by these values, so each must stay unique.
	 */
	public static class Controls {
		public static final int PLAY_PAUSE = 4000;
		public static final int CURRENT_TEXT = 4001;
		public static final int WEATHER = 4003;
		public static final int TRAFFIC = 4004;
		public static final int MENU = 4005;
		public static final int MUTE = 4006;
		public static final int SEEK = 4007;
		public static final int RECORD_AUDIO = 4008;
		public static final int PLAYLIST_CONTROL = 4002;
		public static final int SEEK_CONTROL = 4009;
	}

	public MainActivity getActivity() {
		return activity;
	}

	public void registerEpisodeChangedListener(RunnableWithParams<DownloadItem> listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void unregisterEpisodeChangedListener(RunnableWithParams<DownloadItem> listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Listeners are not run here: each gets the item as its parameter and is posted to the
	 * handler, so they execute later on the handler's thread while the lock is held only during
	 * posting.
	 */
	public void fireEpisodeChanged(DownloadItem newItem) {
		synchronized (listeners) {
			for (RunnableWithParams<DownloadItem> listener : listeners) {
				listener.setParam(newItem);
				handler.post(listener);
			}
		}
	}

	/**
	 * Makes the previous/next buttons, side text areas and progress area visible, since setupView
	 * relies on them being shown for this player.
	 */
	private void showPodcastAppControls() {
		playerView.findViewById(R.id.player_left_text_controls_layout).setVisibility(View.VISIBLE);
		playerView.findViewById(R.id.player_right_text_controls_layout).setVisibility(View.VISIBLE);
		playerView.findViewById(R.id.player_previous_button_layout).setVisibility(View.VISIBLE);
		playerView.findViewById(R.id.player_next_button_layout).setVisibility(View.VISIBLE);
		playerView.findViewById(R.id.player_podcast_app_progress_layout).setVisibility(View.VISIBLE);
	}

	@Override
	public void setupView() {
		super.setupView();

		// Layout sizes are registered with uiCalculations before any control is set up.
		setupPlayerSizes();

		showPodcastAppControls();

		PodcastAppPlayPauseControl playPause = new PodcastAppPlayPauseControl(this,
				Controls.PLAY_PAUSE);
		playPause.initialize();
		playPause.setupView(uiCalculations, playerView);
		// playPause is subscribed to all of these actions at once; the individual registerListener
		// calls near the end of the method name several of the same actions again.
		this.registerListener(playPause, 10, 30, 20, 25, 50, 800, 801, 802, 803, 301);
		controls.put(playPause.getId(), playPause);

		PodcastAppCurrentTextControl episodeTextControl = new PodcastAppCurrentTextControl(this,
				Controls.CURRENT_TEXT);
		episodeTextControl.initialize();
		episodeTextControl.setupView(uiCalculations, playerView);
		episodeTextControl.setText("Test title", "test subtitle");
		this.registerListener(episodeTextControl, 200, 40, 10, 30, 50, 100, 300, 301);
		controls.put(episodeTextControl.getId(), episodeTextControl);

		PodcastAppPlayerSeekControl seekControl = new PodcastAppPlayerSeekControl(this,
				Controls.SEEK_CONTROL);
		seekControl.initialize();
		seekControl.setupView(uiCalculations, playerView);
		controls.put(seekControl.getId(), seekControl);

		MainPlayerMenuButton menuControl = new MainPlayerMenuButton(this, Controls.MENU);
		menuControl.initialize();
		menuControl.setupView(uiCalculations, playerView);
		controls.put(menuControl.getId(), menuControl);

		MainPlayerMuteButton muteControl = new MainPlayerMuteButton(this, Controls.MUTE);
		muteControl.initialize();
		muteControl.setupView(uiCalculations, playerView);
		// The mute button listens only to actions 300 and 301, the same pair onMessage logs as
		// pause-resume.
		this.registerListener(300, muteControl);
		this.registerListener(301, muteControl);
		controls.put(muteControl.getId(), muteControl);

		PodcastAppPlayerPlaylistControl playerControl = new PodcastAppPlayerPlaylistControl(this,
				Controls.PLAYLIST_CONTROL);
		playerControl.initialize();
		playerControl.setupView(uiCalculations, playerView);
		controls.put(playerControl.getId(), playerControl);

		// These flags decide both which optional controls are built here and which button images
		// loadImages replaces.
		boolean supportWeather;
		boolean supportTraffic;
		boolean supportAudioRecorder = false;

		StationProfile profile = dataManager.getStationProfile();
		supportWeather = !TextUtils.isEmpty(profile.getWeatherAudioUrl());
		supportTraffic = !TextUtils.isEmpty(profile.getTrafficUrl());

		String uploadAudioUrl = profile.getAudioMessageUrl();
		// The recorder needs both a non-empty upload URL and a duration that is still positive
		// after the cast to int; a duration that becomes 0 disables it.
		int uploadAudioDuration = (int) profile.getAudioMessageDuration();
		supportAudioRecorder = !TextUtils.isEmpty(uploadAudioUrl) && (uploadAudioDuration > 0);
		if (supportWeather) {
			MainPlayerWeatherButton controller = new MainPlayerWeatherButton(this, Controls.WEATHER);
			controller.setContext(playerView.getContext());
			controller.initialize();
			controller.setupView(uiCalculations, playerView);
			controls.put(controller.getId(), controller);
		}

		if (supportTraffic) {
			MainPlayerTrafficButton controllerT = new MainPlayerTrafficButton(this, Controls.TRAFFIC);
			controllerT.setTrafficUrl(profile.getTrafficUrl());
			controllerT.initialize();
			controllerT.setupView(uiCalculations, playerView);
			controls.put(controllerT.getId(), controllerT);
		}

		if (supportAudioRecorder) {
			MainPlayerAudioRecorder controllerRecorder =
					new MainPlayerAudioRecorder(this, Controls.RECORD_AUDIO);
			controllerRecorder.initialize();
			controllerRecorder.setMaxRecordTime(uploadAudioDuration);
			controllerRecorder.setUploadUrl(uploadAudioUrl);
			controllerRecorder.setStationName(profile.getDisplayStationName());
			controllerRecorder.setupView(uiCalculations, playerView);
			this.registerListener(300, controllerRecorder);
			this.registerListener(301, controllerRecorder);
			controls.put(controllerRecorder.getId(), controllerRecorder);
			// The controller joins the back-pressed stack only when a recorder exists, which is
			// how handleBackPressed gets a chance to cancel an open recording.
			this.uiManager.addControllerToBackPressedStack(activity, this);
		}

		// Must run after the weather and traffic controls are created, because loadImages fetches
		// them by id and casts them without a null check.
		loadImages(supportWeather, supportTraffic);

		// The extra seek control is built only when the testing helper returns true for this call.
		boolean showSeekBar = testingHelper.prepareTestData(10010, false, this);
		if (showSeekBar) {
			MainPlayerSeekControl mainSeekControl = new MainPlayerSeekControl(this, Controls.SEEK);
			mainSeekControl.initialize();
			mainSeekControl.setupView(uiCalculations, playerView);
			controls.put(mainSeekControl.getId(), mainSeekControl);
			registerListener(mainSeekControl, 10, 25, 20, 30, 50, 40, 802, 803, 301, 300);
		}

		// seekControl is not subscribed anywhere else, so these calls are the only way it receives
		// actions 10, 20, 25, 30, 40, 50, 802 and 803.
		registerListener(10, playPause);
		registerListener(10, seekControl);
		registerListener(25, seekControl);
		registerListener(25, playPause);
		registerListener(50, playPause);
		registerListener(50, seekControl);
		registerListener(20, playPause);
		registerListener(20, seekControl);
		registerListener(30, playPause);
		registerListener(30, seekControl);
		registerListener(40, seekControl);
		registerListener(802, seekControl);
		registerListener(803, seekControl);

		RelativeLayout.LayoutParams playControlsParam =
				(RelativeLayout.LayoutParams) playerView.findViewById(R.id.player_play_controls_layout)
						.getLayoutParams();
		// The scaled dimension is truncated toward zero by intValue, so a scaled margin of 12.8
		// becomes 12 pixels.
		playControlsParam.topMargin =
				Float.valueOf(
						uiCalculations.scaledHeightDimen(R.dimen.real_podcastapp_player_play_controls_top_margin))
						.intValue();
	}

	public InterstitialController getInterstitialController() {
		return interstitialController;
	}

	public AdInterstitialData getPreRollVideoParameters() {
		return preRollVideoParameters;
	}

	public void setPreRollVideoParameters(AdInterstitialData preRollVideoParameters) {
		this.preRollVideoParameters = preRollVideoParameters;
	}

	@Override
	public int handleBackPressed(Activity activity) {
		// Result is 3 after a visible recorder is cancelled and 1 in every other case, including a
		// different activity or no recorder control.
		int handleResult = 1;
		if (activity == this.activity) {
			Object controlRaw = this.getControl(Controls.RECORD_AUDIO);
			if (controlRaw != null) {
				AudioRecorderControl control = (AudioRecorderControl) controlRaw;
				// Only an open recorder consumes the back press; a hidden one falls through to the
				// default result.
				if (control.isRecorderVisible()) {
					control.cancelRecordAudio();
					return 3;
				}
			}
		}
		return handleResult;
	}

	public AnalyticsHelper getAnalyticsHelper() {
		return analyticsHelper;
	}

	/**
	 * Re-evaluates the current station profile on each call with the same test setupView used, so
	 * the answer follows the profile even if it changes after the controls were built.
	 */
	public boolean isSupportWeather() {
		StationProfile profile = dataManager.getStationProfile();
		return !TextUtils.isEmpty(profile.getWeatherAudioUrl());
	}

	public boolean isSupportTraffic() {
		StationProfile profile = dataManager.getStationProfile();
		return !TextUtils.isEmpty(profile.getTrafficUrl());
	}

	private void setupPlayerSizes() {
		uiCalculations.setup(R.id.ui_podcast_player_height, playerView);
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
	 * For each supported button, image paths stored in default shared preferences replace the
	 * button background; if the parser returns null, the button keeps its existing background.
	 */
	private void loadImages(boolean supportWeather, boolean supportTraffic) {
		if (supportWeather) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
			String rawData = sp.getString("SHARED_WEATHER_BUTTON_DATA", "");
			ButtonDrawableData parsed = new ButtonDrawableData.Parser().parse(rawData);
			if (parsed != null) {
				// The pressed state is added before the wildcard state because StateListDrawable
				// picks the first matching entry, and a wildcard added first would match every
				// state and hide the pressed image.
				StateListDrawable weatherDrawable = new StateListDrawable();
				Resources resources = activity.getResources();
				// Each state falls back to its bundled drawable on its own, so a stored pressed
				// path with no enabled path gives a custom pressed image over the default enabled
				// one.
				if (parsed.getPressed() != null
						&& !TextUtils.isEmpty(parsed.getPressed().getFilePath())) {
					BitmapDrawable pressedBitmapDrawable =
							new BitmapDrawable(resources, parsed.getPressed().getFilePath());
					weatherDrawable.addState(new int[] {android.R.attr.state_pressed},
							pressedBitmapDrawable);
				} else {
					weatherDrawable.addState(new int[] {android.R.attr.state_pressed},
							resources.getDrawable(R.drawable.ctn_weather_pressed));
				}
				if (parsed.getEnabled() != null
						&& !TextUtils.isEmpty(parsed.getEnabled().getFilePath())) {
					BitmapDrawable enabledBitmapDrawable =
							new BitmapDrawable(resources, parsed.getEnabled().getFilePath());
					weatherDrawable.addState(StateSet.WILD_CARD, enabledBitmapDrawable);
				} else {
					weatherDrawable.addState(StateSet.WILD_CARD,
							resources.getDrawable(R.drawable.ctn_weather_enabled));
				}
				// Safe to cast only because setupView creates the weather control under this id
				// whenever supportWeather is true.
				MainPlayerWeatherButton control = (MainPlayerWeatherButton) getControl(Controls.WEATHER);
				control.setBackground(weatherDrawable);
			}
		}

		if (supportTraffic) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
			String rawData = sp.getString("SHARED_TRAFFIC_BUTTON_DATA", "");
			ButtonDrawableData parsed = new ButtonDrawableData.Parser().parse(rawData);
			if (parsed != null) {
				// Same construction as the weather drawable, with the pressed entry again ahead of
				// the wildcard entry.
				StateListDrawable trafficDrawable = new StateListDrawable();
				Resources resources = activity.getResources();
				if (parsed.getPressed() != null
						&& !TextUtils.isEmpty(parsed.getPressed().getFilePath())) {
					BitmapDrawable pressedBitmapDrawable =
							new BitmapDrawable(resources, parsed.getPressed().getFilePath());
					trafficDrawable.addState(new int[] {android.R.attr.state_pressed},
							pressedBitmapDrawable);
				} else {
					trafficDrawable.addState(new int[] {android.R.attr.state_pressed},
							resources.getDrawable(R.drawable.ctn_traffic_pressed));
				}
				if (parsed.getEnabled() != null
						&& !TextUtils.isEmpty(parsed.getEnabled().getFilePath())) {
					BitmapDrawable enabledBitmapDrawable =
							new BitmapDrawable(resources, parsed.getEnabled().getFilePath());
					trafficDrawable.addState(StateSet.WILD_CARD, enabledBitmapDrawable);
				} else {
					trafficDrawable.addState(StateSet.WILD_CARD,
							resources.getDrawable(R.drawable.ctn_traffic_enabled));
				}
				// Relies on setupView having created the traffic control whenever supportTraffic
				// is true.
				MainPlayerTrafficButton control = (MainPlayerTrafficButton) getControl(Controls.TRAFFIC);
				control.setBackground(trafficDrawable);
			}
		}
		// Only a hint to the VM to collect after decoding the bitmaps; the collection is not
		// guaranteed to run.
		System.gc();
	}

	public MirabexHttpUtils getMirabexHttpUtils() {
		return mirabexHttpUtils;
	}

	@Override
	public void onMessage(int category, int action, Bundle data) {
		// Actions 300 and 301 are logged at error level before the base class handles the message.
		if (action == 301 || action == 300) {
			LogFactory.get().e(PodcastAppPlayer.class, "pause-resume");
		}
		super.onMessage(category, action, data);
		// Only action 1000 in this controller's own category picks an episode; the Bundle must be
		// non-null here, since the slider id is read from it.
		if (category == 25 && action == 1000) {
			String id = data.getString(EXTRA_SLIDER_ID);
			// An empty or unknown id falls back to the first slider item, as
			// getSliderItemByIdOrFirst explains.
			SliderMasterItem sliderItem = getSliderItemByIdOrFirst(slider, id);
			DownloadItem item = AudioServiceController.sliderItemToDownloadItem(sliderItem);
			fireEpisodeChanged(item);
		}
	}

	/**
	 * Finds the slider item matching the podcast slider id; otherwise falls back to the
	 * first item unless that one is an audio cell.
	 */
	public static SliderMasterItem getSliderItemByIdOrFirst(SliderMaster parsedData,
			String podcastSliderId) {
		// Returns null for a null slider, an empty item list, or a first item of audio type when
		// no id matches.
		SliderMasterItem item = null;
		if (parsedData != null) {
			if (!TextUtils.isEmpty(podcastSliderId)) {
				// The incoming id is converted before matching, and the comparison ignores case,
				// so "EP7" and "ep7" select the same cell.
				String sliderId = AudioServiceController.podcastSliderIdToSliderId(podcastSliderId);
				for (SliderMasterItem current : parsedData.getSliderMasterItems()) {
					if (sliderId.equalsIgnoreCase(current.getSliderCellId())) {
						item = current;
						break;
					}
				}
			}
			// Example: items [A(type "audio"), B] with an id that matches nothing yields null,
			// because only the first item is considered and B is never reached.
			if (item == null && parsedData.getSliderMasterItems().size() > 0) {
				item = parsedData.getSliderMasterItems().get(0);
				if ("audio".equalsIgnoreCase(item.getCellAtnType())) {
					item = null;
				}
			}
		}
		return item;
	}

	public boolean whetherAnCurrentEpisodeToPlayer() {
		boolean result = false;
		// True only while the audio service reports the same context value, 9, that isMyContext
		// accepts.
		if (audioController.getRawAudioServiceContext() == 9) {
			result = true;
		}
		return result;
	}

}
