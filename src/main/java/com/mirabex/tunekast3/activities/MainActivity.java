/*
 * Runs the station's main player screen. The base class's onLoad and onRestore fill the station
 * profile, alarm setup and saved models; onCreate then registers broadcast receivers, builds the
 * player and menu through uiManager, and starts audio either directly or after a video
 * interstitial whose outcome adStatusListener handles. Resume re-reads the alarm state, fires a
 * pending external alarm under a short wake lock, and schedules a background download of a newer
 * station profile, which replaces only what onSave writes. Touches go first to the active
 * MotionEventListener, which forwards gestures to the vertical UI. When the activity finishes,
 * clean releases the wake lock, ads and UI and nulls the shared fields.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.MenuBroadcastReceiver;
import com.mirabex.tunekast3.activities.utils.SliderOrCurrentMasterBroadcastReceiver;
import com.mirabex.tunekast3.activities.utils.TimerViewSetup;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.CarModePlayer;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.ShareController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.MetadataChangedReceiver;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.AdMarvelFactory;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.Status;
import com.mirabex.tunekast3.utils.social.FacebookHelper;
import com.mirabex.tunekast3.verticalui.ChangeMultistationHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.NotificationUtils;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import roboguice.inject.InjectView;

public class MainActivity extends BaseAdActivity {

	/**
	 * Keys and action strings written into and read from intents and preferences; a value must
	 * match on both sides, so changing one breaks the code that reads it.
	 */
	public final static String ATN_TYPE = "action_type";
	public final static String ATN_GUID = "action_guid";

	public final static String IMG_URL = "img_url";
	public final static String IMG_MD5 = "img_md5";

	public final static String LINE_NAME = "line1";
	public final static String LINE_DESCRIPTION = "line2";

	public final static String LINE_ADDITONAL_NAME = "LINE_ADDITONAL_NAME";
	public final static String LINE_ADDITONAL_DESCRIPTION = "LINE_ADDITONAL_DESCRIPTION";

	public final static String ATN_URL = "action_url";
	public final static String PODCAST_ID = "podcast_id";
	public final static String ITEM_ID = "item_id";

	/**
	 * onCreate registers SliderOrCurrentMasterBroadcastReceiver for this action.
	 */
	public final static String ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED = "com.mirabex.KZENFM.sliderOrCurrentMasterItemClicked";
	
	public final static String EXTRA_PODCAST_PRE_ROLL_AUDIO_URL = "EXTRA_PODCAST_PRE_ROLL_AUDIO_URL";
	public final static String EXTRA_PODCAST_PRE_ROLL_VIDEO_PARAMS = "EXTRA_PODCAST_PRE_ROLL_VIDEO_PARAMS";
	public final static String EXTRA_PODCAST_PRE_ROLL_VIDEO_INTERVAL = "EXTRA_PODCAST_PRE_ROLL_VIDEO_INTERVAL";
	public final static String EXTRA_PODCAST_PRE_ROLL_STATE = "EXTRA_PODCAST_PRE_ROLL_STATE";
	public final static String EXTRA_CAR_MODE_TYPE = "EXTRA_CAR_MODE_TYPE";
	
	/**
	 * The receiver from getCarModeClosedReceiver reacts only when this action also carries
	 * EXTRA_CAR_MODE_TYPE equal to TYPE_CAR_MODE.
	 */
	public final static String ACTION_CAR_MODE_CLOSED = "com.mirabex.KZENFM.actionCarModeClosed";
	public static final String TYPE_CAR_MODE = "CarMode";
	
	public final static String EXTRA_START_APP_ONE_MINUTE_BEFORE = "EXTRA_START_APP_ONE_MINUTE_BEFORE";
	public final static String EXTRA_START_APP_AND_PLAY_ALARM = "EXTRA_START_APP_AND_PLAY_ALARM";
	
	public final static String SHARED_WAS_PLAY_BUT_MANUALY_STOPPED="SHARED_WAS_PLAY_BUT_MANUALY_STOPPED";
		
	public final static String EXTRA_START_MAIN_ONE_MINUTE_BEFORE = "EXTRA_START_MAIN_ONE_MINUTE_BEFORE";
	/**
	 * Used as a preference key, not an intent extra: onCreate reads it and removes it at once, so
	 * the alarm request applies to a single start.
	 */
	public final static String EXTRA_START_MAIN_AND_PLAY_ALARM = "EXTRA_START_MAIN_AND_PLAY_ALARM";

	/**
	 * Installed through setActiveTouchListener; dispatchTouchEvent calls it before normal
	 * dispatch, and returning true keeps the event from reaching the views.
	 */
	public interface MotionEventListener {
		public boolean onTouch(MotionEvent event);
	}

	/**
	 * Running state across "sms_sent" broadcasts for one message: parts seen so far and whether
	 * any part failed; both reset once all parts have reported.
	 */
	private int sentSmsParts = 0;
	private boolean sentSmsWithError = false;

	/**
	 * Cleared by clean() when the activity is torn down.
	 */
	public static boolean mainActivityRunning = false;

	@InjectView (R.id.mainRoot) private ViewGroup rootLayout;
	@InjectView(R.id.mainLayout) private RelativeLayout mainLayout;

	@InjectView (R.id.admarvel_view_layout) private RelativeLayout adLayout;
	@InjectView (R.id.admarvel_view_layout_background) private RelativeLayout adViewLayoutBackground;
	@InjectView (R.id.admarvel_view) private AdMarvelView adView;
	@InjectView (R.id.verticalRecycler) private RecyclerView verticalRecycerView;
	@InjectView(R.id.admarvel_hided_layout) private ViewGroup adMarvelHidedLayout;

	@InjectView(R.id.temp_view_holder) private ViewGroup verticalUiViewHolder;

	@Inject private ImageLoader imageLoader;
	@Inject private ImageDecoder imageDecoder;
	@Inject private FacebookHelper facebookHelper;
	@Inject private ChangeMultistationHelper changeMultistationHelper;
	@Inject private VerticalUiController verticalUiController;
	@Inject protected NielsenHelper nielsenHelper;
	@Inject  public TestingHelper testingHelper;
	@Inject private TrafficHelper trafficHelper;

	// Alarm button (timer)
	@InjectView(R.id.timerLayout)
	public RelativeLayout timerLayout;
	@InjectView(R.id.timerTextViewLabel)
	public TextView timerTextLabel;
	@InjectView(R.id.timerTextViewHint)
	public TextView timerTextHit;
	@InjectView(R.id.timerTextViewTimer)
	public TextView timerTextTimer;

	/**
	 * Partial wake lock, not reference counted, so a single release frees it. It is held while an
	 * alarm start is pending and is released in resume, runAlarm or clean.
	 */
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Set by onLoad and consumed once by updateStationProfile, so a profile download is scheduled
	 * at most once per load.
	 */
	private boolean needReloadStationProfile = false;
	
	/**
	 * While true, startAdBannerTimer does nothing; the car-mode-closed broadcast resets it and
	 * restarts the banner.
	 */
	private boolean isCarModeShown = false;

	private MenuController menuController;

	/**
	 * Every User's actions with Main Activity ***MUST*** change this timer's time
	 */
	private AtomicLong lastActionTime = new AtomicLong();

	/**
	 * stationProfile drives the running screen, while stationProfileForSave is what onSave writes
	 * out. A freshly downloaded profile replaces only the latter, so it is stored for the next
	 * load without changing the current session.
	 */
	private StationProfile stationProfile;
	private StationProfile stationProfileForSave;
	private SliderMaster sliderMaster;
	private NavigationControl navigationControl;
	private PageMaster pageMaster;
	private CurrentMaster startCurrentMaster;
	private CurrentPlayingManager currentPlayingManager;

	private AlarmSetup alarmSetup;
	private TimerViewSetup timerViewSetup;

	/**
	 * When set, the next onSave only clears it and skips writing the profile, navigation and page
	 * data, so these are not stored while switching stations.
	 */
	private boolean isFinishingFromChangeStation = false;

	private MotionEventListener activeTouchListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Everything below dereferences alarmSetup, stationProfile and pageMaster without null
		// checks, so onLoad or onRestore must have filled them before this point.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_screen);
		timerViewSetup = new TimerViewSetup(MainActivity.this);

		// restore the alarm state kept in preferences (whether the alarm has to play)
		if (getIntent() != null) {
			// The external-alarm flag comes from preferences and is removed right away, so only
			// this start sees it; the radio is to play exactly when that flag is set.
			alarmSetup.setAlarmSetExternal(preferences.getBoolean(EXTRA_START_MAIN_AND_PLAY_ALARM, false));
			preferences.edit().remove(EXTRA_START_MAIN_AND_PLAY_ALARM).commit();
			alarmSetup.setNeedPlayRadion(alarmSetup.isAlarmSetExternal());
			alarmSetup.setAlarmPlayed(false);

		}
		// A previously held lock is released before a new one is taken. This lock has no timeout
		// and stays held until resume, runAlarm or clean releases it.
		if (alarmSetup.isAlarmSetExternal() || stateController.isCalledForPreAlarm()) {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MainActivity");
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
		}
		// Persisting here matters because resume replaces alarmSetup with storageDAO.restoreData
		// and would otherwise lose the flags just set.
		storageDAO.backupData(AlarmSetup.class, alarmSetup);
		broadcastManager.getAndRegister(broadcastGroupAdapter, new MetadataChangedReceiver(), new IntentFilter(
				MediaPlayerService.METADATA_RECEIVED));
		initializeSizesUi();
		showFirstStartOverlay();
		initializeTimerUi();
		initializeAdBanner();
		// A non-null saved state means re-creation: initializeComponents then only refreshes the
		// player UI instead of requesting a preroll interstitial.
		initializeComponents(savedInstanceState != null);

		broadcastManager.getAndRegister(broadcastGroupAdapter, new SliderOrCurrentMasterBroadcastReceiver(this),
				ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED);
		broadcastManager.getAndRegister(broadcastGroupAdapter, new MenuBroadcastReceiver(this, omnitureHelper, nielsenHelper, testingHelper),
				"com.mirabex.KZENFM.menuItemClicked");
		broadcastManager.getAndRegister(broadcastGroupAdapter, getSmsBroadcastReceiver(), "sms_sent");
		broadcastManager.getAndRegister(broadcastGroupAdapter, getCarModeClosedReceiver(), ACTION_CAR_MODE_CLOSED);
		adLayout.setBackgroundColor(Color.TRANSPARENT);
		adView.setAdMarvelBackgroundColor(getResources().getColor(R.color.main_player_background));
		adView.setBackgroundColor(getResources().getColor(R.color.main_player_background));
		adView.setDisableAnimation(true);
		setLastActionTime();

		GoogleAnalytics.sendScreenName(this, pageMaster.getPageName());
	}

	/**
	 * Station type 0 gets a radio player and a CurrentPlayingManager, and type 3 gets a
	 * podcast-app player. currentPlayingManager exists only for type 0, so every later use of it
	 * must stay behind a type 0 check, as in resume and onPause.
	 */
	private void initializeComponents(boolean isRestore) {
		setActiveTouchListener(mainAcivityTouchListener);
		if (stationProfile.getStationType() == 0) {
			currentPlayingManager = new CurrentPlayingManager(new CurrentPlayingManager.MainActivityAdapter(this));
		} else if (stationProfile.getStationType() == 3) {

		}

		changeMultistationHelper.setContext(this);
		changeMultistationHelper.setStationProfile(stationProfile);
		// When a multistation change finishes loading, this instance restarts itself with no
		// extras.
		changeMultistationHelper.setBeforeLoadigFinish(new Runnable() {
			@Override
			public void run() {
				restartActivityForMultistation(null);
			}
		});
		// Set before loading starts so that the onSave triggered by the restart skips writing this
		// station's data.
		changeMultistationHelper.setBeforeStartLoading(new Runnable() {
			@Override
			public void run() {
				isFinishingFromChangeStation = true;
			}
		});

		ObjectManagerHelper.Builder.create(MainActivity.this, objectManager, 1)
				.setChangeMultistationHelper(changeMultistationHelper).setHandlerWrapper(handlerWrapper).setRecyclerView(verticalRecycerView)
				.setTempViewHolder(verticalUiViewHolder).setAdMarvelHidedLayout(adMarvelHidedLayout).setPageMaster(pageMaster)
				.setStorageDAO(storageDAO).setRssHeadlines(stationProfile.getRssHeadlines()).prepareAll();
		if (stationProfile.getStationType() == 0) {
			uiManager.createRadioPlayer(MainActivity.this, handlerWrapper, currentPlayingManager);
		} else if (stationProfile.getStationType() == 3) {
			uiManager.createPodcastAppPlayer(MainActivity.this, handlerWrapper, sliderMaster);
		}
		menuController = uiManager.createMainMenu(MainActivity.this, handlerWrapper, navigationControl);
		// Each uiManager message here goes to both 10 and 25, the same two ids isCarMode checks
		// for a car-mode player.
		uiManager.receiveMessage(10, 50, null);
		uiManager.receiveMessage(25, 50, null);

		// Audio starts here only when no alarm is involved or the alarm has already played;
		// otherwise playback is left to the alarm path (resume calls runAlarm). For example,
		// isAlarmSetExternal true with isAlarmPlayed false starts nothing here.
		boolean useAlarm = alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal() || stateController.isCalledForPreAlarm();
		if (!useAlarm || alarmSetup.isAlarmPlayed()) {
			if (isRestore) {
				startAudio(true);
			} else {
				showInterstitial();
			}
		}

		if (stationProfile.getStationType() == 0) {
			currentPlayingManager.start();
		} else if (stationProfile.getStationType() == 3) {

		}

	}

	/**
	 * Three outcomes. With no profile or an alarm start, audio starts at once. On the app's first
	 * start, audio starts and interstitial polling begins with no preroll. Otherwise a preroll
	 * video is requested, and adStatusListener starts audio when the video closes or fails.
	 */
	private void showInterstitial() {
		if (stationProfile == null || stateController.isStartedForAlarm()) {
			logger.i("MainActivityStart: First start or some problems - start audio.");
			startAudio(false);
		} else if (StationLoaderHelper.isFirstStart(MainActivity.this)) {
			logger.i("App First start, no preroll video - start audio and interstitial pooling");
			startAudio(false);
			interstitialController.startPollTimer(false, false);
		} else {
			uiManager.receiveMessage(10, 802, null);
			uiManager.receiveMessage(25, 802, null);

			// The request uses the profile's preroll targeting map, partner id and site id;
			// results arrive through adStatusListener.
			addAdRequest(new Runnable() {
				@Override
				public void run() {
					logger.i("Main activity : request start ad video");
					Map<String, Object> targetParams = MirabexAppUtils.createMapFromAdParameters(stationProfile.getAdPrerollVideoParameters());
					String partnerId = stationProfile.getAdPrerollVideoPartnerId();
					String siteId = stationProfile.getAdPrerollVideoSiteId();
					interstitialController.createInterstitial("MainActivityStart", MainActivity.this, targetParams, partnerId, siteId,
							adStatusListener);
				}
			});

		}
	}

	/**
	 * With isRestore only the UI messages are sent and playback is not touched. Otherwise the
	 * activity waits until the audio service reports ready, then posts to the handler to play the
	 * radio stream (type 0) or the next podcast item (type 3).
	 */
	private void startAudio(boolean isRestore) {
		uiManager.receiveMessage(10, 803, null);
		uiManager.receiveMessage(25, 803, null);
		if (isRestore) {
			uiManager.receiveMessage(10, 30, null);
			uiManager.receiveMessage(25, 30, null);
		} else {
			audioServiceController.isReadyAsync(new Runnable() {
				@Override
				public void run() {
					handlerWrapper.post(new Runnable() {
						@Override
						public void run() {
							if (stationProfile.getStationType() == 0) {
								audioServiceController.playRadio();

							} else if (stationProfile.getStationType() == 3) {
								audioServiceController.callNextPlay();

							}
						}
					});

				}
			}, handlerWrapper);

		}

	}

	/**
	 * Starts a fresh MainActivity, copying any extras from data (such as the result of the station
	 * picker), and finishes this one.
	 */
	private void restartActivityForMultistation(Intent data) {
		Intent intent = new Intent(MainActivity.class.toString());
		intent.setPackage(getPackageName());
		intent.setClass(getApplicationContext(), MainActivity.class);
		if (data != null && data.getExtras() != null) {
			intent.putExtras(data.getExtras());
		}
		startActivity(intent);
		finish();
	}

	/**
	 * All four timer views open alarm setup. The shutdown countdown and the alarm countdown are
	 * computed separately, and the row is hidden when neither applies.
	 */
	private void initializeTimerUi() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAlarmSetup();

			}
		};
		timerLayout.setOnClickListener(listener);
		timerTextHit.setOnClickListener(listener);
		timerTextLabel.setOnClickListener(listener);
		timerTextTimer.setOnClickListener(listener);

		String labelMessage = "";
		String hintMessage = "";
		String timerMessage = "";
		boolean shutdownNeedShow = false;
		boolean alarmNeedShow = false;

		// A shutdown delay of -1 means no shutdown timer; onLoad writes -1 on every load.
		if (alarmSetup.getShutdownDelay() != -1) {
			// delta is the time since the shutdown was set, clamped to the delay. If it exceeds
			// the delay, the set time restarts at now. Example: delay 600000 ms, set 700000 ms
			// ago, so the set time is reset and delta becomes 600000, giving d=600, 10 min 0 s. A
			// delta of 125000 gives 2 min 5 s.
			long delta = Calendar.getInstance().getTimeInMillis() - alarmSetup.getShutdownSetTime();
			if (delta <= 0) {
				// DONT SHOW
			} else {
				shutdownNeedShow = true;
				if (delta > alarmSetup.getShutdownDelay()) {
					alarmSetup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis());
					storageDAO.backupData(AlarmSetup.class, alarmSetup);
					delta = alarmSetup.getShutdownDelay();
				}
				int d = (int) (delta / 1000);
				int minute = d / 60;
				int second = d % 60;
				timerMessage = String.format(getString(R.string.main_timer_shutdown_timer), minute, second);
				hintMessage = getString(R.string.main_timer_shutdown_hint);
				labelMessage = getString(R.string.main_timer_shutdown_label);
			}
		}

		if (alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal()) {

			alarmNeedShow = true;

			// The alarm time today (tomorrow if already past) has now's hour, minute, second and
			// millisecond subtracted, then one minute is added, so the clock fields hold the
			// remaining time rounded up. Example: now 22:30:15, alarm 06:00, so the alarm moves to
			// tomorrow; 06:00 minus 22:30:15 gives 07:29:45, plus 1 min gives 07:30:45, shown as 7
			// h 30 min.
			Calendar calendarNow = Calendar.getInstance();
			Calendar calendarAlarm = Calendar.getInstance();

			calendarAlarm.set(Calendar.HOUR_OF_DAY, alarmSetup.getPreStartHour());
			calendarAlarm.set(Calendar.MINUTE, alarmSetup.getPreStartMinute());
			calendarAlarm.set(Calendar.SECOND, 0);
			calendarAlarm.set(Calendar.MILLISECOND, 0);

			if (calendarNow.after(calendarAlarm)) {
				calendarAlarm.add(Calendar.DAY_OF_MONTH, +1);
			}
			calendarAlarm.add(Calendar.HOUR_OF_DAY, -calendarNow.get(Calendar.HOUR_OF_DAY));
			calendarAlarm.add(Calendar.MINUTE, -calendarNow.get(Calendar.MINUTE));
			calendarAlarm.add(Calendar.SECOND, -calendarNow.get(Calendar.SECOND));
			calendarAlarm.add(Calendar.MILLISECOND, -calendarNow.get(Calendar.MILLISECOND));
			calendarAlarm.add(Calendar.MINUTE, 1);

			int hour = calendarAlarm.get(Calendar.HOUR_OF_DAY);
			int minute = calendarAlarm.get(Calendar.MINUTE);
			timerMessage = String.format(getString(R.string.main_timer_alarm_timer), hour, minute);
			hintMessage = getString(R.string.main_timer_alarm_hint);
			labelMessage = getString(R.string.main_timer_alarm_label);
			
		}

		if (alarmNeedShow || shutdownNeedShow) {
			timerLayout.setVisibility(View.VISIBLE);
		} else {
			timerLayout.setVisibility(View.GONE);
			return;
		}

		// When both timers are active, the alarm strings have already overwritten the shutdown
		// ones, so those are what get set here.
		if (shutdownNeedShow) {
			timerTextLabel.setText(labelMessage);
			timerTextTimer.setText(timerMessage);
			timerTextHit.setText(hintMessage);
		}
		// timerViewSetup is a Runnable posted to the handler here and again on each resume.
		if (handlerWrapper != null) {
			handlerWrapper.post(timerViewSetup);
		}
	}

	public void openAlarmSetup() {
		Intent activityIntent = new Intent();
		activityIntent.setClass(MainActivity.this, AlarmActivity.class);
		activityIntent.setPackage(getPackageName());
		MirabexAppUtils.openActivity(MainActivity.this, AlarmActivity.class, activityIntent);
	}

	/**
	 * Request code 300 is what onActivityResult checks; a result code of 600 with data there
	 * triggers a station switch.
	 */
	public void openMultiStations() {
		Intent intent = new Intent();
		intent.setClass(this, MultistationActivity.class);
		intent.setPackage(getPackageName());
		intent.putExtra("is_first", false);
		startActivityForResult(intent, 300);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 300) {
			// The flag is set before clean() and the restart, so the onSave that follows skips
			// writing the old station's data. clean() nulls stationProfile, which keeps onPause
			// from cleaning a second time.
			if (resultCode == 600 && data != null) {
				isFinishingFromChangeStation = true;
				clean();
				restartActivityForMultistation(data);
			}
		} else {
			// Every other request code is passed to the Facebook helper.
			facebookHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogFactory.get().i(MainActivity.class, "Main activity... destroy end");
	}

	/**
	 * Tears down everything owned by this instance: ads, UI managers, wake lock and handler. It
	 * nulls the profile, alarm setup and timer fields, so no code may touch them afterwards. It
	 * runs from onPause when finishing, or before a station-switch restart.
	 */
	private void clean() {
		getIntent().putExtras(new Bundle());
		mainActivityRunning = false;
		MirabexAppUtils.setRunningInstance(this, false);
		MirabexAppUtils.destroyRadioInBackgroundTimer();
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		uiManager.finalization();
		objectManager.manager().finalization();

		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if(handlerWrapper!=null){
			handlerWrapper.dispoce();
		}
		mirabexHttpUtils = null;
		wakeLock = null;
		imageLoader = null;
		imageDecoder = null;
		stationProfile = null;
		stationProfileForSave = null;
		navigationControl = null;
		adBannerTimer = null;
		alarmSetup = null;
		
		timerViewSetup = null;
		LogFactory.get().i(MainActivity.class, "Main activity... Clean");

	}

	/**
	 * Replaces any held lock with a new one that expires on its own after 3000 ms, enough to open
	 * the alarm activity with the station's alarm URL.
	 */
	void runAlarm() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MainActivity 2");
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire(3000);

		AlarmSetup.openAlarmActivity(this, stationProfile.getAlarmUrl(), false);

	}
	
	
	public void setCarModeShown(boolean isCarModeShown){
		this.isCarModeShown = isCarModeShown;
	}
	
	public boolean isCarModeShown(){
		return isCarModeShown;
	}
	
	/**
	 * Banner refresh is suppressed while car mode is flagged as shown.
	 */
	@Override
	protected void startAdBannerTimer(long delay, String tag) {
		if(!isCarModeShown){
			super.startAdBannerTimer(delay, tag);
		}
	}

	/**
	 * Re-reads alarmSetup from storage, replacing the in-memory copy. A pending, unplayed external
	 * alarm runs the alarm and skips super.resume(). Otherwise the wake lock from onCreate is
	 * released and normal resume continues. It then refreshes the radio's current-playing data
	 * (type 0 only) and schedules the one-time profile reload.
	 */
	@Override
	protected void resume() {
		setLastActionTime();
		alarmSetup = storageDAO.restoreData(AlarmSetup.class);
		audioServiceController.updateViewAfterResume();

		handlerWrapper.post(timerViewSetup);
		if (alarmSetup.isAlarmSetExternal() && !alarmSetup.isAlarmPlayed()) {
			runAlarm();
		} else {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
			}
			super.resume();
		}
		if(verticalUiController != null){
			verticalUiController.onResumeActivity(MainActivity.this);
		}
		
		if(stationProfile.getStationType() == 0){
			currentPlayingManager.requestRefresh();
		}
		updateStationProfile();
		
	}

	/**
	 * The preference records the "do not show" checkbox: tapping the overlay hides it only for
	 * this time, checking the box keeps it hidden on later starts, and unchecking writes false
	 * again.
	 */
	private void showFirstStartOverlay() {
		boolean showOverlay = preferences.getBoolean("SHARED_IS_FIRST_START_OVERLAY_SHOWED", false);
		if (!showOverlay) {
			View layout = findViewById(R.id.main_first_start_layout);
			layout.setVisibility(View.VISIBLE);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
				}
			});
			CheckBox box = (CheckBox) layout.findViewById(R.id.main_first_start_do_not_show);
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					preferences.edit().putBoolean("SHARED_IS_FIRST_START_OVERLAY_SHOWED", isChecked).commit();
				}
			});

		} else {
			findViewById(R.id.main_first_start_layout).setVisibility(View.GONE);
		}
	}
	
	private static final int GET_NEW_STATION_PROFILE = 5000;

	/**
	 * Runs only when onLoad set the flag, and clears it first. After 5000 ms on the handler, a new
	 * thread downloads the profile, from the default source if no last profile URL is stored,
	 * otherwise from that URL.
	 */
	private void updateStationProfile() {
		if (needReloadStationProfile) {
			needReloadStationProfile = false;
			final StorageDAO localStorageDAO = storageDAO;
			handlerWrapper.postDelayed(new Runnable() {
				@Override
				public void run() {
					new Thread(new Runnable() {
						@Override
						public void run() {
							String url = StationLoaderHelper.getLastStationProfileUrl(MainActivity.this);
							DataCallback<StationProfile> callback = new DataCallback<StationProfile>() {
								@Override
								public void onTimeout(SocketTimeoutException exception) {
									// Timeouts and errors are only logged; the flag is already
									// cleared, so nothing retries until the next onLoad.
									LogFactory.get().e(MainActivity.class, "can`t get new StationProfile, timeout.", exception);
								}
								@Override
								public void onReady(StationProfile data) {
									// The testing helper may replace or drop the data; a null
									// result leaves everything unchanged.
									final StationProfile preparedData = testingHelper.prepareTestData(
											1102, data, MainActivity.this);
									if (preparedData != null) {
										String key = StationLoaderHelper.getLastStationProfileKey(MainActivity.this);
										LogFactory.get().i(StationLoaderHelper.class, "Update Station Profile for: " + key);
										// The new profile is saved to files under the current
										// station key, and its interstitial settings, station
										// values, traffic URL and the shared DataManager are
										// updated. The running stationProfile field itself is not
										// replaced.
										localStorageDAO.backupDataToFiles(key, preparedData);
										final StationProfile newData = preparedData;
										interstitialController.prefs().adInterstitialShowDelay().set(newData.getAdInerstitialDelay());
										interstitialController.prefs().skipInterstitialAfterVideo().set(newData.getAdInerstitialSkip());
										interstitialController.prefs().skipInterstitialAfterBackground()
												.set(newData.getAdInerstitialBackgroundSkip());

										interstitialController.prefs().adVideoRestartDelay()
												.set(newData.getAdPrerollVideoRestartInBackground());

										// save other parameters here
										StationLoaderHelper.setCallSign(MainActivity.this, newData.getCallSign());
										StationLoaderHelper.setMultistationCallSign(MainActivity.this,
												newData.getMultistationCallSign());
										StationLoaderHelper.setStationGroupName(MainActivity.this, newData.getGroupName());
										StationLoaderHelper.setStationStreamUrlSrc(MainActivity.this, newData.getStreamUrlSrc());
										StationLoaderHelper.setAlarmIntroUrl(MainActivity.this, newData.getAlarmIntro());
										StationLoaderHelper.setPrerollAudioUrl(MainActivity.this, newData.getPrerollAudioUrl());

										trafficHelper.setTrafficUrl(preparedData.getTrafficUrl());
										dataManager.setStationProfile(newData);
										analyticsHelper.resetSession(MainActivity.this);
										handlerWrapper.post(new Runnable() {
											@Override
											public void run() {
												// Set on the handler so that onSave writes the
												// downloaded profile rather than the one loaded at
												// start.
												stationProfileForSave = newData;
												omnitureHelper.onAppStart(MainActivity.this, newData.getCallSign());
												interstitialController.prefs().enabledAdAudioVideo()
														.set(newData.isPrerollVideoPrerollAudioEnabled());
											}
										});
									}
								}

								@Override
								public void onError(Exception exception) {
									LogFactory.get().e(MainActivity.class, "can`t get new StationProfile, error.", exception);
								}
							};
							if (TextUtils.isEmpty(url)) {
								mirabexHttpUtils.getStationProfile(handlerWrapper, callback);
							} else {
								mirabexHttpUtils.getStationProfileNoInitMaster(url, handlerWrapper, callback);
							}

						}
					}).start();
				}
			}, GET_NEW_STATION_PROFILE);
		}
	}

	/**
	 * Interstitial polling stops on every pause. Final cleanup runs only when finishing, and the
	 * stationProfile check skips it when a station switch has already called clean().
	 */
	@Override
	protected void onPause() {
		super.onPause();
		setLastActionTime();
		LogFactory.get().i(MainActivity.class, "BottomSliderReady setted to true");
		if(verticalUiController != null){
			verticalUiController.onPauseActivity(MainActivity.this);
		}
		
		interstitialController.stopPollTimer();
		if (isFinishing() && stationProfile != null) {
			if (stationProfile.getStationType() == 0) {
				currentPlayingManager.stop();
			}
			clean();

		}

	}

	/**
	 * Back closes car mode first, then lets uiManager consume it, and only then offers to continue
	 * in the background or exit.
	 */
	@Override
	public void onBackPressed() {
		if(isCarMode()){
			hideCarMode();
			return;
		}
		if (!uiManager.handleBackPressed(this)) {
			showContinueInBackgroundDialog();
		}
	}

	private void initializeSizesUi() {
		// Posted to the root view so the sizing runs later on the UI thread, after onCreate has
		// returned. adLayout is set up with the background view's id, so it gets the same
		// parameters as adViewLayoutBackground.
		rootLayout.post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams mainLayoutParams = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
				mainLayoutParams.width = uiCalculations.getScreenWidth();
				mainLayoutParams.height = uiCalculations.getScreenHeight();
				uiCalculations.setupWithParams(R.id.admarvel_view_layout_background, adViewLayoutBackground, pageMaster);

				uiCalculations.setupWithParams(R.id.admarvel_view_layout_background, adLayout, pageMaster);

				uiCalculations.setRootLayoutHeight(uiCalculations.getScreenHeight());

				View listView = findViewById(R.id.verticalLayout);
				uiCalculations.setup(R.id.verticalLayout, listView);

				View tapToContinueView = findViewById(R.id.main_first_start_tap_to_continue);
				uiCalculations.setup(R.id.main_first_start_tap_to_continue, tapToContinueView);

				View muteView = findViewById(R.id.main_first_start_mute);
				uiCalculations.setup(R.id.main_first_start_mute, muteView);

				View scrollPageView = findViewById(R.id.main_first_start_scroll_page);
				uiCalculations.setup(R.id.main_first_start_scroll_page, scrollPageView);

				View moreInfoImageView = findViewById(R.id.main_first_start_more_info_image);
				uiCalculations.setup(R.id.main_first_start_more_info_image, moreInfoImageView);

				View admarvelViewForSetup = findViewById(R.id.admarvel_view_layout_background);
				uiCalculations.setup(R.id.admarvel_view_layout_background, admarvelViewForSetup);

			}
		});
	}
	
	/**
	 * Only a car-mode-closed broadcast of type TYPE_CAR_MODE clears the flag and restarts the
	 * banner with no delay, on the handler.
	 */
	private BroadcastReceiver getCarModeClosedReceiver(){
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(ACTION_CAR_MODE_CLOSED.equals(intent.getAction())){
					String type = intent.getStringExtra(EXTRA_CAR_MODE_TYPE);
					if(!TextUtils.isEmpty(type) && TYPE_CAR_MODE.equals(type)){
						handlerWrapper.post(new Runnable() {
							@Override
							public void run() {
								isCarModeShown = false;
								startAdBannerTimer(0, "MainActivity, CarModeClosed");
							}
						});
					}
				}
			}
		};
	
		return receiver;
	}

	/**
	 * Loads the profile and the saved models, resets the shutdown delay to -1 and persists it, so
	 * no earlier shutdown countdown survives a load. It also marks the profile for reload on
	 * resume.
	 */
	@Override
	protected void onLoad() {
		super.onLoad();
		stationProfile = dataManager.getStationProfile();
		stationProfileForSave = stationProfile;
		sliderMaster = storageDAO.restoreData(SliderMaster.class);
		navigationControl = storageDAO.restoreData(NavigationControl.class);
		pageMaster = storageDAO.restoreData(PageMaster.class);
		startCurrentMaster = storageDAO.restoreData(CurrentMaster.class);

		alarmSetup = storageDAO.restoreData(AlarmSetup.class);
		alarmSetup.setShutdownDelay(-1);
		storageDAO.backupData(AlarmSetup.class, alarmSetup);
		needReloadStationProfile = true;
	}

	/**
	 * The skip happens once: the flag is cleared, so the next save proceeds normally.
	 */
	@Override
	protected void onSave() {
		if (isFinishingFromChangeStation) {
			isFinishingFromChangeStation = false;
		} else {
			super.onSave();
			storageDAO.backupDataToFiles(StationLoaderHelper.getLastStationProfileKey(this), stationProfileForSave);
			storageDAO.backupData(NavigationControl.class, navigationControl);
			storageDAO.backupData(PageMaster.class, pageMaster);
		}
	}

	/**
	 * Same reads as onLoad, but it keeps the stored shutdown delay and does not schedule a profile
	 * reload.
	 */
	@Override
	protected void onRestore() {
		super.onRestore();
		stationProfile = dataManager.getStationProfile();
		stationProfileForSave = stationProfile;
		navigationControl = storageDAO.restoreData(NavigationControl.class);
		sliderMaster = storageDAO.restoreData(SliderMaster.class);
		pageMaster = storageDAO.restoreData(PageMaster.class);
		startCurrentMaster = storageDAO.restoreData(CurrentMaster.class);
		alarmSetup = storageDAO.restoreData(AlarmSetup.class);

	}

	@Override
	protected AdMarvelView getAdMarvelView() {
		return adView;
	}

	@Override
	protected ViewGroup getAdBannerContainer() {
		return adLayout;
	}

	/**
	 * Returns null when there is no page data; otherwise size, poll time, targeting and ids all
	 * come from the page master.
	 */
	@Override
	protected AdRequestProperties createAdBannerProperties() {
		AdRequestProperties properties = null;
		if (pageMaster != null) {
			properties = new AdRequestProperties();
			properties.setWidthFromString(pageMaster.getAdWidth());
			properties.setHeightFromString(pageMaster.getAdHeight());
			properties.setPollTime(pageMaster.getAdPoll());
			properties.setAdParameters(pageMaster.getAdParamaters());
			properties.setSiteId(pageMaster.getAdSiteId());
			properties.setPartnerId(pageMaster.getAdPartnerId());
		}
		return properties;
	}

	public void cancelAdBannerTimer() {
		stopAdBannerTimer();
	}

	/**
	 * Drives audio start around the preroll video. Status 1 (received) returns 101, and every
	 * other status returns 100. Statuses 2 and 4 (failures) reset the ad state, start audio and
	 * begin polling. Status 5 (started) marks an audio ad as played and pauses any playing radio
	 * or episode. Status 6 (closed) records the display, then starts audio and polling.
	 */
	private AdStatusListener adStatusListener = new AdStatusListener() {

		@Override
		public int onStatusChanged(int status, Object... args) {
			int action = 100;
			String statusAsString = Status.print(status);
			switch (status) {
			case 1:
				logger.i(statusAsString + ": Video Interstitial " + getMyName() + " received, display");
				action = 101;
				break;
			case 2:
				logger.i("Fail to receive Video Interstitial (" + getMyName() + ")");
				stateController.setAudioAdPlayed(false);
				stateController.setPreRollAudioState(0);
				stateController.setBreakingNewsState(0);
				startAudio(false);
				interstitialController.startPollTimer(false, false);
				break;
			case 4:
				logger.i(statusAsString + ": Fail to show Video Interstitial at " + getMyName());
				stateController.setAudioAdPlayed(false);
				stateController.setPreRollAudioState(0);
				stateController.setBreakingNewsState(0);
				startAudio(false);
				interstitialController.startPollTimer(false, false);
				break;
			case 5:
				logger.i(statusAsString + ": Ad Video Interstitial started at " + getMyName());
				stateController.setAudioAdPlayed(true);
				stateController.setPreRollAudioState(0);
				stateController.setBreakingNewsState(0);
				if (!audioServiceController.isRadioStopped()) {
					audioServiceController.pauseRadio();
				}
				if (!audioServiceController.isEpisodeStopped()) {
					audioServiceController.pauseEpisode();
				}
				break;
			case 6:
				logger.i("Video Interstitial closed (" + getMyName() + ")");
				stateController.onAdVideoDisplayed();
				interstitialController.prefs().showAdVideo().set();
				startAudio(false);
				interstitialController.startPollTimer(false, false);
				break;
			default:
				logger.i(statusAsString + ": Video Interstitial " + getMyName() + ", status does not processed");
				break;
			}
			return action;
		}
	};

	/**
	 * Two seconds after ad metadata arrives, the interstitial is requested with the sync value and
	 * the banner timer is restarted with no delay.
	 */
	private AdMetadataReceiver mainActivityAdMetadataReceiver = new AdMetadataReceiver() {

		@Override
		public void onAdMetadata() {
			handlerWrapper.postDelayed(new Runnable() {
				@Override
				public void run() {
					logger.i("Main activity: call Interstitial, restart timer");
					logger.i(getMyName() + ", AdSync: for metadata=" + adSyncController.getAdSync());
					// In car mode both calls are no-ops, because requestAdInterstitial and
					// startAdBannerTimer are overridden here.
					requestAdInterstitial(adSyncController.getAdSync(), "MainActivity: adSync");
					startAdBannerTimer(0, "MainActivity: adSync");
				}
			}, 2000);

		}
	};

	@Override
	protected AdMetadataReceiver getAdMetadataReceiver() {
		return mainActivityAdMetadataReceiver;
	}

	/**
	 * Each broadcast reports one part. Its result comes from the extra, falling back to the
	 * receiver's result code, and any non-OK part marks the batch failed. When the count reaches
	 * the expected parts (1 if absent), one message is shown and the state resets. Example: 3
	 * parts with the second failing shows the failure message after the third.
	 */
	private BroadcastReceiver getSmsBroadcastReceiver() {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getIntExtra(SmsStationActivity.SMS_RESULT_CODE, getResultCode()) != Activity.RESULT_OK) {
					sentSmsWithError = true;
				}
				sentSmsParts++;
				if (sentSmsParts == intent.getIntExtra(SmsStationActivity.SMS_PARTS_COUNT, 1)) {
					if (sentSmsWithError) {
						NotificationUtils.showMessage(getApplicationContext(), handlerWrapper.getHandler(),
								getString(R.string.sms_send_failed_message));
					} else {
						NotificationUtils.showMessage(getApplicationContext(), handlerWrapper.getHandler(),
								getString(R.string.sms_send_success_message));
					}
					sentSmsParts = 0;
					sentSmsWithError = false;
				}
			}
		};
		return receiver;
	}

	public long getLastActionTime() {
		return lastActionTime.get();
	}

	/**
	 * Called on every touch, key, create, resume and pause, as the comment on lastActionTime
	 * requires.
	 */
	public void setLastActionTime() {
		lastActionTime.set(Calendar.getInstance().getTimeInMillis());
	}

	/**
	 * When the active listener consumes the event, the views never receive it and true is
	 * returned.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		setLastActionTime();
		boolean handled = false;
		if (activeTouchListener != null) {
			handled = activeTouchListener.onTouch(ev);
		}
		if (!handled) {
			return super.dispatchTouchEvent(ev);
		}
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		setLastActionTime();
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			event.getKeyCode();
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the menu only when DEBUG_LOG is off; the event is passed to super
		// either way.
		if (!Application.DEBUG_LOG) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				menuController.openCloseMenu();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void showExitDialog() {
		String stationName = stationProfile.getDisplayStationName();
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage("Exit " + stationName + "?");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setNegativeButton(R.string.cancel_button, null);
		builder.show();
	}

	public void showContinueInBackgroundDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(getString(R.string.continue_radio_in_background));
		// OK moves the task back and keeps the activity alive; Exit ends the analytics session and
		// finishes, which leads to onPause running clean().
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.this.moveTaskToBack(true);

			}
		});
		builder.setNeutralButton("Exit app", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				analyticsHelper.endSession(MainActivity.this);
				MainActivity.this.finish();
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();

	}

	public StationProfile getStationProfile() {
		return stationProfile;
	}

	public MenuController getMenuController() {
		return menuController;
	}

	public AlarmSetup getAlarmSetup() {
		return alarmSetup;
	}

	public AdMarvelFactory getAdMarvelFactory() {
		return adMarvelFactory;
	}

	public int getMeasuredWidthOfMainLayout() {
		return mainLayout.getMeasuredWidth();
	}

	@Override
	public LocationProvider getLocationProvider() {
		return locationProvider;
	}

	private GestureDetectorCompat gestureDetector = null;

	/**
	 * Created lazily on first touch and then reused.
	 */
	private GestureDetectorCompat getGestureDetector() {
		if (gestureDetector == null) {
			gestureDetector = new GestureDetectorCompat(MainActivity.this, new MainActivityGestureDetectorListener());
		}
		return gestureDetector;
	}

	public MotionEventListener getActiveTouchListener() {
		return activeTouchListener;
	}

	public void setActiveTouchListener(MotionEventListener activeTouchListener) {
		this.activeTouchListener = activeTouchListener;
	}

	/**
	 * The gesture detector gets the event first; if it does not consume it, the vertical UI gets a
	 * chance to handle an up press.
	 */
	private MotionEventListener mainAcivityTouchListener = new MotionEventListener() {
		@Override
		public boolean onTouch(MotionEvent event) {
			boolean handled = getGestureDetector().onTouchEvent(event);
			if (!handled) {
				handled = verticalUiController.checkUpPressedAction(event);
			}
			return handled;
		}
	};

	/**
	 * Forwards every gesture to the vertical UI's listener when one exists. Only onFling passes
	 * that listener's result on; onDown, onScroll and onSingleTapUp return false, so those events
	 * still reach the views through dispatchTouchEvent.
	 */
	private class MainActivityGestureDetectorListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			if (verticalUiController.getGestureDetectorListener() != null) {
				verticalUiController.getGestureDetectorListener().onDown(e);
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean handled = false;
			if (verticalUiController.getGestureDetectorListener() != null) {
				handled = verticalUiController.getGestureDetectorListener().onFling(e1, e2, velocityX, velocityY);
			}
			return handled;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (verticalUiController.getGestureDetectorListener() != null) {
				verticalUiController.getGestureDetectorListener().onLongPress(e);
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (verticalUiController.getGestureDetectorListener() != null) {
				verticalUiController.getGestureDetectorListener().onScroll(e1, e2, distanceX, distanceY);
			}
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			if (verticalUiController.getGestureDetectorListener() != null) {
				verticalUiController.getGestureDetectorListener().onShowPress(e);
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (verticalUiController.getGestureDetectorListener() != null) {
				verticalUiController.getGestureDetectorListener().onSingleTapUp(e);
			}
			return false;
		}
	}

	public VerticalUiController getVerticalUiController() {
		return verticalUiController;
	}

	public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter() {
		return broadcastGroupAdapter;
	}

	public CurrentMaster getStartCurrentMaster() {
		return startCurrentMaster;
	}

	public CurrentPlayingManager getCurrentPlayingManager() {
		return currentPlayingManager;
	}
	
	/**
	 * Builds the car-mode player in its layout for the current station type. It does not set
	 * isCarModeShown; callers use setCarModeShown for that.
	 */
	public void showCarMode(){
		RelativeLayout carModeLayout = (RelativeLayout) findViewById(R.id.main_car_mode_layout);
		uiManager.createCarModePlayer(carModeLayout, MainActivity.this, stationProfile.getStationType());
	}
	
	/**
	 * Car mode is active when either 10 or 25 holds a CarModePlayer.
	 */
	private boolean isCarMode(){
		return uiManager.playerOfClass(10, CarModePlayer.class)!= null 
		      || uiManager.playerOfClass(25, CarModePlayer.class)!= null; 
	}
	
	public void hideCarMode(){
		uiManager.removeCarModePlayer();		
	}
	
	/**
	 * Interstitials are skipped entirely while car mode is on.
	 */
	@Override
	public void requestAdInterstitial(String adSync, String tag){
		if(!isCarMode()){
			super.requestAdInterstitial(adSync, tag);
		}
	}

	/**
	 * Returns early if a share menu is already open under id 80; otherwise builds one from the
	 * profile's name, sharing URL and logo.
	 */
	public void openShareMenu(){
		ShareController shareController = (ShareController) uiManager.playerOfClass(80, ShareController.class);
		if(shareController  !=null && shareController.isOpen()){
			LogFactory.get().w(MainActivity.class, "Share menu is open!");
			return;
		}
		RelativeLayout shareLayout = (RelativeLayout) findViewById(R.id.main_share_layout);
		String station = getStationProfile().getDisplayStationName();
		String url = getStationProfile().getAppSharingUrl();
		String logo = getStationProfile().getLogoUrl();
		uiManager.createShareMenu(MainActivity.this, handlerWrapper, shareLayout, 1,
				null, logo, url, null, station);		
	}
	
	@Override
	public DataManager getDataManager() {
		return dataManager;
	}


}
