/*
 * Runs the startup screen. A relaunch while the main screen is already running only brings
 * MainActivity forward; otherwise the splash asks once for the licence, then for the phone-state
 * and location permissions, and only then builds a StationLoaderHelper wired with this activity's
 * callbacks. The loader drives the rest through those callbacks: profile selection prepares audio,
 * image callbacks swap the splash picture, registration and multistation screens return through
 * onActivityResult, and openMainActivity ends the flow. The flags closeActivity, isLoaded,
 * isMainActivityCalled and isMainStarted are shared by lifecycle methods and callbacks, and keep
 * MainActivity from being started twice or after the screen has closed. A partial wake lock is
 * held while starting for an alarm.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.mirabex.media.LibraryLoader;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AndroidAutoService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.FreckleHelper;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.LogCollector;
import com.mirabex.tunekast3.utils.LogCollectorUI;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Executors;

import roboguice.inject.InjectView;

/***
 * 
 * This activity is used for all logic needed for 
 * starting application. After correct loading it calls 
 * MainActivity. 
 *
 */
public class SplashActivity extends BaseActivity {


	/**
	 * Wait in milliseconds (3 seconds) before the licence screen opens, used only while the
	 * licence has not been accepted yet.
	 */
	private static final long DELAY_BEFORE_ASK_LICENCE = 3000;

	/**
	 * Request code for the licence screen. onActivityResult continues the start only when that
	 * screen returns OPEN_LICENCE_RESULT_ACCEPTED.
	 */
	public static final int REQUST_OPEN_LICENCE = 205;

	/**
	 * Licence result that makes onActivityResult store acceptance under SHARED_LICENCE_ACCEPTED
	 * and then call continueStart.
	 */
	public static final int OPEN_LICENCE_RESULT_ACCEPTED = 206;

	/**
	 * Licence result that finishes the splash. Any other unknown code is logged and also finishes
	 * it.
	 */
	public static final int OPEN_LICENCE_RESULT_CANCEL = 207;

	/**
	 * Size of the fixed thread pool given to the loader. setupLoadHelper creates a new pool on
	 * each call.
	 */
	public static final int THREAD_POOL_SIZE = 4;

	public static final String SPLASH_NAME = "splash.png";

	/**
	 * Set when this copy must not run the normal flow: by closeAnotherCopy, and by clean once
	 * teardown has run. Loader callbacks and onResume do nothing while it is true, and clean runs
	 * its main body only once because of it.
	 */
	private boolean closeActivity = false;

	/**
	 * Set by openMainActivity. onResume uses it to start the main screen when loading finished
	 * while the activity was paused.
	 */
	private boolean isLoaded;

	/**
	 * True after runMainActivity has started MainActivity. clean then leaves the running-instance
	 * flags set so they remain valid for the main screen. Every onResume resets it.
	 */
	private boolean closingByMyself;

	/**
	 * Second guard inside runMainActivity, so that each instance sends the main screen intent at
	 * most once.
	 */
	private boolean isMainStarted = false;

	/**
	 * Preference key for the root layout width in pixels. openMainActivity stores it, falling back
	 * to the display width when the layout is unmeasured.
	 */
	public static final String SHARED_SCREEN_WIDTH = "SHARED_SCREEN_WIDTH";

	public static final String SHARED_SCREEN_HEIGHT = "SHARED_SCREEN_HEIGHT";

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	@Inject
	private UiCalculations uiCalculations;

	@Inject
	private ImageLoader imageLoader;

	@Inject
	private ImageDecoder imageDecoder;

	@Inject
	private TrafficHelper trafficHelper;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	/**
	 * Starts on defaultImageView and switches to splashImageView when the master station image
	 * arrives.
	 */
	@InjectView(R.id.splash_viewswitcher)
	private ViewSwitcher splashViewSwitcher;

	@InjectView(R.id.splash_image_view)
	private ImageView splashImageView;

	@InjectView(R.id.default_image_view)
	private ImageView defaultImageView;

	@InjectView(R.id.status_text_view)
	private TextView statusTextView;

	@InjectView(R.id.version_text_view)
	private TextView versionTextView;

	@Inject
	private ApplicationModuleFactory factory;

	@Inject
	private Config config;

	@Inject
	private StorageDAO storageDAO;

	@Inject
	private LogCollector logCollector;

	@Inject
	private LogCollectorUI logCollectorUI;

	@Inject
	private FreckleHelper freckleHelper;

	@Inject
	private InterstitialController interstitialController;

	/**
	 * Image cache for the current master station. It is activated in onResume, has its pending
	 * work cancelled in onPause, and is asked to redraw its loading image when the no-cover
	 * checksum changes.
	 */
	@Inject
	@Named("current_master")
	private AtlasCache currentMasterAtlasCache;

	/**
	 * Frame animation taken from the indicator's background and started one second after onCreate.
	 */
	private AnimationDrawable indicatorAnimation;

	/**
	 * Null before setupLoadHelper creates it and after clean disposes of it.
	 */
	private StationLoaderHelper loaderHelper;

	/**
	 * Limits the connection error toast to one per resume. onResume clears it.
	 */
	private boolean errorMessageShowed;

	/**
	 * Partial wake lock held during an alarm start. clean releases it, or runMainActivity replaces
	 * it with a timed lock.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * True once callMainActivity has posted the start. onSave stores it in preferences, onRestore
	 * reads it back, and onLoad clears it.
	 */
	private boolean isMainActivityCalled;

	@Inject
	private AdSyncController adSyncController;

	/**
	 * True until the first station image callback. That first result becomes the splash picture
	 * and switches the status text to the loading message.
	 */
	private boolean isMasterProfile;

	/**
	 * Receives the profile the loader picked. A null profile is only logged. A live station
	 * prepares the audio controllers with the profile and no slider master, then passes the stream
	 * URLs to the manager's first controller. A podcast station only logs an empty slider URL
	 * here, because its audio is set up in onSliderMasterLoaded. Other types do nothing.
	 */
	private RunnableWithParams<StationProfile> onStationProfileSelected = new RunnableWithParams<StationProfile>() {

		@Override
		public void run() {

			StationProfile selectedStationProfile = getParam();
			if (selectedStationProfile == null) {
				LogFactory.get().i(SplashActivity.class, "onStationProfileSelected: getParam() == null");
			} else {
				// 0 - live station
				if (selectedStationProfile.getStationType() == 0) {
					if (selectedStationProfile.getStreamUrls() != null) {

						LogFactory.get().i(SplashActivity.class,
							"onStationProfileSelected: type = live, stream urls count: "
								+ getParam().getStreamUrls().size());

					} else {
						LogFactory.get().w(SplashActivity.class, "onStationProfileSelected: type = live, stream urls is null");
					}

					// The null last argument is the slider master, which only the podcast path in
					// onSliderMasterLoaded supplies.
					objectManager.prepareAudioServiceController(SplashActivity.this,
						4, false, storageDAO, getParam(), null);

					AudioServiceController acs = objectManager.manager().get(0);
					// The first controller may be absent or not yet initialised; in either case no
					// stream is prepared at this point.
					if (acs != null) {
						if (acs.isInitialized()) {
							acs.prepareStream(handlerWrapper, getParam().getStreamUrls());
						}
					}

				// 3 - podcast station
				} else if (selectedStationProfile.getStationType() == 3) {
					if (TextUtils.isEmpty(selectedStationProfile.getSliderUrl())) {
						LogFactory.get().w(SplashActivity.class,
							"onStationProfileSelected: type = podcast, slider url is empty");

					}

				}
			}

		}
	};

	/**
	 * The parameter is a two-element array holding the profile, then the slider master. Only a
	 * podcast profile (type 3) with a non-null slider master prepares the audio controllers, and
	 * this time the slider master is passed along.
	 */
	private RunnableWithParams<Object[]> onSliderMasterLoaded = new RunnableWithParams<Object[]>() {

		@Override
		public void run() {
			StationProfile sp = ((StationProfile) getParam()[0]);

			SliderMaster sm = (SliderMaster) (getParam()[1]);

			if (sp != null && sp.getStationType() == 3 && sm != null) {

				objectManager.prepareAudioServiceController(SplashActivity.this,
					4, false, storageDAO, sp, sm);

				AudioServiceController asc = (AudioServiceController) objectManager.manager().get(0);

			}
		}
	};

	public static final String SHARED_LICENCE_ACCEPTED = "SHARED_LICENCE_ACCEPTED";

	/**
	 * Runs when the stations are loaded for the first time. It stores the master station logo URL
	 * and checksum in preferences, then opens MultistationActivity with is_first under request
	 * code 200. When that screen returns, onActivityResult finishes the splash whatever its
	 * result.
	 */
	private StationLoaderHelper.LoadCompleteListener afterStationsFirstLoaded = new StationLoaderHelper.LoadCompleteListener() {

		@Override
		public void onComplete(Object data) {
			Intent intent = new Intent();
			preferences.edit()
				.putString("MASTER_STATION_ICON_URL", loaderHelper.getStationProfile().getLogoUrl())
				.putString("MASTER_STATION_ICON_MD5", loaderHelper.getStationProfile().getLogoMd5())
				.commit();
			intent.setClass(SplashActivity.this, MultistationActivity.class);
			intent.setPackage(getPackageName());
			intent.putExtra("is_first", true);
			startActivityForResult(intent, 200);

		}
	};

	/**
	 * This runnable called after loading master station and loading multi stations if needed.(see
	 * {@link StationLoaderHelper} )
	 */
	private Runnable continueStartMasterStation = new Runnable() {

		@Override
		public void run() {
			// Checked again here because loading is asynchronous and the screen may have closed in
			// the meantime. An alarm start skips the version check and continues at once.
			if (!closeActivity && !isClosed()) {
				if (stateController.isStartedForAlarm()) {
					loaderHelper.continueLoadSelectedStationProfile(loaderHelper.getStationProfile());
				} else {
					// checkAppVersion takes a continue runnable and a quit runnable. Continuing
					// posts the profile loading back to the handler; quitting clears cached
					// station profiles, ends the analytics session and finishes.
					MirabexAppUtils.checkAppVersion(SplashActivity.this, loaderHelper.getStationProfile(), new Runnable() {

						@Override
						public void run() {
							handlerWrapper.post(new Runnable() {

								@Override
								public void run() {
									loaderHelper.continueLoadSelectedStationProfile(loaderHelper.getStationProfile());
								}
							});

						}
					}, new Runnable() {

						@Override
						public void run() {
							loaderHelper.clearStatinProfilesCache();
							analyticsHelper.endSession(SplashActivity.this);
							finish();

						}
					}, handlerWrapper);

				}
			}

		}
	};

	/**
	 * This runnable called after loading master station and loading multi stations if needed.(see
	 * {@link StationLoaderHelper} )
	 */
	Runnable continueStartMultistation = new Runnable() {

		@Override
		public void run() {
			// Same gate and quit path as continueStartMasterStation, but the continue path loads
			// the multistation list directly, without posting to the handler.
			if (!closeActivity && !isClosed()) {
				if (stateController.isStartedForAlarm()) {
					loaderHelper.loadMultiStations();
				} else {
					MirabexAppUtils.checkAppVersion(SplashActivity.this, loaderHelper.getStationProfile(), new Runnable() {

						@Override
						public void run() {
							loaderHelper.loadMultiStations();
						}
					}, new Runnable() {

						@Override
						public void run() {
							loaderHelper.clearStatinProfilesCache();
							analyticsHelper.endSession(SplashActivity.this);
							finish();

						}
					}, handlerWrapper);

				}
			}
		}
	};

	/**
	 * This runnable called after loading profile by loaderHelper (see {@link StationLoaderHelper} ).
	 */
	private Runnable openMainActivity = new Runnable() {
		@Override
		public void run() {

			// Set before the closed check, so the fact that loading ended is kept even when this
			// call returns early.
			isLoaded = true;
			if (closeActivity || isClosed()) {
				return;
			}
			View rootView = findViewById(R.id.splash_root_layout);
			int layoutWidth = rootView.getMeasuredWidth();
			int layoutHeight = rootView.getMeasuredHeight();
			// Before layout the measured size is zero, so display metrics are used instead. For
			// example, an unmeasured root on a 1080x1920 display stores 1080 and 1920.
			if (layoutWidth <= 0 || layoutHeight <= 0) {
				layoutWidth = getResources().getDisplayMetrics().widthPixels;
				layoutHeight = getResources().getDisplayMetrics().heightPixels;
			}

			preferences.edit()
				.putInt(SHARED_SCREEN_WIDTH, layoutWidth)
				.putInt(SHARED_SCREEN_HEIGHT, layoutHeight)
				.commit();

			LogFactory.get().i(SplashActivity.class, "Load complete, run MainActivity");
			stateController.save();
			callMainActivity();

		}
	};

	/**
	 * Posts to the UI thread so that loader callbacks running on worker threads can set the status
	 * text.
	 */
	private void updateStatus(final String status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusTextView.setText(status);
			}
		});
	}

	/**
	 * Closes this copy of the splash activity if the main activity is already running.
	 */
	private void closeAnotherCopy() {
		MirabexAppUtils.getRunningInstance(this);
		// When the main screen is already running, the running-instance flag is cleared, and
		// closeActivity makes onCreate skip the rest of the start.
		if (MainActivity.mainActivityRunning) {
			MirabexAppUtils.setRunningInstance(this, false);
			closeActivity = true;
			finish();
		}
	}

	/**
	 * Opens the registration activity if it was not shown yet and the config enables it.
	 * Returns true if loading has to wait for the registration result.
	 */
	private boolean checkUserRegistration() {
		// Registration is shown at most once. A missing or empty config value, or any value other
		// than "true" (ignoring case), means no registration. A true result makes the loader wait
		// until the registration request returns.
		boolean shouldShowUserRegistration = false;

		boolean registrationWasShown = preferences.getBoolean("SHARED_REGISTRATION_WAS_SHOWN", false);
		if (!registrationWasShown) {
			try {
				String supportUserRegistration = config.getProperty("supportUserRegistration");
				if (!TextUtils.isEmpty(supportUserRegistration)) {
					shouldShowUserRegistration = Boolean.parseBoolean(supportUserRegistration);
				}
			} catch (Exception e) {
				LogFactory.get().e(SplashActivity.class, "Check user registration: fail to parse string from config", e);
			}
			if (shouldShowUserRegistration) {

				Intent intent = new Intent();
				intent.setClass(this, RegistrationActivity.class);
				intent.setPackage(getPackageName());
				// The registrationConfig value from the config is passed to the registration
				// screen as it is. Its result comes back in onActivityResult under
				// RegistrationActivity.REQUEST_CODE.
				intent.putExtra("EXTRA_PATH_TO_REGISTRATION_CONFIG",
						config.getProperty("registrationConfig"));
				startActivityForResult(intent, RegistrationActivity.REQUEST_CODE);
			}
		}
		return shouldShowUserRegistration;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The main screen is running and the app activity instance counter reads zero, so this is
		// a relaunch: the splash only brings MainActivity forward and finishes, skipping all
		// setup.
		if (MainActivity.mainActivityRunning && appActivityInstancesCounter.get() == 0) {
			super.onCreate(savedInstanceState);
			Intent mainIntent = new Intent(MainActivity.class.toString());
			mainIntent.setClass(getApplicationContext(), MainActivity.class);
			mainIntent.setPackage(getPackageName());
			startActivity(mainIntent);
			finish();
		} else {
			if (!LogFactory.justNowStarted) {
				LogFactory.get().close();
			}
			LogFactory.get().i(SplashActivity.class, "-----------------------------------");
			LogFactory.get().i(SplashActivity.class, "\t\t\tStart Splash");
			LogFactory.get().i(SplashActivity.class, "-----------------------------------");

			MirabexAppUtils.resetRadioInBackground(getApplicationContext());
			super.onCreate(savedInstanceState);
			setContentView(R.layout.splash);
			checkStartFromSearch(getIntent());
			// Clears interstitial and ad sync state left over from an earlier run before loading
			// begins.
			interstitialController.prefs().showAdVideo().clear();
			interstitialController.prefs().adInterstitialOnceDisplayed().set(false);
			adSyncController.setAdSync("");
			isMasterProfile = true;
			Intent intent = getIntent();
			if (intent != null) {
				// Alarm flags arrive through preferences, not intent extras. They are read once
				// and removed, so a later normal start is not treated as an alarm start.
				boolean isStartedAlarm = preferences.getBoolean("EXTRA_START_APP_AND_PLAY_ALARM", false);
				boolean isStartedPreAlarm = preferences.getBoolean("EXTRA_START_APP_ONE_MINUTE_BEFORE", false);
				preferences.edit()
					.remove("EXTRA_START_APP_AND_PLAY_ALARM")
					.remove("EXTRA_START_APP_ONE_MINUTE_BEFORE")
					.remove("SHARED_FIRST_GPS_REQUEST_IN_AMAZON")
					.commit();

				stateController.setCalledForAlarm(isStartedAlarm);
				stateController.setCalledForPreAlarm(isStartedPreAlarm);

				stateController.loadBreakingNewsLastPlayed();
				stateController.save();
			}
			// Keeps the CPU running while stations load for an alarm. A lock already held in this
			// field is released first so it is not lost when the field is overwritten.
			if (stateController.isStartedForAlarm()) {
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
				wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "Splash");
				wakeLock.acquire();
			}

			// Only a fresh creation checks for another copy and sends the start events; an
			// activity recreated from saved state skips both.
			if (savedInstanceState == null) {
				closeAnotherCopy();
			}
			if (!closeActivity) {
				if (savedInstanceState == null) {
					GoogleAnalytics.sendEvent(this, "appStart_android");
					GoogleAnalytics.sendEvent(this, "appInForeground_android");
				}

				Drawable defaultBackground = MirabexAppUtils.getBackground(this, "default");
				if (defaultBackground != null) {
					defaultImageView.setImageDrawable(defaultBackground);
				}
				indicatorImageView.setBackgroundResource(R.drawable.activity_indicator_animation);
				indicatorAnimation = (AnimationDrawable) indicatorImageView.getBackground();

				// The indicator animation starts one second after creation.
				indicatorImageView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (indicatorAnimation != null) {
							indicatorAnimation.start();
						}
					}
				}, 1000);

				String version = MirabexAppUtils.getVersionForSplash(this);
				versionTextView.setText(version);
				isLoaded = false;

				preferences.edit().remove("SHARED_LAST_CALL_SIGN").commit();

				// If the licence was accepted earlier, the start continues at once. Otherwise the
				// licence screen opens after DELAY_BEFORE_ASK_LICENCE, and the start resumes from
				// onActivityResult.
				boolean isLicenceSkip = preferences.getBoolean(SHARED_LICENCE_ACCEPTED, false);

				if (isLicenceSkip) {
					continueStart();
				} else {
					handlerWrapper.postDelayed(new Runnable() {

						@Override
						public void run() {
							Intent licenceIntent = new Intent();
							licenceIntent.setPackage(getPackageName());
							licenceIntent.setClass(SplashActivity.this, LicenceActivity.class);
							startActivityForResult(licenceIntent, REQUST_OPEN_LICENCE);

						}
					}, DELAY_BEFORE_ASK_LICENCE);

				}

			}
		}
	}

	/**
	 * Chains the remaining start steps: the phone-state permission, then a location request posted
	 * to the handler, and, once that returns with any result, setupLoadHelper and
	 * freckleHelper.start.
	 */
	private void continueStart() {
		requestReadPhoneState(new Runnable() {

			@Override
			public void run() {

				RunnableWithParams<Integer> startRunnable = new RunnableWithParams<Integer>() {

					@Override
					public void run() {
						locationProvider.getLastLocation(SplashActivity.this,
							getString(R.string.permission_gps_title),
							getString(R.string.permission_gps_message),
							false,
							new RunnableWithParams<LocationProvider.RequestResult>() {

								@Override
								public void run() {
									setupLoadHelper();
									freckleHelper.start();
								}
							});
					}
				};

				handlerWrapper.post(startRunnable);

			}
		});
	}

	private MediaBrowserCompat mediaBrowser;

	/**
	 * Handles a play-from-search start and is called from both onCreate and onNewIntent. Null
	 * intents, empty actions and other actions are ignored. Below API 21 the query is only logged.
	 */
	private void checkStartFromSearch(Intent startIntent) {
		if (startIntent == null || TextUtils.isEmpty(startIntent.getAction())) {
			return;
		}
		String action = startIntent.getAction();
		LogFactory.get().i(SplashActivity.class, "Start app from action = " + action);
		if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equalsIgnoreCase(action)) {
			String query = startIntent.getStringExtra(SearchManager.QUERY);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				LogFactory.get().i(SplashActivity.class, "Start for search, query : " + query);
				// The query goes to the app's media session, AndroidAutoService's, joined through a
				// media browser on the application context so the service outlives this screen.
				mediaBrowser = new MediaBrowserCompat(getApplicationContext(), new ComponentName(this, AndroidAutoService.class), new MediaBrowserCompat.ConnectionCallback() {
					@Override
					public void onConnected() {
						// The session token is available only after the connection completes, so
						// the controller and playFromSearch wait for onConnected. The start
						// intent's extras are sent along with the query.
						setMediaController(new MediaController(SplashActivity.this, (MediaSession.Token) mediaBrowser.getSessionToken().getToken()));
						getMediaController().getTransportControls().playFromSearch(query, startIntent.getExtras());
					}
				}, null);
				mediaBrowser.connect();
			} else {
				LogFactory.get().i(SplashActivity.class, "Start for search, query : <" + query + ">, but android version(" + Build.VERSION.SDK_INT + ") is less then Lollipop (21)");
			}
		}
	}

	/**
	 * Requests READ_PHONE_STATE through the base permission helper, passing 1 once the preference
	 * records an earlier request and 0 otherwise; the first answer sets that preference. Every
	 * result (0 allowed, 1 or 2 not allowed) is only logged before onComplete runs, so a refusal
	 * never stops the start.
	 */
	private void requestReadPhoneState(final Runnable onComplete) {
		final boolean requested = preferences.getBoolean("PHONE_PERMISSION_REQUESTED", false);
		permission(
			requested ? 1 : 0,
			"android.permission.READ_PHONE_STATE", getString(R.string.permission_phone_title),
			getString(R.string.permission_phone_message),
			new RunnableWithParams<Integer>() {

				@Override
				public void run() {
					if (!requested) {
						preferences.edit().putBoolean("PHONE_PERMISSION_REQUESTED", true).commit();
					}
					switch (getParam()) {
					case 0:
						LogFactory.get().i(SplashActivity.class, "Read phone state : ALLOWED");
						break;
					case 1:
						LogFactory.get().w(SplashActivity.class, "Read phone state : NOT ALLOWED");
						break;
					case 2:
						LogFactory.get().w(SplashActivity.class, "Read phone state : NOT ALLOWED");
						break;
					default:
						break;
					}
					onComplete.run();
				}
			}
			);
	}

	/**
	 * Checks that the native library is loaded, then creates and starts {@link #loaderHelper}.
	 */
	public void setupLoadHelper() {
		// System information is logged first and reused in the support mail body if the native
		// library check fails.
		final String systemInfo = MirabexAppUtils.collectSystemInformation(SplashActivity.this, factory, config);
		LogFactory.get().i(SplashActivity.class, systemInfo);
		final Pair<Boolean, Throwable> isOk = LibraryLoader.testIsNativeLibraryLoaded();
		// Loading cannot go on without the native library. A dialog offers to close, or to save
		// the log, mail it to support and then close. Both choices end the analytics session and
		// finish.
		if (!isOk.first) {
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
					builder.setMessage(R.string.cant_load_library_message);
					builder.setCancelable(true);
					builder.setPositiveButton(R.string.ok_button,
							new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.dismiss();
					                analyticsHelper.endSession(SplashActivity.this);
									finish();
					           }
					       });
					builder.setNegativeButton(R.string.cant_load_library_email_support_button,
							new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                LogFactory.get().e(SplashActivity.class, systemInfo);
					                File log = logCollector.saveLog(Application.WRITE_HPROF);
					                logCollector.addToSentLogs(log);
					                String subject = "Can't load native library";
					                if (isOk.second != null) {
										StringWriter sw = new StringWriter();
										PrintWriter pw = new PrintWriter(sw);
										isOk.second.printStackTrace(pw);
										pw.flush();
										// The mail subject becomes the first two stack trace lines
										// joined with no separator. For example, lines A and B
										// give "AB", and a single-line trace gives that line.
										// Without a throwable the fixed subject text is kept.
										String[] lines = sw.getBuffer().toString().split("\n");
										subject = "";
										for (int i = 0; i < Math.min(2, lines.length); i++) {
											subject += lines[i];
										}
										
									}
									logCollectorUI.sendLog(getResources().getStringArray(R.array.cant_load_library_support_email),
										subject,
										getString(R.string.cant_load_library_email_body_template, systemInfo),
										Uri.fromFile(log));
					                dialog.dismiss();
					                analyticsHelper.endSession(SplashActivity.this);
									finish();
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();

				}
			});
		} else {
			// All setters run before start so the loader has its dependencies and callbacks when
			// it begins.
			loaderHelper = new StationLoaderHelper(SplashActivity.this, this);
			loaderHelper.setMirabexHttpUtils(mirabexHttpUtils);
			loaderHelper.setAdIdProviderHelper(adIdProviderHelper);
			loaderHelper.setImageLoader(imageLoader);
			loaderHelper.setImageDecoder(imageDecoder);
			loaderHelper.setConfig(config);
			loaderHelper.setContext(this);
			loaderHelper.setInterstitialController(interstitialController);
			loaderHelper.setAdSyncController(adSyncController);
			loaderHelper.setStorageDAO(storageDAO);
			loaderHelper.setDataManager(dataManager);
			loaderHelper.setAnalyticsHelper(analyticsHelper);
			loaderHelper.setOmnitureHelper(omnitureHelper);
			loaderHelper.setTrafficHelper(trafficHelper);
			loaderHelper.setTestingHelper(testingHelper);
			loaderHelper.setExecutor(Executors.newFixedThreadPool(THREAD_POOL_SIZE));
			loaderHelper.setOnStationProfileSelected(onStationProfileSelected);
			loaderHelper.setOnCheckUserRegistration(onCheckUserRegistration);
			loaderHelper.setAfterStationsFirstLoaded(afterStationsFirstLoaded);
			loaderHelper.setContinueStartMultistation(continueStartMultistation);
			loaderHelper.setContinueStartMaster(continueStartMasterStation);
			loaderHelper.setOnSliderMasterLoaded(onSliderMasterLoaded);
			loaderHelper.setOpenMainActivity(openMainActivity);
			loaderHelper.setOnShowErrorMessage(onShowErrorMessage);
			loaderHelper.setStationProfileImageLoaded(stationProfileImageLoaded);
			loaderHelper.start();

		}

	}

	private void callMainActivity() {
		// Both openMainActivity and onResume can reach this point. The flag lets only the first
		// request through, and that request is posted to the handler rather than run inline.
		if (!isMainActivityCalled) {
			isMainActivityCalled = true;
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					LogFactory.get().i(SplashActivity.class, "running main activity");
					runMainActivity();
				}
			});
		} else {
			LogFactory.get().e(SplashActivity.class,
				"Splash: Problem! - Main activity calls twice!!!");
		}

	}

	/**
	 * Starts the main screen once, passing the alarm flags to it through preferences, and then
	 * finishes the splash.
	 */
	private void runMainActivity() {
		LogFactory.get().i(SplashActivity.class,
			"before check isMainStarted: isMainStarted=" + isMainStarted + " isClosed()=" + isClosed());
		if (!isMainStarted && !isClosed()) {
			isMainStarted = true;
			Intent mainIntent = new Intent(MainActivity.class.toString());
			mainIntent.setClass(getApplicationContext(), MainActivity.class);
			mainIntent.setPackage(getPackageName());
			boolean needWakeLock = false;
			if (stateController.isCalledForAlarm()) {
				preferences.edit().putBoolean("EXTRA_START_MAIN_AND_PLAY_ALARM", true).commit();
				needWakeLock = true;
			}
			if (stateController.isCalledForPreAlarm()) {
				preferences.edit().putBoolean("EXTRA_START_MAIN_ONE_MINUTE_BEFORE", true).commit();
				needWakeLock = true;
			}
			LogFactory.get().i(SplashActivity.class, "starting main activity");
			startActivity(mainIntent);
			closingByMyself = true;
			// For alarm starts the old lock is swapped for a non-counted one held for at most 10
			// seconds (10000 ms) to cover the switch to the main screen. The field is cleared so
			// that clean does not release this lock early.
			if (needWakeLock) {
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
				wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "Splash 2");
				wakeLock.setReferenceCounted(false);
				wakeLock.acquire(10000);
				wakeLock = null;
			}
			System.gc();
			LogFactory.get().i(SplashActivity.class, "finishing splash activity");
			finish();
		}

	}

	/**
	 * Called from onPause when finishing. The first part runs only once because closeActivity
	 * guards it: it disposes of the loader and, unless runMainActivity started the main screen,
	 * clears the running flags. The wake lock is released whenever one is still held.
	 */
	private void clean() {
		if (!closeActivity) {
			isClosed = true;
			if (loaderHelper != null) {
				loaderHelper.dispose();
				loaderHelper = null;
			}
			if (!closingByMyself) {
				MirabexAppUtils.setRunningInstance(this, false);
				MainActivity.mainActivityRunning = false;
			}
			closeActivity = true;
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A search request can reach a splash that already exists, so it is handled here as well
		// as in onCreate.
		checkStartFromSearch(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on each resume so a new connection error can show its toast again.
		errorMessageShowed = false;
		uiCalculations.Initialize(getApplicationContext());
		closingByMyself = false;
		// While the screen is not closing, the app is marked as running, which makes later
		// launches hand over in onCreate or closeAnotherCopy. If loading finished while paused,
		// the main screen is started now.
		if (!closeActivity) {
			MirabexAppUtils.setRunningInstance(this, true);
			MainActivity.mainActivityRunning = true;
			if (isLoaded) {
				stateController.save();
				callMainActivity();
			}
		}
		currentMasterAtlasCache.activate();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pending image work of the master cache is cancelled each time the screen leaves the
		// foreground; onResume reactivates the cache.
		currentMasterAtlasCache.cancelAll();
		if (isFinishing()) {
			clean();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops the splash bitmaps only when the activity is finishing, not on an ordinary stop.
		if (isFinishing()) {
			if (splashImageView != null) {
				splashImageView.setImageDrawable(null);
			}

			if (defaultImageView != null) {
				defaultImageView.setImageDrawable(null);
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An accepted licence is stored so later starts skip it, and the start continues on the
		// handler. Cancel and any other code finish the splash.
		if (requestCode == REQUST_OPEN_LICENCE) {
			if (resultCode == OPEN_LICENCE_RESULT_ACCEPTED) {
				
				preferences.edit().putBoolean(SHARED_LICENCE_ACCEPTED, true).commit();
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						continueStart();
					}
				});
			} else if(resultCode == OPEN_LICENCE_RESULT_CANCEL) {
				System.gc();
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
				
			} else {
				LogFactory.get().e(SplashActivity.class,
						"OnResult : Incorrect Reqsult coode = " + resultCode);
				System.gc();
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		} else if (requestCode == 200) {
			System.gc();
			finish();
		} else if (requestCode == RegistrationActivity.REQUEST_CODE) {
			// Marks registration as shown so checkUserRegistration never opens it again, stores
			// the result code and any non-empty returned data, then resumes the loading that was
			// paused for registration.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("SHARED_REGISTRATION_WAS_SHOWN", true)
				.putInt("SHARED_REGISTRATION_RESULT", resultCode);
			if (data != null) {
				String registrationConfig = data.getStringExtra("SHARED_REGISTRATION_DATA");
				if (!TextUtils.isEmpty(registrationConfig)) {
					editor.putString("SHARED_REGISTRATION_DATA", registrationConfig);
				}
			}
			editor.commit();
			loaderHelper.coninueLoadingAfterBreakForUserRegistration();
		}
	}

	/**
	 * Only while isMasterProfile holds is a non-null result decoded as ARGB_8888 and shown by
	 * switching the ViewSwitcher to splashImageView. The default view is cleared two seconds
	 * later, after the switch has happened.
	 */
	private StationLoaderHelper.LoadImageComplete stationProfileImageLoaded = new StationLoaderHelper.LoadImageComplete() {

		@Override
		public void onComplete(Object result, String loaderId) {
			if (!isClosed() && SplashActivity.this.isMasterProfile && result != null) {
				Bitmap bitmap = null;
				ImageLoader.ImageLoaderResult ilr = (ImageLoader.ImageLoaderResult) result;
				bitmap = imageDecoder.decode(
					ilr.getRawImage(),
					false,
					false,
					Bitmap.Config.ARGB_8888
					);
				handlerWrapper.postDelayed(new Runnable() {

					@Override
					public void run() {
						defaultImageView.setImageBitmap(null);
					}
				}, 2000);

				splashImageView.setImageBitmap(bitmap);

				splashViewSwitcher.showNext();
				String oldNoCoverMd5 = SplashActivity.this.preferences.getString("SHARED_NO_COVER_USED_MD5",
					"");
				// When the stored no-cover checksum is empty or differs from the master profile's,
				// the cache redraws its loading image two seconds later.
				if (TextUtils.isEmpty(oldNoCoverMd5)
						|| !oldNoCoverMd5.equals(loaderHelper.getStationProfile().getNoCoverMd5())) {
					handlerWrapper.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							currentMasterAtlasCache.reDrawLoadingImage();
							
						}
					}, 2000);
				}
			}
			if (isClosed()) {
				return;
			}
			// The first callback, even one with a null result, swaps the status text and clears
			// isMasterProfile, so later images skip the splash update.
			if (SplashActivity.this.isMasterProfile) {
				updateStatus(getString(R.string.splash_load_text));
				SplashActivity.this.isMasterProfile = false;
			}
		}
	};

	/**
	 * Hands the answer back through setParam. True means loading waits until onActivityResult
	 * resumes it after the registration screen.
	 */
	private RunnableWithParams<Boolean> onCheckUserRegistration = new RunnableWithParams<Boolean>() {

		@Override
		public void run() {
			boolean needBreakLoading = SplashActivity.this.checkUserRegistration();
			setParam(needBreakLoading);

		}
	};

	/**
	 * May be called off the UI thread. The toast is shown on the UI thread, and showErrorMessage
	 * limits it to once per resume.
	 */
	private Runnable onShowErrorMessage = new Runnable() {
		@Override
		public void run() {
			if (!isClosed()) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showErrorMessage();
					}
				});
			}
		}
	};

	private void showErrorMessage() {
		if (!errorMessageShowed) {
			CustomToast.showToast(this, R.string.connection_error);
			errorMessageShowed = true;
		}
	}

	/**
	 * Clears isMainActivityCalled so a new load can start the main screen. onRestore reads back
	 * the value that onSave stored.
	 */
	@Override
	protected void onLoad() {
		StationLoaderHelper.manageFirstStartValue(this, false);
		stateController.loadBreakingNewsLastPlayed();
		stateController.onStart();
		isMainActivityCalled = false;
	}

	@Override
	protected void onSave() {
		// Persists the flag so that a restored splash does not start the main screen a second
		// time.
		preferences.edit().putBoolean("SHARED_SPLASH_IS_MAIN_CALLED", isMainActivityCalled).commit();
	}

	@Override
	protected void onRestore() {
		isMainActivityCalled = preferences.getBoolean("SHARED_SPLASH_IS_MAIN_CALLED", false);
		LogFactory.get().e(SplashActivity.class, "Splash was restored!");

	}

	@Override
	public void onBackPressed() {
		// Back ends the analytics session before the default handling runs.
		analyticsHelper.endSession(this);
		super.onBackPressed();
	}

}
