/*
 * Runs the app's start-up loading as a state machine on its own background thread. It loads or
 * restores a station profile and, in multistation mode, lets a station be picked from a list. It
 * then caches the splash and button images and downloads the slider, navigation, current-master
 * and page-master data. The worker loop reads the shared volatile state and runs that state's
 * step, and each step sets the next state itself. Where the UI must act (version check,
 * registration, station choice), the step sets WAIT and calls a Listener method; the loop then
 * idles until the matching public continuation method sets a new state. Results go into shared
 * preferences, StorageDAO backups, the ad controllers, DataManager and StationLoaderHelper, and
 * each terminal state is reported through onComplete, onError or onInterrupted.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.ButtonDrawableData;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.AnalyticsHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.optimization.SimpleTrimDrawable;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

import roboguice.RoboGuice;

/**
 * One instance does one run: the thread starts in the constructor and exits once a terminal state
 * is reached, so another load needs a new instance.
 */
public class StartHelper {
	/**
	 * Profile loaded under the key StationProfile_Master with an empty URL. In multistation mode
	 * it only supplies the station list URL and is never passed to useSelectedStationProfile or
	 * loadStationData.
	 */
	private StationProfile masterStationProfile;
	/**
	 * Station list, restored from storage or freshly fetched; its last-played id is updated and
	 * backed up whenever a multistation profile loads.
	 */
	private MultistationMaster multistationMaster;
	/**
	 * Profile of the station chosen from the list, loaded under a per-station key.
	 */
	private StationProfile multistationStationProfile;
	/**
	 * Written both by the worker and by continuation methods called from other threads; volatile
	 * so the polling loop sees outside changes. It starts at NONE, so the loop idles until
	 * start().
	 */
	private volatile int state = -1;
	/**
	 * Passed to every synchronous HTTP fetch and used to post the analytics start callback.
	 */
	private HandlerWrapper handler;
	private Thread workingThread = null;
	/**
	 * Set in prepareAndStartLoad and read by versionCheckedContinueRun to choose the branch after
	 * a version check.
	 */
	private boolean isMultistation = false;
	/**
	 * Remembers that checkVersionCode saw a version change earlier in this run. Later profile
	 * loads in the same run then still bypass the cache, even though the stored version code has
	 * already been updated.
	 */
	private boolean versionChangedInRun = false;
	/**
	 * Station whose profile loads next, set either from the list's last selection or by
	 * userSelectMultistationContinueLoad.
	 */
	private MultistationItem selectedStation;
	private Listener listener;
	private Context context;
	private SharedPreferences preferences;

	/**
	 * Injected by RoboGuice in the constructor before the worker thread starts, so they are set by
	 * the time doWork uses them.
	 */
	@Inject
	private Config config;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private StorageDAO storageDAO;
	@Inject
	private AdIdProviderHelper adIdProviderHelper;
	@Inject
	private ImageLoader imageLoader;
	@Inject
	private ImageDecoder imageDecoder;
	@Inject
	private AnalyticsHelper analyticsHelper;
	@Inject
	private OmnitureHelper omnitureHelper;
	@Inject
	private TestingHelper testingHelper;
	@Inject
	private InterstitialController interstitialController;
	@Inject
	private AdSyncController adSyncController;
	@Inject
	private TrafficHelper trafficHelper;
	@Inject
	private DataManager dataManager;

	public StationProfile getMasterStationProfile() {
		return masterStationProfile;
	}

	public MultistationMaster getMultistationMaster() {
		return multistationMaster;
	}

	public StationProfile getMultistationStationProfile() {
		return multistationStationProfile;
	}

	public ImageDecoder getImageDecoder() {
		return imageDecoder;
	}

	/**
	 * The idle one-second sleep reacts by throwing InterruptedException, which ends the loop in
	 * WORK_INTERRUPTED. If the flag is set while a step runs, it takes effect at the next idle
	 * sleep, if there is one.
	 */
	public void interrupt() {
		workingThread.interrupt();
	}

	/**
	 * Step codes for the worker loop. WORK_COMPLETE, WORK_ERROR and WORK_INTERRUPTED end the loop,
	 * NONE and WAIT make it idle for one second per pass, and the other listed values each run one
	 * step per pass.
	 */
	public static class States {
		public static final int NONE = -1;
		public static final int START = 0;
		public static final int LOAD_MASTER_STATION_PROFILE = 1;
		public static final int LOAD_MASTER_STATION_IMAGES = 3;

		public static final int MASTER_CONTINUE_LOAD = 4;
		public static final int MASTER_REGISTRATION_COMPLETE = 8;
		public static final int CHECK_AND_LOAD_MULTISTATION_LIST = 20;
		public static final int LOAD_MULTISTATION_PROFILE = 21;
		public static final int LOAD_MULTISTAION_MASTER_STATION_IMAGES = 22;
		public static final int MULTISTATION_REGISTRATION_COMPLETE = 23;
		public static final int MULTISTATION_CONTINUE_LOAD = 24;

		public static final int WORK_COMPLETE = 100;
		public static final int WORK_ERROR = 101;
		public static final int WAIT = 103;
		public static final int WORK_INTERRUPTED = 104;
	}

	/**
	 * The worker thread begins at once but only polls while the state is NONE, so nothing loads
	 * until start() is called.
	 */
	public StartHelper(Context context, HandlerWrapper handler, Listener listener) {
		this.context = context;
		this.handler = handler;
		this.listener = listener;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		RoboGuice.getInjector(context).injectMembersWithoutViews(this);

		workingThread = new Thread(new Runnable() {

			@Override
			public void run() {
				doWork();
			}
		}, "StartHelperThread");
		workingThread.start();
	}

	/**
	 * onStarted runs on the caller's thread, not the worker. Once a run has ended, the thread has
	 * exited, so calling this again loads nothing.
	 */
	public void start() {
		LogFactory.get().i(StartHelper.class, "start");
		listener.onStarted();
		setState(States.START);
	}

	/**
	 * The lock serializes writes from the worker and from outside callers; reads in the loop rely
	 * on the field being volatile.
	 */
	private void setState(int state) {
		synchronized (this) {
			this.state = state;
		}
	}

	/**
	 * Each pass runs the step for the current state. A step needing outside input sets WAIT, and
	 * the loop polls once a second until a continuation method changes the state. Any Throwable
	 * from a step becomes WORK_ERROR, so a failure in a network or storage helper ends the run
	 * instead of escaping the thread.
	 */
	private void doWork() {
		while (state != States.WORK_COMPLETE && state != States.WORK_ERROR && state != States.WORK_INTERRUPTED) {
			try {
				switch (state) {
				case States.START:
					LogFactory.get().i(StartHelper.class, "work : start");
					prepareAndStartLoad();
					break;
				case States.LOAD_MASTER_STATION_PROFILE:
					LogFactory.get().i(StartHelper.class,
							"work : load master station profile");
					getStationProfile(true, "", "StationProfile_Master");
					break;
				case States.LOAD_MASTER_STATION_IMAGES:
					LogFactory.get().i(StartHelper.class,
							"work : load master station profile images");
					loadImagesForStationProfile(masterStationProfile);
					checkNeedToShowUserRegistration(true);
					break;
				case States.MASTER_CONTINUE_LOAD:
					LogFactory.get().i(StartHelper.class,
							"work : master - continue load");
					loadStationData(masterStationProfile);
					break;
				case States.MASTER_REGISTRATION_COMPLETE:
					LogFactory.get().i(StartHelper.class, "work : registration complete");
					useSelectedStationProfile(true);
					break;
				case States.CHECK_AND_LOAD_MULTISTATION_LIST:
					LogFactory.get().i(StartHelper.class,
							"work : check and load multistation list");
					loadMultistationMaster(masterStationProfile);
					break;
				case States.LOAD_MULTISTATION_PROFILE:
					LogFactory.get().i(StartHelper.class,
							"work : load multistation profile");
					getMultistatiomProfile();
					break;
				case States.LOAD_MULTISTAION_MASTER_STATION_IMAGES:
					LogFactory.get().i(StartHelper.class,
							"work : load multistation master station images");
					loadImagesForStationProfile(multistationStationProfile);
					checkNeedToShowUserRegistration(false);
					break;
				case States.MULTISTATION_REGISTRATION_COMPLETE:
					LogFactory.get().i(StartHelper.class,
							"work : multistation registration complete");
					useSelectedStationProfile(false);
					break;
				case States.MULTISTATION_CONTINUE_LOAD:
					LogFactory.get().i(StartHelper.class,
							"work : multistation - continue load");
					loadStationData(multistationStationProfile);
					break;
				}

				// Only the idle states sleep; a step that moved to another active state has its
				// successor run on the next pass without delay.
				if (state == States.NONE || state == States.WAIT) {
					Thread.sleep(1000);
				}
			} catch (InterruptedException iex) {
				LogFactory.get().e(StartHelper.class,
						"Work interrupted. State = " + state, iex);
				state = States.WORK_INTERRUPTED;
			} catch (Throwable error) {
				LogFactory.get().e(StartHelper.class, "Work error. State = " + state,
						error);
				state = States.WORK_ERROR;
			}
		}
		// These end callbacks run on the worker thread, not on the handler's thread.
		if (state == States.WORK_COMPLETE) {
			LogFactory.get().i(StartHelper.class, "work : complete success");
			listener.onComplete();
		} else if (state == States.WORK_ERROR) {
			LogFactory.get().i(StartHelper.class, "work : work error");
			listener.onError();
		} else if (state == States.WORK_INTERRUPTED) {
			LogFactory.get().i(StartHelper.class, "work : interrupted");
			listener.onInterrupted();
		}
	}

	/**
	 * Answer to checkAppVersion. In multistation mode, the master profile's check leads to the
	 * station list, and the chosen station's check leads to that profile's images. In
	 * single-station mode it goes straight to the master images. A false canContinueLoad ends the
	 * run as interrupted.
	 */
	public void versionCheckedContinueRun(boolean canContinueLoad,
			boolean wasCheckOfMasterStation) {
		if (canContinueLoad) {
			if (isMultistation) {
				if (wasCheckOfMasterStation) {
					setState(States.CHECK_AND_LOAD_MULTISTATION_LIST);
				} else {
					setState(States.LOAD_MULTISTAION_MASTER_STATION_IMAGES);
				}
			} else {
				setState(States.LOAD_MASTER_STATION_IMAGES);
			}
		} else {
			setState(States.WORK_INTERRUPTED);
		}
	}

	/**
	 * SHARED_REGISTRATION_WAS_SHOWN is only read here; once it is true, registration is skipped.
	 * Otherwise the config property supportUserRegistration decides. An empty value, anything
	 * other than "true" ignoring case, or an exception while reading it means no registration.
	 */
	private void checkNeedToShowUserRegistration(boolean isMaster) {
		boolean needToShowUserRegistration;
		boolean registrationWasShown = preferences.getBoolean(
				"SHARED_REGISTRATION_WAS_SHOWN", false);
		if (registrationWasShown) {
			needToShowUserRegistration = false;
		} else {
			try {
				String supportUserRegistration = config
						.getProperty("supportUserRegistration");
				if (!TextUtils.isEmpty(supportUserRegistration)) {
					needToShowUserRegistration = Boolean.parseBoolean(supportUserRegistration);
				} else {
					needToShowUserRegistration = false;
				}
			} catch (Exception ex) {
				LogFactory.get().e(SplashActivity.class,
						"Check user registration: fail to parse string from config", ex);
				needToShowUserRegistration = false;
			}
		}

		// WAIT is set before the callback so the loop is idle when continueAfterRegistration
		// replies. That method resumes at the same state the no-registration path sets directly.
		if (needToShowUserRegistration) {
			setState(States.WAIT);
			listener.onNeedToShowRegistration(isMaster);
		} else {
			setState(isMaster ? States.MASTER_REGISTRATION_COMPLETE
					: States.MULTISTATION_REGISTRATION_COMPLETE);
		}
	}

	public void continueAfterRegistration(boolean isMaster) {
		setState(isMaster ? States.MASTER_REGISTRATION_COMPLETE
				: States.MULTISTATION_REGISTRATION_COMPLETE);
	}

	/**
	 * Validates the profile's URLs, then fetches the slider (station type 3 only), navigation,
	 * current master and page master in that order. Each fetch runs only if all earlier ones
	 * succeeded, and the first null result sets WORK_ERROR. Each result is backed up in
	 * StorageDAO, and only a successful page master sets WORK_COMPLETE.
	 */
	public void loadStationData(StationProfile localStationProfile) {
		boolean navigationUrlNotNull = !TextUtils
				.isEmpty(localStationProfile.getNavigationControlUrl());
		boolean currentUrlNotNull = !TextUtils.isEmpty(localStationProfile
				.getCurrentUrl());
		boolean rssUlrNotNull = !TextUtils.isEmpty(localStationProfile.getRssUrl());
		boolean pageMasterUrlNotNull = !TextUtils.isEmpty(localStationProfile
				.getPageMasterUrl());
		boolean sliderUrlNotNull;
		// Only station type 3 needs a slider URL; for other types the slider check counts as
		// passed, so it never blocks validation.
		boolean showSliderScreen = localStationProfile.getStationType() == 3;
		if (showSliderScreen) {
			sliderUrlNotNull = !TextUtils.isEmpty(localStationProfile.getSliderUrl());
		} else {
			sliderUrlNotNull = true;
		}

		// A missing required URL fails the run before any request is made; the logged message
		// lists the missing ones and the profile.
		if (!(navigationUrlNotNull && currentUrlNotNull && rssUlrNotNull
				&& pageMasterUrlNotNull && sliderUrlNotNull)) {
			String error = "";
			if (!navigationUrlNotNull) {
				error += " Navigation url is null.";
			}
			if (!currentUrlNotNull) {
				error += " Current master url is null.";
			}
			if (!rssUlrNotNull) {
				error += " Tiker url is null.";
			}
			if (showSliderScreen && !sliderUrlNotNull) {
				error += " Slider url is empty.";
			}
			error += " stationProfile:" + localStationProfile;
			LogFactory.get().e(StartHelper.class, "Error : " + error);
			setState(States.WORK_ERROR);
			return;
		}

		boolean hasError = false;
		if (showSliderScreen) {
			String sliderUrl = mirabexHttpUtils.setCommonDynamicParameters(localStationProfile
					.getSliderUrl());
			SliderMaster slider = mirabexHttpUtils.getDataSync(sliderUrl, SliderMaster.class,
					handler);
			if (slider != null) {
				slider = testingHelper.prepareTestData(5600, slider, context);
				storageDAO.backupData(SliderMaster.class, slider);
				listener.onSliderLoaded(slider);
			} else {
				LogFactory.get().e(StartHelper.class,
						"fail to load slider, url: " + sliderUrl);
				hasError = true;
				setState(States.WORK_ERROR);
			}
		}

		if (!hasError) {
			String navigationUrl = mirabexHttpUtils.setCommonDynamicParameters(localStationProfile
					.getNavigationControlUrl());
			navigationUrl = testingHelper.prepareTestData(1132, navigationUrl);
			NavigationControl navigationControl = mirabexHttpUtils.getDataSync(
					navigationUrl, NavigationControl.class, handler);
			if (navigationControl != null) {
				LogFactory.get().i(StationLoaderHelper.class,
						"Parce NavigationControl finished");
				navigationControl = testingHelper.prepareTestData(5600,
						navigationControl, context);
				storageDAO.backupData(NavigationControl.class, navigationControl);

				// The counter is only logged and always equals getSizeWithoutAd().
				int navigationControllCounter = 0;
				int sizeWithoutAd = navigationControl.getSizeWithoutAd();
				navigationControllCounter += sizeWithoutAd * 1;
				LogFactory.get().i(StationLoaderHelper.class,
						"NavigationControl counting = " + navigationControllCounter);

				// An empty menu is logged but does not fail the load.
				if (navigationControl.getSize() == 0) {
					LogFactory.get().e(StationLoaderHelper.class, "Menu elements not found!");
				}

				// Menu images are downloaded synchronously on this thread, only when this
				// testing-helper call returns non-null; the navigation reaches the listener either
				// way.
				if (testingHelper.prepareTestData(5610,
						navigationControl, context, localStationProfile, handler) != null) {
					downloadMenuImagesAndSliderMaster(navigationControl);
				}
				listener.onNavigationLoaded(navigationControl);
			} else {
				LogFactory.get().e(StartHelper.class,
						"fail to load navigation, url: " + navigationUrl);
				hasError = true;
				setState(States.WORK_ERROR);
			}
		}

		if (!hasError) {
			String currentMasterUrl = mirabexHttpUtils.setCommonDynamicParameters(localStationProfile
					.getCurrentUrl());
			currentMasterUrl = testingHelper.prepareTestData(1131,
					currentMasterUrl);
			CurrentMaster currentMaster = mirabexHttpUtils.getDataSync(currentMasterUrl,
					CurrentMaster.class, handler);
			if (currentMaster != null) {
				LogFactory.get().i(StationLoaderHelper.class,
						"Current master parse finished");
				storageDAO.backupData(CurrentMaster.class, currentMaster);
				// The interstitial settings and poll value from the current master are persisted
				// through the interstitial controller's prefs before the listener sees the current
				// master.
				AdInterstitialData data = new AdInterstitialData();
				data.setLoadComplete(true);
				data.setParameters(currentMaster.getAdInterstitialImageParameters());
				data.setPartnerId(currentMaster.getAdInterstitialImagePartnerId());
				data.setSiteId(currentMaster.getAdInterstitialImageSiteId());

				interstitialController.prefs().adInterstitialPool()
						.set(currentMaster.getAdInterstitialPoll());

				interstitialController.prefs().saveAdInterstitialData(data);
				listener.onCurrentMasterLoaded(currentMaster);
			} else {
				LogFactory.get().e(StartHelper.class,
						"fail to load current master, url: " + currentMasterUrl);
				hasError = true;
				setState(States.WORK_ERROR);
			}
		}

		if (!hasError) {
			String pageMasterUrl = mirabexHttpUtils.setCommonDynamicParameters(localStationProfile
					.getPageMasterUrl());
			PageMaster pageMaster = mirabexHttpUtils.getDataSync(pageMasterUrl,
					PageMaster.class, handler);
			if (pageMaster != null) {
				LogFactory.get().i(StationLoaderHelper.class,
						"Page master parse finished");
				storageDAO.backupData(PageMaster.class, pageMaster);

				// Banner ad properties are saved as JSON in the default shared preferences under
				// the tag SHARED_PAGE_MASTER_AD_PROPERTIES, and video ad settings go to the
				// interstitial prefs. Unlike the other three results, the page master is not
				// passed to the listener.
				AdRequestProperties adRequest = new AdRequestProperties();
				adRequest.setWidthFromString(pageMaster.getAdWidth());
				adRequest.setHeightFromString(pageMaster.getAdHeight());
				adRequest.setPollTime(pageMaster.getAdPoll());
				adRequest.setAdParameters(pageMaster.getAdParamaters());
				adRequest.setSiteId(pageMaster.getAdSiteId());
				adRequest.setPartnerId(pageMaster.getAdPartnerId());

				adRequest.setTagName("SHARED_PAGE_MASTER_AD_PROPERTIES");

				JSONSharedPreferencesStorage.save(adRequest,
						PreferenceManager.getDefaultSharedPreferences(context));

				AdInterstitialData pageMasterAdVideo = new AdInterstitialData();
				pageMasterAdVideo.setSiteId(pageMaster.getAdVideoSiteId());
				pageMasterAdVideo.setPartnerId(pageMaster.getAdVideoPartnerId());
				pageMasterAdVideo.setParameters(pageMaster.getAdVideoParameters());
				pageMasterAdVideo.setLoadComplete(true);
				interstitialController.prefs().savePageMasterAdVideoData(pageMasterAdVideo);

			} else {
				LogFactory.get().e(StartHelper.class,
						"fail to load page master, url: " + pageMasterUrl);
				hasError = true;
				setState(States.WORK_ERROR);
			}
		}

		if (!hasError) {
			setState(States.WORK_COMPLETE);
		}
	}

	/**
	 * Loads, one after another, the enabled-state image of each menu item not named "ad", caching
	 * it under the item name plus "_enabled". Items lacking a URL or MD5 are skipped with a
	 * warning, and a failed load is only logged. A null item name throws, which doWork turns into
	 * WORK_ERROR.
	 */
	private void downloadMenuImagesAndSliderMaster(final NavigationControl data) {
		for (int i = 0; i < data.getSize(); i++) {
			MenuItem item = (MenuItem) data.getMenuItems().get(i);
			if (!item.getName().equals("ad")) {
				String nameEnable = item.getName() + "_enabled";
				if (!StringUtils.isEmpty(item.getEnableUrl()) && !StringUtils.isEmpty(item.getEnableMd5())) {
					SimpleTrimDrawable enableDrawable = SimpleTrimDrawable
							.loadSimpleTrimDrawable(context, item.getEnableUrl(), nameEnable,
									item.getEnableMd5(), imageLoader, imageDecoder);
					if (enableDrawable != null) {
						LogFactory.get().i(StationLoaderHelper.class,
								"Image : " + nameEnable + " url : " + item.getEnableUrl());
					} else {
						LogFactory.get().w(StationLoaderHelper.class,
								"Fail to load: " + nameEnable + " url : " + item.getEnableUrl());
					}
				} else {
					LogFactory.get().w(StationLoaderHelper.class,
							"fail to load Enabled menu image, url is empty!");
				}
			}
		}

	}

	/**
	 * Applies the chosen profile app-wide: the sample rate, channel count and logo go into
	 * preferences, and the ad sync, interstitial and traffic settings go into their controllers.
	 * The profile also goes to DataManager and several of its values to StationLoaderHelper; then
	 * it is backed up and the data load follows. A null profile ends the run with WORK_ERROR.
	 */
	public void useSelectedStationProfile(boolean isMaster) {
		StationProfile newStationProfile = isMaster ? masterStationProfile : multistationStationProfile;

		if (newStationProfile == null) {
			LogFactory.get().i(StationLoaderHelper.class, "useSelectedStationProfile: profile == null");
			setState(States.WORK_ERROR);
			return;
		}

		newStationProfile = testingHelper.prepareTestData(1102, newStationProfile, context);
		LogFactory.get().i(StationLoaderHelper.class, "Parse stationProfile finished");

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putInt("SampleRateFromService",
				newStationProfile.getSampleRate());
		editor.putInt("ChannelsCountFromService",
				newStationProfile.getChannelCount());
		editor.putString("MASTER_STATION_ICON_URL",
				newStationProfile.getLogoUrl());
		editor.putString("MASTER_STATION_ICON_MD5",
				newStationProfile.getLogoMd5());

		editor.commit();

		interstitialController.prefs().adInterstitialShowDelay()
				.set(newStationProfile.getAdInerstitialDelay());
		interstitialController.prefs().skipInterstitialAfterVideo()
				.set(newStationProfile.getAdInerstitialSkip());
		interstitialController.prefs()
				.skipInterstitialAfterBackground()
				.set(newStationProfile.getAdInerstitialBackgroundSkip());
		interstitialController.prefs().enabledAdAudioVideo()
				.set(newStationProfile.isPrerollVideoPrerollAudioEnabled());
		adSyncController.prefs().adSyncUrl().set(newStationProfile.getAdSyncUrl());
		adSyncController.prefs().adSyncPool().set(newStationProfile.getAdSyncPoll());
		adSyncController.prefs().adSyncEnabled().set(newStationProfile.getAdSync());
		interstitialController.prefs().adVideoRestartDelay()
				.set(newStationProfile.getAdPrerollVideoRestartInBackground());

		trafficHelper.setTrafficUrl(newStationProfile.getTrafficUrl());

		dataManager.setStationProfile(newStationProfile);
		StationLoaderHelper.setCallSign(context, newStationProfile.getCallSign());
		StationLoaderHelper.setMultistationCallSign(context,
				newStationProfile.getMultistationCallSign());
		StationLoaderHelper.setStationGroupName(context, newStationProfile.getGroupName());
		StationLoaderHelper.setStationStreamUrlSrc(context,
				newStationProfile.getStreamUrlSrc());
		StationLoaderHelper.setPrerollAudioUrl(context,
				newStationProfile.getPrerollAudioUrl());
		StationLoaderHelper.setAlarmIntroUrl(context, newStationProfile.getAlarmIntro());
		analyticsHelper.resetSession(context);

		// The not-available image is preloaded only when the injected decoder is a
		// TunekastImageDecoder.
		if (imageDecoder instanceof TunekastImageDecoder) {
			((TunekastImageDecoder) imageDecoder).preloadNotAvalableImage(context);
		}
		storageDAO.backupData(StationProfile.class, newStationProfile);

		AdInterstitialData adInterstitialData = new AdInterstitialData(newStationProfile);
		interstitialController.prefs().saveAdVideoData(adInterstitialData);

		// The listener is told before the state advances, and the worker runs it inline, so the
		// data load starts only after the callback returns.
		listener.onStationProfileSelected(isMaster);

		setState(isMaster ? States.MASTER_CONTINUE_LOAD : States.MULTISTATION_CONTINUE_LOAD);
	}

	/**
	 * Answer to askMultistation: stores the user's choice and resumes with loading that station's
	 * profile.
	 */
	public void userSelectMultistationContinueLoad(MultistationItem selectedStation) {
		this.selectedStation = selectedStation;
		setState(States.LOAD_MULTISTATION_PROFILE);
	}

	/**
	 * Needs a selected station with a non-empty profile URL, otherwise the run fails. The key
	 * joins a prefix and the station id; for example, station id 17 gives StationProfile_id17. The
	 * key and URL are saved as the last profile before loading.
	 */
	private void getMultistatiomProfile() {
		if (selectedStation == null || TextUtils.isEmpty(selectedStation.getNxtSrnUrl())) {
			LogFactory
					.get()
					.e(StartHelper.class,
							"Selected multistation is nul or station profile url is null");
			setState(States.WORK_ERROR);
		} else {
			final String stationProfileKey = "StationProfile_id" + selectedStation.getStationId();
			preferences
					.edit()
					.putString("SHARED_LAST_STATION_PROFILE_KEY",
							stationProfileKey)
					.putString("SHARED_LAST_STATION_PROFILE_URL",
							selectedStation.getNxtSrnUrl()).commit();

			getStationProfile(false, selectedStation.getNxtSrnUrl(),
					stationProfileKey);
		}
	}

	/**
	 * Decides whether the stored station list can be reused. On first start it always downloads.
	 * Otherwise a stored list is kept only if the MD5 fetched with the data parameter set to md5
	 * matches the stored MD5 ignoring case. A downloaded list keeps the previous last-played id
	 * and has its icons cached. The list's last selected station is loaded directly; otherwise the
	 * loop waits for the user's choice.
	 */
	private void loadMultistationMaster(StationProfile localStationProfile) {
		boolean needReloadList = true;
		boolean needCheckMd5 = false;
		boolean hasError = false;

		// This class never writes SHARED_IS_FITST_START and its default is true, so the
		// first-start path repeats until other code stores false.
		boolean isFirstStart = preferences.getBoolean(
				"SHARED_IS_FITST_START", true);

		if (isFirstStart) {
			// start first app run
			needReloadList = true;
			multistationMaster = null;

			if (TextUtils.isEmpty(localStationProfile.getStationListUrl())) {
				LogFactory
						.get()
						.e(StartHelper.class,
								"loadMultistationMaster: first start but... getStationListUrl() is null. StationProfile: "
										+ localStationProfile);
				multistationMaster = null;
				hasError = true;
				setState(States.WORK_ERROR);
			}
		} else {
			// get master multistation from storage
			multistationMaster = (MultistationMaster) storageDAO
					.restoreData(MultistationMaster.class);

			if (multistationMaster != null) {
				needCheckMd5 = true;
			} else {
				needReloadList = true;
			}
		}

		if (needCheckMd5) {
			if (TextUtils.isEmpty(localStationProfile.getStationListUrl())) {
				LogFactory
						.get()
						.e(StartHelper.class,
								"loadMultistationMaster: get md5, getStationListUrl() is null. StationProfile: "
										+ localStationProfile);
				multistationMaster = null;
				hasError = true;
				setState(States.WORK_ERROR);
			} else {
				String url = mirabexHttpUtils.setCommonDynamicParameters(localStationProfile
						.getStationListUrl());
				url = MirabexHttpUtils.replaceParameter(url, "data", "md5");
				MultistationMaster multistationTest = mirabexHttpUtils.getDataSync(
						url, MultistationMaster.class, handler);
				if (multistationTest == null) {
					LogFactory.get().e(StartHelper.class,
							"loadMultistationMaster: get md5, fail to get data");
					setState(States.WORK_ERROR);
					hasError = true;
				} else {
					// Example: a stored AB12 and a server ab12 match, so the list is only
					// re-stamped and re-saved. A different value or a stored null MD5 forces a
					// full reload.
					if (multistationMaster != null &&
							multistationMaster.getListMd5() != null &&
							multistationMaster.getListMd5()
									.equalsIgnoreCase(multistationTest.getListMd5())) {
						multistationMaster.setLastUpdateTime(Calendar
								.getInstance().getTimeInMillis());
						storageDAO.backupData(MultistationMaster.class,
								multistationMaster);
						needReloadList = false;
					} else {
						needReloadList = true;
					}
				}
			}
		}

		// all ok, need get multistation

		if (!hasError) {
			hasError = false;
			if (needReloadList) {
				// reload multistation list and save data
				String newStationListurl = mirabexHttpUtils.setCommonDynamicParameters(localStationProfile
						.getStationListUrl());
				MultistationMaster newMultistation = mirabexHttpUtils.getDataSync(
						newStationListurl, MultistationMaster.class, handler);
				if (newMultistation == null) {
					multistationMaster = null;
					LogFactory.get().e(StartHelper.class, "fail to load multistation");
					setState(States.WORK_ERROR);
					hasError = true;
				} else {
					// Carries the last-played station id from the old list into the new one; with
					// no old list it is cleared.
					if (multistationMaster != null) {
						newMultistation.setLastPlayedStationId(multistationMaster.getLastPlayedStationId());
					} else {
						newMultistation.setLastPlayedStationId(null);
					}
					newMultistation.setLastUpdateTime(Calendar.getInstance()
							.getTimeInMillis());
					multistationMaster = newMultistation;

					storageDAO.backupData(MultistationMaster.class,
							multistationMaster);
					for (MultistationItem item : multistationMaster.getStations()) {
						if (StringUtils.isEmpty(item.getIcon())
								|| StringUtils.isEmpty(item.getIconMd5())) {
							LogFactory
									.get()
									.w(StationLoaderHelper.class,
											"preloadMultistationIcons: empty url or md5 station: "
													+ item);
						} else {
							// Each icon is cached under its URL-encoded icon URL as the file name;
							// the load runs synchronously and its result is ignored.
							String fileName = item.getIcon();
							fileName = URLEncoder.encode(fileName);
							imageLoader.loadImage(item.getIcon(),
									fileName,
									item.getIconMd5(),
									true);
						}
					}
				}
			}

			if (!hasError) {
				// With no last selection, WAIT is set before askMultistation so the loop is idle
				// when userSelectMultistationContinueLoad replies.
				selectedStation = multistationMaster.getLastSelectedMultistationItem();
				if (selectedStation != null) {
					setState(States.LOAD_MULTISTATION_PROFILE);
				} else {
					setState(States.WAIT);
					listener.askMultistation();
				}
			} else {
				setState(States.WORK_ERROR);
			}
		} else {
			setState(States.WORK_ERROR);
		}
	}

	/**
	 * Caches the splash image as splash.png and stores its MD5 under
	 * SHARED_RESUME_ACTIVITY_BACKGROUND_MD5; that key is removed when the splash is missing or
	 * fails to load. The no-cover and weather/traffic button images are fetched only when both the
	 * splash URL and MD5 are present.
	 */
	private void loadImagesForStationProfile(StationProfile localStationProfile) {
		if (TextUtils.isEmpty(localStationProfile.getSplashScreenUlr())
				|| TextUtils.isEmpty(localStationProfile.getSplashScreenMd5())) {
			LogFactory
					.get()
					.e(StationLoaderHelper.class,
							"Load station profile images: Splash screen url is null");
			preferences.edit()
					.remove("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5")
					.commit();
		} else {
			ImageLoader.ImageLoaderResult splashResult = imageLoader
					.loadImage(localStationProfile.getSplashScreenUlr(),
							"splash.png",
							localStationProfile.getSplashScreenMd5(), true);
			if (splashResult == null) {
				preferences.edit()
						.remove("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5")
						.commit();
			} else {
				listener.onSplashImageLoaded(splashResult,
						localStationProfile.getDisplayStationName());
				preferences
						.edit()
						.putString("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5",
								localStationProfile.getSplashScreenMd5())
						.commit();
			}

			loadNoCoverImageForStationProfle(localStationProfile);

			loadWeatherAndTrafficMenuImages(localStationProfile);
		}
	}

	private boolean isFirstStart() {
		return preferences.getBoolean("SHARED_IS_FITST_START",
				true);
	}

	/**
	 * Resets the audio buffer preferences to the resource defaults on first start, or on a new
	 * version while the marker SHARED_DROP_AUDIO_BIFFER_SIZE is not 1, and then sets the marker to
	 * 1. Example: an upgrade with the marker at 0 resets the buffers; a later upgrade with the
	 * marker at 1 leaves them as they are.
	 */
	private void checkBufferSizeVersion(Context parent, boolean isFirstStartApp,
			boolean isNewVersionApp) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(parent);
		int savedBuffer = sharedPrefs.getInt("SHARED_DROP_AUDIO_BIFFER_SIZE", 0);
		if (isFirstStartApp || (isNewVersionApp && savedBuffer != 1)) {
			String defaultTotalSize = parent.getResources().getString(
					R.string.total_buffer_size_default);
			String startPlayDefault = parent.getResources().getString(
					R.string.buffer_start_play_default);
			String resumeDownloadDefault = parent.getResources().getString(
					R.string.buffer_resume_download_default);
			sharedPrefs
					.edit()
					.putInt("SHARED_DROP_AUDIO_BIFFER_SIZE", 1)
					.putString(parent.getString(R.string.pref_total_buffer_size),
							defaultTotalSize)
					.putString(parent.getString(R.string.pref_buffer_start_play),
							startPlayDefault)
					.putString(parent.getString(R.string.pref_buffer_resume_download),
							resumeDownloadDefault)
					.putInt(parent.getString(R.string.pref_buffer_size_mode), 1).commit();
		}
	}

	/**
	 * Compares the installed versionCode with SHARED_APP_VERSION_CODE (default -1) and stores the
	 * new one. Example: stored 41, installed 42 returns true, writes 42 and sets
	 * versionChangedInRun. A second call in the same run then also returns true even though both
	 * are 42. A failure to read package info counts as a new version.
	 */
	private boolean checkVersionCode(Context parent) {
		boolean isNewVersionApp = versionChangedInRun;
		int actualVersionCode;
		try {
			PackageInfo pInfo = parent.getPackageManager().getPackageInfo(
					parent.getPackageName(), 0);
			actualVersionCode = pInfo.versionCode;
			int lastVersionCode = preferences.getInt(
					"SHARED_APP_VERSION_CODE", -1);

			if (actualVersionCode != lastVersionCode) {
				isNewVersionApp = true;
				versionChangedInRun = true;
				preferences
						.edit()
						.putInt("SHARED_APP_VERSION_CODE",
								actualVersionCode).commit();
			}
		} catch (Exception ex) {
			LogFactory
					.get()
					.e(StationLoaderHelper.class,
							"Load station profile: can`t get App version information",
							ex);
			isNewVersionApp = true;
		}
		return isNewVersionApp;
	}

	/**
	 * Uses the cached profile only when the version is unchanged in this run and
	 * hasEmptyRestoreInFiles returns false for the key. Otherwise it downloads the profile, using
	 * the master request when the URL is empty. A loaded profile is saved under the key, its ad
	 * and traffic settings are applied, and the loop waits for checkAppVersion's answer; a null
	 * profile ends the run with WORK_ERROR.
	 */
	private void getStationProfile(boolean isMasterStation, String stationProfileUrl,
			String stationProfileKey) {
		// load cache info
		boolean isNewVersionApp = checkVersionCode(context);
		final boolean isFirstStartApp = isFirstStart();
		// Buffer defaults are checked on every profile load, including the second one in
		// multistation mode.
		checkBufferSizeVersion(context, isFirstStartApp, isNewVersionApp);

		StationProfile localStationProfile = null;
		if (!isNewVersionApp && !storageDAO.hasEmptyRestoreInFiles(stationProfileKey)) {
			LogFactory.get().i(StationLoaderHelper.class,
					"Load station profile: use cached, for: " + stationProfileKey);
			localStationProfile = (StationProfile) storageDAO
					.restoreDataFromFilesWithParam(StationProfile.class,
							stationProfileKey, Boolean.FALSE);
		}

		if (localStationProfile == null) {
			LogFactory.get().i(StationLoaderHelper.class,
					"Load station profile: Load, for: " + stationProfileKey);
			// Saves the URL being requested; it is the empty string for the master request.
			preferences.edit().putString("SHARED_GET_STATION_PROFILE_URL",
					stationProfileUrl).commit();
			if (TextUtils.isEmpty(stationProfileUrl)) {
				localStationProfile = mirabexHttpUtils.getStationProfileSync(handler);
			} else {
				localStationProfile = mirabexHttpUtils
						.getStationProfileNoInitMasterSync(stationProfileUrl, handler);
			}
		}

		if (localStationProfile != null) {
			// ok, save data
			if (isMasterStation) {
				masterStationProfile = localStationProfile;
			} else {
				multistationStationProfile = localStationProfile;
				// Relies on loadMultistationMaster having set multistationMaster, and on
				// getMultistatiomProfile having checked selectedStation, both of which happen
				// before this branch.
				multistationMaster.setLastPlayedStationId(selectedStation.getStationId());
				storageDAO.backupData(MultistationMaster.class, multistationMaster);
			}
			if (localStationProfile.getStreamUrls() == null) {
				LogFactory.get().i(StationLoaderHelper.class,
						"loadStationProfile: localStationProfile.getStreamUrls() == null");
			} else {
				LogFactory.get().i(
						StationLoaderHelper.class,
						"loadStationProfile: localStationProfile.getStreamUrls().size() = "
								+ localStationProfile.getStreamUrls().size());
			}
			LogFactory.get().i(StationLoaderHelper.class, "loadStationProfile: saving stationProfile");
			// Saved before the testing-helper pass below, so the stored copy is the profile as
			// loaded.
			storageDAO.backupDataToFiles(stationProfileKey, localStationProfile);
			LogFactory.get().i(StationLoaderHelper.class, "loadStationProfile: saved stationProfile");
			AdInterstitialData initAdData = new AdInterstitialData(
					localStationProfile);
			storageDAO.backupData(AdInterstitialData.class, initAdData);
			final String callSign = localStationProfile.getCallSign();
			// The analytics start call is posted to the handler's thread with the call sign
			// captured now.
			handler.post(new RunnableWithParams<String>(callSign) {

				@Override
				public void run() {
					omnitureHelper.onAppStart(context, getParam());
				}
			});

			localStationProfile = testingHelper.prepareTestData(1102,
					localStationProfile, context);

			preferences.edit()
					.putString("SHARED_LAST_STATION_PROFILE_KEY",
							stationProfileKey)
					.commit();

			interstitialController.prefs().adInterstitialShowDelay()
					.set(localStationProfile.getAdInerstitialDelay());
			interstitialController.prefs().skipInterstitialAfterVideo()
					.set(localStationProfile.getAdInerstitialSkip());
			interstitialController.prefs()
					.skipInterstitialAfterBackground()
					.set(localStationProfile.getAdInerstitialBackgroundSkip());

			trafficHelper.setTrafficUrl(localStationProfile.getTrafficUrl());
			StationLoaderHelper.setPrerollAudioUrl(context,
					localStationProfile.getPrerollAudioUrl());
			StationLoaderHelper.setAlarmIntroUrl(context, localStationProfile.getAlarmIntro());
			// WAIT is set before the callback so the loop is idle when versionCheckedContinueRun
			// replies.
			setState(States.WAIT);
			listener.checkAppVersion(isMasterStation);
		} else {
			LogFactory
					.get()
					.e(StationLoaderHelper.class,
							"load station profile error");
			setState(States.WORK_ERROR);
		}
	}

	/**
	 * Stores the no-cover image's path and MD5 in preferences. The path is the loader's cached
	 * file if one is reported; otherwise the raw bytes are written to noCover.png in the app files
	 * directory. An empty URL, a null result or a failed write removes both keys.
	 */
	private void loadNoCoverImageForStationProfle(StationProfile stationProfile) {
		String noCoverUrl = stationProfile.getNoCoverUrl();
		String noCoverMd5 = stationProfile.getNoCoverMd5();

		if (TextUtils.isEmpty(noCoverUrl)) {
			preferences
					.edit()
					.remove("SHARED_NO_COVER_FILE_NAME")
					.remove("SHARED_NO_COVER_FILE_MD5")
					.commit();
		} else {
			ImageLoader.ImageLoaderResult result = imageLoader.loadImage(noCoverUrl,
					"nocover", noCoverMd5, true);
			if (result != null) {
				if (result.hasCachedFile() && result.getCachedFile() != null) {
					// storage provide local or temp cache
					String noCoverPath = result.getCachedFile().getAbsolutePath();
					preferences
							.edit()
							.putString("SHARED_NO_COVER_FILE_NAME", noCoverPath)
							.putString("SHARED_NO_COVER_FILE_MD5", noCoverMd5)
							.commit();
				} else {
					// loader not provide file, provide byte array
					// save to file and store filename to shared
					try {
						File noCoverFile = new File(context.getFilesDir(),
								"noCover.png");
						if (noCoverFile.exists()) {
							noCoverFile.delete();
						}
						FileOutputStream outputStream = new FileOutputStream(noCoverFile);
						try {
							outputStream.write(result.getRawImage());
						} finally {
							outputStream.close();
						}
						preferences
								.edit()
								.putString("SHARED_NO_COVER_FILE_NAME",
										noCoverFile.getAbsolutePath())
								.putString("SHARED_NO_COVER_FILE_MD5",
										noCoverMd5)
								.commit();
					} catch (Exception ex) {
						preferences
								.edit()
								.remove("SHARED_NO_COVER_FILE_NAME")
								.remove("SHARED_NO_COVER_FILE_MD5")
								.commit();
						LogFactory
								.get()
								.e(StationLoaderHelper.class,
										"fail to store noCover.png",
										ex);
					}
				}
			} else {
				preferences
						.edit()
						.remove("SHARED_NO_COVER_FILE_NAME")
						.remove("SHARED_NO_COVER_FILE_MD5")
						.commit();
			}
		}
	}

	/**
	 * A weather button needs both the weather audio URL and its enabled image URL, and a traffic
	 * button both the traffic URL and its enabled image URL; pressed images are optional. Images
	 * load synchronously. Each button that has a file is then saved as JSON under
	 * SHARED_WEATHER_BUTTON_DATA or SHARED_TRAFFIC_BUTTON_DATA, and a button without one has its
	 * key removed. When neither button qualifies, both keys are left untouched.
	 */
	private void loadWeatherAndTrafficMenuImages(StationProfile stationProfile) {
		boolean needData = false;
		ButtonDrawableData weatherButtonIcon = null;
		if (TextUtils.isEmpty(stationProfile.getWeatherAudioUrl())
				|| TextUtils.isEmpty(stationProfile.getWeatherAlertEnabledImgUrl())) {
			// no data
		} else {
			weatherButtonIcon = new ButtonDrawableData();
			// weather enabled
			weatherButtonIcon.setEnabled(new ButtonDrawableData.Data("WeatherButtonEnabled", stationProfile
					.getWeatherAlertEnabledImgUrl(),
					stationProfile.getWeatherAlertEnabledImgMd5(), ""));
			needData = true;
			// weather enabled pressed
			if (!TextUtils.isEmpty(stationProfile.getWeatherAlertPressedImgUrl())) {
				weatherButtonIcon.setPressed(new ButtonDrawableData.Data("WeatherButtonPressed", stationProfile
						.getWeatherAlertPressedImgUrl(),
						stationProfile.getWeatherAlertPressedImgMd5(), ""));
			}
		}

		ButtonDrawableData trafficButtonIcon = null;
		if (TextUtils.isEmpty(stationProfile.getTrafficUrl())
				|| TextUtils.isEmpty(stationProfile.getTrafficAlertEnabledImgUrl())) {
			// no data
		} else {
			trafficButtonIcon = new ButtonDrawableData();
			// traffic enabled
			trafficButtonIcon.setEnabled(new ButtonDrawableData.Data("TrafficButtonEnabled", stationProfile
					.getTrafficAlertEnabledImgUrl(),
					stationProfile.getTrafficAlertEnabledImgMd5(), ""));
			needData = true;
			// traffic enabled pressed
			if (!TextUtils.isEmpty(stationProfile.getTrafficAlertPressedImgUrl())) {
				trafficButtonIcon.setPressed(new ButtonDrawableData.Data("TrafficButtonEnabledPressed",
						stationProfile.getTrafficAlertPressedImgUrl(),
						stationProfile.getTrafficAlertPressedImgMd5(), ""));
			}
		}

		if (needData) {
			if (weatherButtonIcon != null) {
				StationLoaderHelper.LoadDataImageRunnable weatherEnableRunnable = new StationLoaderHelper.LoadDataImageRunnable(
						weatherButtonIcon.getEnabled(), imageLoader, context);
				weatherEnableRunnable.loadImage();
				if (weatherButtonIcon.getPressed() != null) {
					StationLoaderHelper.LoadDataImageRunnable weatherPressedRunnable = new StationLoaderHelper.LoadDataImageRunnable(
							weatherButtonIcon.getPressed(), imageLoader, context);
					weatherPressedRunnable.loadImage();
				}
			}

			if (trafficButtonIcon != null) {
				StationLoaderHelper.LoadDataImageRunnable trafficEnableRunnable = new StationLoaderHelper.LoadDataImageRunnable(
						trafficButtonIcon.getEnabled(), imageLoader, context);
				trafficEnableRunnable.loadImage();
				if (trafficButtonIcon.getPressed() != null) {
					StationLoaderHelper.LoadDataImageRunnable trafficPressedRunnable = new StationLoaderHelper.LoadDataImageRunnable(
							trafficButtonIcon.getPressed(), imageLoader, context);
					trafficPressedRunnable.loadImage();
				}
			}

			ButtonDrawableData.Serelizer serelizer = new ButtonDrawableData.Serelizer();
			String weatherIconJson = null;

			if (weatherButtonIcon != null && weatherButtonIcon.hasFile()) {
				JSONObject obj = serelizer.serialize(weatherButtonIcon, null);
				if (obj != null) {
					weatherIconJson = obj.toString();
				}
			}

			String trafficIconJson = null;
			if (trafficButtonIcon != null && trafficButtonIcon.hasFile()) {
				JSONObject obj = serelizer.serialize(trafficButtonIcon, null);
				if (obj != null) {
					trafficIconJson = obj.toString();
				}
			}

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			if (TextUtils.isEmpty(weatherIconJson)) {
				editor.remove("SHARED_WEATHER_BUTTON_DATA");
			} else {
				editor.putString("SHARED_WEATHER_BUTTON_DATA",
						weatherIconJson);
			}
			if (TextUtils.isEmpty(trafficIconJson)) {
				editor.remove("SHARED_TRAFFIC_BUTTON_DATA");
			} else {
				editor.putString("SHARED_TRAFFIC_BUTTON_DATA",
						trafficIconJson);
			}
			editor.commit();
		}
	}

	/**
	 * Multistation mode is on only when the config value is exactly "1". In single-station mode
	 * the last profile key is fixed to StationProfile_Master with an empty URL, the same key the
	 * next step loads under.
	 */
	private void prepareAndStartLoad() {
		isMultistation = "1".equals(config.getProperty("multistation"));
		if (isMultistation) {
			mirabexHttpUtils.setFirstRequestForMultistation(true);
		} else {
			mirabexHttpUtils.setFirstRequestForMultistation(false);
		}

		mirabexHttpUtils.setFirstRequestForAdId(true);
		adIdProviderHelper.requestUpdate();

		if (!isMultistation) {
			preferences
					.edit()
					.putString("SHARED_LAST_STATION_PROFILE_KEY",
							"StationProfile_Master")
					.putString("SHARED_LAST_STATION_PROFILE_URL", "").commit();
		}
		setState(States.LOAD_MASTER_STATION_PROFILE);
	}

	/**
	 * Removes the class-level StationProfile backup and each entry whose key matches
	 * StationProfile.* in both the files and temp stores. The per-station keys this class writes
	 * all begin with StationProfile, and its load steps never call this method.
	 */
	public void clearStatinProfilesCache() {
		storageDAO.removeData(StationProfile.class);
		ArrayList<String> profileKeys = storageDAO.getKeysInFiles(
				"StationProfile.*", 0);

		LogFactory.get().i(StationLoaderHelper.class,
				"Remove cached StationProfiles from files");
		for (String key : profileKeys) {
			LogFactory.get().i(StationLoaderHelper.class,
					"Remove cached: " + key + " from files");
			storageDAO.removeKeyInFiles(key);
		}

		profileKeys.clear();
		profileKeys = storageDAO.getKeysInTemp("StationProfile.*", 0);

		LogFactory.get().i(StationLoaderHelper.class,
				"Remove cached StationProfiles from temp");
		for (String key : profileKeys) {
			LogFactory.get().i(StationLoaderHelper.class,
					"Remove cached: " + key + " from temp");
			storageDAO.removeKeyInTemp(key);
		}
	}

	/**
	 * Callbacks other than onStarted are called on the worker thread. checkAppVersion,
	 * onNeedToShowRegistration and askMultistation leave the run in WAIT until the implementer
	 * calls, respectively, versionCheckedContinueRun, continueAfterRegistration or
	 * userSelectMultistationContinueLoad.
	 */
	public interface Listener {
		void onStarted();

		void onSplashImageLoaded(ImageLoader.ImageLoaderResult splashScreenResult,
				String displayStationName);

		void onInterrupted();

		void onError();

		void onComplete();

		void onSliderLoaded(SliderMaster slider);

		void onNavigationLoaded(NavigationControl navigationControl);

		void onCurrentMasterLoaded(CurrentMaster currentMaster);

		void onStationProfileSelected(boolean isMaster);

		void checkAppVersion(boolean isMaster);

		void onNeedToShowRegistration(boolean isMaster);

		void askMultistation();
	}
}
