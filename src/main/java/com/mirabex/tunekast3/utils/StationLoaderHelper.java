/*
 * Runs the startup loading sequence for a station app. It refreshes the advertising id, then loads
 * the master station profile from the network or from cached files, along with its splash,
 * no-cover and weather/traffic button images. It can also load a multistation list and switch to a
 * chosen station's profile. Finally it fetches the slider, navigation, current-master and
 * page-master data before running the open-main-activity callback. Work moves between the
 * main-looper HandlerWrapper, short-lived background threads and the injected Executor, and each
 * step reports through LoadCompleteListener or LoadImageComplete callbacks. The instance keeps the
 * current profile, the multistation master and countdown counters as shared state, and all
 * collaborators must be injected through setters before start().
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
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

import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The class reads and writes android.preference.PreferenceManager everywhere and uses the
 * Boolean(String) constructor, both deprecated on newer platform levels, so deprecation warnings
 * are silenced for the whole class.
 */
@SuppressWarnings("deprecation")
public class StationLoaderHelper {

    /**
     * Stamp stored under SHARED_AUDIO_BIFFER_SIZE_VERSION. checkBufferSizeVersion compares the
     * stored value with AUDIO_BIFFER_SIZE_VERSION after an upgrade, and UNKNOWN (0) is what it
     * reads when nothing has been stored yet. Raising AUDIO_BIFFER_SIZE_VERSION makes the next
     * upgraded run overwrite the user's buffer preferences with the resource defaults.
     */
    public static final int AUDIO_BIFFER_SIZE_VERSION_UNKNOWN = 0;
    public static final int AUDIO_BIFFER_SIZE_VERSION = 1;

    /**
     * Value returned by getCloseAlarmDelay when SHARED_CLODE_ALARM_DELAY has never been written.
     */
    public static final long DEFAULT_CLODE_ALARM_DELAY = 30000;

    /**
     * Regular expression that clearStatinProfilesCache matches against storage keys. It covers
     * MASTER_STATION_KEY and the per-station keys of the form "StationProfile_id" plus a station
     * id that useSelectedMultiStation builds, so both kinds of cached profile are removed
     * together.
     */
    public static final String REG_EXP_STATION_PROFILE = "StationProfile.*";

    /**
     * Storage key for the master profile, and the default that getLastStationProfileUrl returns
     * when no URL has been saved.
     */
    public static final String MASTER_STATION_KEY = "StationProfile_Master";

    /**
     * Keys into the default SharedPreferences. The string values are what get persisted, so
     * changing a value here leaves data already stored under the old text unreadable through these
     * accessors.
     */
    public static final String SHARED_APP_VERSION_CODE = "SHARED_APP_VERSION_CODE";
    /**
     * The stored key text differs from the constant's name, and only the text matters for reading
     * values back.
     */
    public static final String SHARED_AUDIO_BIFFER_SIZE_VERSION = "SHARED_DROP_AUDIO_BIFFER_SIZE";
    public static final String SHARED_LAST_STATION_PROFILE_KEY = "SHARED_LAST_STATION_PROFILE_KEY";
    public static final String SHARED_LAST_STATION_PROFILE_URL = "SHARED_LAST_STATION_PROFILE_URL";
    public static final String SHARED_STATION_GROUP_NAME = "SHARED_STATION_GROUP_NAME";
    public static final String SHARED_PREROLL_AUDIO_URL = "SHARED_PREROLL_AUDIO_URL";
    public static final String SHARED_ALARM_INTRO_URL = "SHARED_ALARM_INTRO_URL";
    public static final String SHARED_CLODE_ALARM_DELAY = "SHARED_CLODE_ALARM_DELAY";
    public static final String SHARED_PREROLL_VIDEO_PREROLL_AUDIO_ENABLED = "SHARED_PREROLL_VIDEO_PREROLL_AUDIO_ENABLED";
    public static final String SHARED_IS_PREROLL_VIDEO_SHOWN = "SHARED_IS_PREROLL_VIDEO_SHOWN";
    public static final String SHARED_IS_FITST_START = "SHARED_IS_FITST_START";
    public static final String SHARED_IS_INTERSTITIAL_REQUESTED = "SHARED_IS_INTERSTITIAL_REQUESTED";
    public static final String SHARED_STATION_CALLSIGN = "SHARED_STATION_CALLSIGN";
    public static final String SHARED_STATION_STREAM_URL_SRC = "SHARED_STATION_STREAM_URL";
    public static final String SHARED_MULTISTATION_CALLSIGN = "SHARED_MULTISTATION_CALLSIGN";
    /**
     * Holds the URL of the most recent network profile request. loadStationProfile writes it just
     * before each fetch, and it is empty when the master profile is requested.
     */
    public static final String SHARED_GET_STATION_PROFILE_URL = "SHARED_GET_STATION_PROFILE_URL";

    /**
     * Tag name given to the page-master AdRequestProperties before
     * JSONSharedPreferencesStorage.save stores them.
     */
    public static final String SHARED_PAGE_MASTER_AD_PROPERTIES = "SHARED_PAGE_MASTER_AD_PROPERTIES";

    /**
     * Path and md5 of the stored no-cover image. loadNoCoverImageForStationProfle writes both
     * together when it obtains a file and removes both when it cannot, so a reader never sees a
     * path paired with an md5 from an earlier image.
     */
    public static final String SHARED_NO_COVER_FILE_NAME = "SHARED_NO_COVER_FILE_NAME";
    public static final String SHARED_NO_COVER_FILE_MD5 = "SHARED_NO_COVER_FILE_MD5";
    public static final String SHARED_NO_COVER_USED_MD5 = "SHARED_NO_COVER_USED_MD5";
    /**
     * Logo URL and md5 of the current profile, written by useSelectedStationProfile on each
     * profile switch.
     */
    public static final String SHARED_MASTER_STATION_ICON_MD5 = "MASTER_STATION_ICON_MD5";
    public static final String SHARED_MASTER_STATION_ICON_URL = "MASTER_STATION_ICON_URL";

    /**
     * Serialized ButtonDrawableData JSON for the weather and traffic menu buttons. A key is
     * removed when no image file was obtained for that button, but it is left untouched when the
     * profile asks for no button images at all.
     */
    public static final String SHARED_WEATHER_BUTTON_DATA = "SHARED_WEATHER_BUTTON_DATA";
    public static final String SHARED_TRAFFIC_BUTTON_DATA = "SHARED_TRAFFIC_BUTTON_DATA";

    private AdSyncController adSyncController;

    /**
     * Completion callback for one load step. Depending on the step it receives the loaded object,
     * a short label such as "CurrentMaster", or null when the step timed out or failed.
     */
    public interface LoadCompleteListener {
        void onComplete(Object data);
    }

    /**
     * Image completion callback. It receives the ImageLoader result, or null on failure, together
     * with the logical name used for the cache entry.
     */
    public static interface LoadImageComplete {
        void onComplete(Object data, String fileName);
    }

    /**
     * Countdown of navigation menu images still to arrive. loadNavigationControll sets it from
     * getSizeWithoutAd, each image callback in downloadMenuImagesAndSliderMaster subtracts one,
     * and the value reaching zero or below ends the navigation step.
     */
    private int navigationControllCounter;
    /**
     * Number of parallel loads continueLoadSelectedStationProfile still waits for. It starts at 3,
     * or 4 for station type 3, and the main activity opens when it drops to zero.
     */
    private int loadObjectsCounter;
    /**
     * Latched by loadStationProfile. Once an upgrade has been seen, it stays true for the life of
     * this instance.
     */
    private boolean versionChangedInRun = false;

    /**
     * Current station profile. start, loadStationProfile and useSelectedMultiStation replace it,
     * and the later loaders read their URLs from this field rather than from method arguments.
     */
    private StationProfile stationProfile;
    private MirabexHttpUtils mirabexHttpUtils;
    private ImageDecoder imageDecoder;
    private ImageLoader imageLoader;
    private InterstitialController interstitialController;
    private Config config;
    private Context context;
    private StorageDAO storageDAO;
    private DataManager dataManager;
    private AnalyticsHelper analyticsHelper;
    private Runnable onShowErrorMessage;
    private OmnitureHelper omnitureHelper;
    private TrafficHelper trafficHelper;

    /**
     * Receives the multistation master when stations are loaded on first start, or when the last
     * played station cannot be resumed.
     */
    private LoadCompleteListener afterStationsFirstLoaded;

    /**
     * Runs the icon and menu image loops. It must be set before preloadMultistationIcons or
     * downloadMenuImagesAndSliderMaster run, and dispose nulls it.
     */
    private Executor executor;
    private MultistationMaster multistationMaster;
    /**
     * setContinueStartMaster and getContinueStartMaster read and write this field, while
     * setContinueStartMultistation and getContinueStartMultistation use continueStartMaster below.
     * Each getter therefore returns what its same-named setter stored, but the field names are
     * swapped relative to the method names.
     */
    private Runnable continueStartMultistation;
    private Runnable continueStartMaster;
    private TestingHelper testingHelper;
    /**
     * Both callbacks are fed through setParam and then posted to the handler, so their parameter
     * is read on the main looper after it is set.
     */
    private RunnableWithParams<StationProfile> onStationProfileSelected = null;
    private RunnableWithParams<Object[]> onSliderMasterLoaded = null;
    private CurrentMaster currentMaster;
    private PageMaster pageMaster;

    private LoadImageComplete stationProfileImageLoaded;
    private Runnable openMainActivity;

    /**
     * Both are built or supplied through setOnCheckUserRegistration, and start() uses them. They
     * must be set before start() delivers a profile.
     */
    public Runnable afterRegistrationCompleteRunnable;
    public RunnableWithParams<Boolean> checkRegistrationRunnable;
    /**
     * Lazily computed from the config property on the first isMultistation call and reused
     * afterwards, so a later change to the config is not seen.
     */
    private Boolean cachedIsMultistation = null;
    private AdIdProviderHelper adIdProviderHelper;

    /**
     * Main-looper handler created in the constructor. Nearly every step posts through it, and the
     * loops stop when its getIsClosed reports true after dispose.
     */
    private HandlerWrapper handlerWrapper;

    private int menuButtonHeight;

    /**
     * Only the handler is built here. The context argument goes to HandlerWrapper and is not
     * stored, so setContext must still be called before loading.
     */
    public StationLoaderHelper(Context context, ClosableEntity dependency) {
        handlerWrapper = new HandlerWrapper(context, new Handler(Looper.getMainLooper()), dependency);
    }

    /**
     * Entry point of the loading sequence. It primes the HTTP utils' first-request flags, then on
     * a new thread asks adIdProviderHelper for an update and, in its callback, loads the master
     * profile. Single-station mode also records the master key as the last profile and fetches the
     * profile images, while multistation mode skips images. A loaded profile is stored in the
     * field before the registration check runs.
     */
    public void start() {
        if (isMultistation()) {
            mirabexHttpUtils.setFirstRequestForMultistation(true);
        } else {
            mirabexHttpUtils.setFirstRequestForMultistation(false);
        }
        mirabexHttpUtils.setFirstRequestForAdId(true);
        final LoadCompleteListener stationProfileLoaded = new LoadCompleteListener() {
            @Override
            public void onComplete(Object data) {
                // Null arrives here when the profile request timed out or failed, because
                // loadStationProfile passes null straight to this listener in those cases.
                if (data == null) {
                    showError("Load station profile: data is null");
                } else {
                    StationLoaderHelper.this.stationProfile = (StationProfile) data;
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            // checkRegistrationRunnable reports through its parameter. A false
                            // value continues at once, and any other value pauses loading until
                            // something calls coninueLoadingAfterBreakForUserRegistration.
                            checkRegistrationRunnable.run();
                            if (!checkRegistrationRunnable.getParam()) {
                                coninueLoadingAfterBreakForUserRegistration();
                            }
                        }
                    });
                }
            }
        };
        // The ad-id update is started from a background thread and is handed handlerWrapper, and
        // the master profile load starts only from its completion runnable.
        Thread loadAdIdInBackground = new Thread(new Runnable() {
            @Override
            public void run() {
                adIdProviderHelper.requestUpdate(new Runnable() {
                    @Override
                    public void run() {
                        if (isMultistation()) {
                            loadStationProfile(MASTER_STATION_KEY, "", false, stationProfileImageLoaded, stationProfileLoaded);
                        } else {
                            // Resets the remembered last profile to the master, with an empty URL,
                            // before loading so the saved state matches what is about to load.
                            setLastStationProfileKey(context, MASTER_STATION_KEY);
                            setLastStationProfileUrl(context, "");
                            loadStationProfile(MASTER_STATION_KEY, "", true, stationProfileImageLoaded, stationProfileLoaded);
                        }
                    }
                }, handlerWrapper);
            }
        });
        loadAdIdInBackground.start();
    }

    /**
     * Resumes after the registration pause by posting the continuation built in
     * setOnCheckUserRegistration. Calling it before that setter has run posts a null runnable.
     */
    public void coninueLoadingAfterBreakForUserRegistration() {
        handlerWrapper.post(afterRegistrationCompleteRunnable);
    }

    /**
     * Builds the continuation used after registration. In multistation mode it runs
     * continueStartMaster, the runnable stored by setContinueStartMultistation. Otherwise it
     * applies the stationProfile field as it stands when the runnable runs, not when it was built.
     */
    public void setOnCheckUserRegistration(RunnableWithParams<Boolean> checkRegistration) {
        afterRegistrationCompleteRunnable = new Runnable() {
            @Override
            public void run() {
                if(isMultistation()){
                    continueStartMaster.run();
                } else {
                    useSelectedStationProfile(stationProfile);
                }
            }
        };
        this.checkRegistrationRunnable = checkRegistration;
    }

    /**
     * Drops every cached profile: the single StationProfile record, then each key matching
     * REG_EXP_STATION_PROFILE in file storage, then each matching key in temp storage. The next
     * loadStationProfile for any key then finds no cached file.
     */
    public void clearStatinProfilesCache() {
        storageDAO.removeData(StationProfile.class);
        ArrayList<String> keys = storageDAO.getKeysInFiles(REG_EXP_STATION_PROFILE, 0);
        LogFactory.get().i(StationLoaderHelper.class, "Remove cached StationProfiles from files");

        for (String key : keys) {
            LogFactory.get().i(StationLoaderHelper.class, "Remove cached: " + key + " from files");
            storageDAO.removeKeyInFiles(key);
        }
        keys.clear();
        keys = storageDAO.getKeysInTemp(REG_EXP_STATION_PROFILE, 0);
        LogFactory.get().i(StationLoaderHelper.class, "Remove cached StationProfiles from temp");
        for (String key : keys) {
            LogFactory.get().i(StationLoaderHelper.class, "Remove cached: " + key + " from temp");
            storageDAO.removeKeyInTemp(key);
        }
    }

    /**
     * Compares the installed package versionCode with the one saved last time and saves the new
     * one when they differ. The saved default of -1 makes a fresh install count as a change.
     */
    public static boolean checkVersionCode(Context context) {
        boolean isAppVersionChanged = false;
        int newVersionCode = -1;
        try {
            newVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int lastSavedVersionCode = prefs.getInt(SHARED_APP_VERSION_CODE, -1);
            // Saving the new code means only the first call after an upgrade returns true; later
            // calls return false. loadStationProfile keeps a true answer for its helper's later
            // loads, so every profile a helper loads after an upgrade comes from the network.
            if (newVersionCode != lastSavedVersionCode) {
                isAppVersionChanged = true;
                prefs.edit().putInt(SHARED_APP_VERSION_CODE, newVersionCode).commit();
            }
        } catch (Exception ex) {
            LogFactory.get().e(StationLoaderHelper.class, "Load station profile: can`t get App version information", ex);
            // Nothing is saved on failure, so every call keeps returning true until the package
            // info can be read again.
            isAppVersionChanged = true;
        }
        return isAppVersionChanged;
    }

    /**
     * Resets the audio buffer preferences to resource defaults on first start, or after an upgrade
     * when the stored stamp differs from AUDIO_BIFFER_SIZE_VERSION.
     */
    public static void checkBufferSizeVersion(Context context, boolean firstStart, boolean appVersionChanged) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int audioBufferSizeVersion = prefs.getInt(SHARED_AUDIO_BIFFER_SIZE_VERSION, AUDIO_BIFFER_SIZE_VERSION_UNKNOWN);
        // && binds tighter than ||, so this reads firstStart || (appVersionChanged && stamp
        // differs). For example, with no first start, an upgrade and a stored stamp of 1, nothing
        // changes; with a stored stamp of 0 the defaults are written.
        if (firstStart || appVersionChanged && audioBufferSizeVersion != AUDIO_BIFFER_SIZE_VERSION) {
            String defaultTotalBufferSize = context.getResources().getString(R.string.total_buffer_size_default);
            String defaultStartBuff = context.getResources().getString(R.string.buffer_start_play_default);
            String defaultResumeSize = context.getResources().getString(R.string.buffer_resume_download_default);

            // The stamp and the three buffer values plus mode 1 go into one commit, so a reader
            // never sees new defaults under an old stamp.
            prefs.edit().putInt(SHARED_AUDIO_BIFFER_SIZE_VERSION, AUDIO_BIFFER_SIZE_VERSION)
                    .putString(context.getString(R.string.pref_total_buffer_size), defaultTotalBufferSize)
                    .putString(context.getString(R.string.pref_buffer_start_play), defaultStartBuff)
                    .putString(context.getString(R.string.pref_buffer_resume_download), defaultResumeSize)
                    .putInt(context.getString(R.string.pref_buffer_size_mode), 1).commit();
        }
    }

    /**
     * Loads a profile for a storage key, from the network or from cached files, on the main
     * looper. Both paths meet in stationProfileLoaded, which applies ad, traffic, preroll and
     * alarm settings and then either loads the images or reports at once. A network timeout or
     * error gives loadComplete null, and a null restored profile only shows an error, never
     * calling loadComplete.
     */
    public void loadStationProfile(final String key, final String url, final boolean getImage,
                                   final LoadImageComplete imageLoaded, final LoadCompleteListener loadComplete) {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                // Shared follow-up for the network and cache paths. It records the key as the last
                // profile and pushes profile values into the interstitial preferences before any
                // image work starts.
                final LoadCompleteListener stationProfileLoaded = new LoadCompleteListener() {
                    @Override
                    public void onComplete(Object data) {
                        // The loaded object is passed through testingHelper with tag 1102, and its
                        // return value replaces it. A null return shows an error and stops here,
                        // so neither imageLoaded nor loadComplete is called.
                        Object dataTemp = testingHelper.prepareTestData(1102, data, context);
                        if (dataTemp == null) {
                            showError("Load station profile: Station proile is null");
                        } else {
                            stationProfile = (StationProfile) dataTemp;
                            PreferenceManager.getDefaultSharedPreferences(context).edit()
                                    .putString(SHARED_LAST_STATION_PROFILE_KEY, key).commit();

                            interstitialController.prefs().adInterstitialShowDelay().set(stationProfile.getAdInerstitialDelay());
                            interstitialController.prefs().skipInterstitialAfterVideo().set(stationProfile.getAdInerstitialSkip());
                            interstitialController.prefs().skipInterstitialAfterBackground().set(stationProfile.getAdInerstitialBackgroundSkip());
                            trafficHelper.setTrafficUrl(stationProfile.getTrafficUrl());
                            setPrerollAudioUrl(context, stationProfile.getPrerollAudioUrl());
                            setAlarmIntroUrl(context, stationProfile.getAlarmIntro());
                            // With images, completion is reported by the splash, no-cover and
                            // button chain. Without images, imageLoaded still gets one null
                            // "splash.png" callback followed by loadComplete, so listeners see the
                            // same order of calls either way.
                            if (getImage) {
                                loadStationProfileImages((StationProfile) dataTemp, imageLoaded, loadComplete);
                            } else {
                                handlerPost(null, "splash.png", imageLoaded);
                                handlerPost(dataTemp, loadComplete);
                            }
                        }
                    }
                };

                // The background threads below use this captured reference, so they keep working
                // even if dispose nulls the field meanwhile.
                final StorageDAO localStorage = storageDAO;
                // checkVersionCode returns true only once per upgrade, so OR-ing it with the
                // latched flag keeps every later load in this instance on the network path.
                boolean appVersionChanged = checkVersionCode(context) || versionChangedInRun;
                versionChangedInRun = appVersionChanged;
                boolean firstStart = isFirstStart(context);
                checkBufferSizeVersion(context, firstStart, appVersionChanged);
                // The network is used when the app was upgraded or the storage reports an empty
                // restore for this key. Otherwise the file copy saved by an earlier network load
                // is reused.
                if (appVersionChanged || localStorage.hasEmptyRestoreInFiles(key)) {
                    LogFactory.get().i(StationLoaderHelper.class, "Load station profile: Load, for: " + key);
                    // Timeout and error skip stationProfileLoaded and hand null directly to the
                    // caller's listener.
                    DataCallback<StationProfile> stationProfileCallback = new DataCallback<StationProfile>() {
                        @Override
                        public void onTimeout(SocketTimeoutException e) {
                            LogFactory.get().e(StationLoaderHelper.class, "load station profile: timeout", e);
                            handlerPost(null, loadComplete);
                        }

                        @Override
                        public void onReady(final StationProfile stationProfile) {
                            final StationProfile localStationProfile = stationProfile;
                            if(localStationProfile == null) {
                                LogFactory.get().i(StationLoaderHelper.class, "loadStationProfile: localStationProfile == null");
                            } else if(localStationProfile.getStreamUrls()==null) {
                                LogFactory.get().i(StationLoaderHelper.class, "loadStationProfile: localStationProfile.getStreamUrls() == null");
                            } else {
                                LogFactory.get().i(StationLoaderHelper.class, "loadStationProfile: localStationProfile.getStreamUrls().size() = " + localStationProfile.getStreamUrls().size());
                            }
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LogFactory.get().i(StationLoaderHelper.class, "loadStationProfile: saving stationProfile");
                                    localStorage.backupDataToFiles(key, localStationProfile);
                                    LogFactory.get().i(StationLoaderHelper.class, "loadStationProfile: saved stationProfile");
                                    localStorage.backupData(AdInterstitialData.class, new AdInterstitialData(localStationProfile));
                                    handlerWrapper.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Analytics is notified with the call sign on the main
                                            // looper just before the shared follow-up runs.
                                            omnitureHelper.onAppStart(context, localStationProfile.getCallSign());
                                            stationProfileLoaded.onComplete(localStationProfile);
                                        }
                                    });
                                }
                            }).start();
                        }

                        @Override
                        public void onError(Exception e) {
                            LogFactory.get().e(StationLoaderHelper.class, "load station profile error: ", e);
                            handlerPost(null, loadComplete);
                        }
                    };
                    // The requested URL is committed before the request is made, so it is recorded
                    // even if the request never returns.
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                            .putString(SHARED_GET_STATION_PROFILE_URL, url).commit();

                    // An empty URL requests the master profile. A non-empty one, such as a
                    // station's NxtSrnUrl, uses the variant that does not initialise the master.
                    if(TextUtils.isEmpty(url)){
                        mirabexHttpUtils.getStationProfile(handlerWrapper, stationProfileCallback);
                    } else {
                        mirabexHttpUtils.getStationProfileNoInitMaster(url, handlerWrapper, stationProfileCallback);
                    }
                } else {
                    LogFactory.get().i(StationLoaderHelper.class, "Load station profile: use cached, for: " + key);
                    // The cached copy is read on a new thread, and the result, possibly null, is
                    // posted back so the follow-up runs on the main looper.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Object data = localStorage.restoreDataFromFilesWithParam(StationProfile.class, key, false);
                            handlerPost(data, stationProfileLoaded);
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * First link of the image chain. The splash image is loaded asynchronously, its result goes to
     * imageLoaded and its md5 is remembered, then the no-cover step runs. When the splash URL or
     * md5 is empty, the chain stops early: no-cover and button images are not touched, and
     * loadComplete gets the profile directly.
     */
    public void loadStationProfileImages(final StationProfile stationProfile,
                                         final LoadImageComplete imageLoaded,
                                         final LoadCompleteListener loadComplete) {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Both the URL and the md5 are required because the loader is given the md5 for
                // its cache check.
                if (!TextUtils.isEmpty(stationProfile.getSplashScreenUlr()) && !TextUtils.isEmpty(stationProfile.getSplashScreenMd5())) {
                    final String splashScreenMd5 = stationProfile.getSplashScreenMd5();
                    imageLoader.asyncLoadImage(stationProfile.getSplashScreenUlr(), "splash.png", splashScreenMd5, true, new ImageLoader.LoadedCallback() {
                        @Override
                        public void loaded(ImageLoader.ImageLoaderResult image) {
                            if (image == null) {
                                handlerPost(null, "splash.png", imageLoaded);
                                // A failed splash load forgets the stored md5, so no stale value
                                // survives for an image that was not loaded.
                                prefs.edit().remove("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5").commit();
                            } else {
                                handlerPost(image, "splash.png", imageLoaded);
                                prefs.edit().putString("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5", splashScreenMd5).commit();
                            }
                            // The chain continues whether or not the splash loaded.
                            loadNoCoverImageForStationProfle(stationProfile, loadComplete);
                        }
                    }, handlerWrapper);
                } else {
                    LogFactory.get().e(StationLoaderHelper.class, "Load station profile images: Splash screen url is null");
                    prefs.edit().remove("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5").commit();
                    handlerPost(null, "splash.png", imageLoaded);
                    handlerPost(stationProfile, loadComplete);
                }
            }
        });
    }

    /**
     * Second link of the image chain. It prefers the loader's cached file path and otherwise
     * writes the raw bytes to noCover.png in the app's files directory. When the URL is empty, the
     * load fails or writing fails, both no-cover keys are removed. Each outcome then moves on to
     * loadWeatherAndTrafficMenuImages.
     */
    private void loadNoCoverImageForStationProfle(final StationProfile stationProfile, final LoadCompleteListener loadComplete) {
        final String imageUrl = stationProfile.getNoCoverUrl();
        final String imageMd5 = stationProfile.getNoCoverMd5();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Only the URL is checked here, so an empty md5 is passed to the loader as is.
        if (!TextUtils.isEmpty(imageUrl)) {
            imageLoader.asyncLoadImage(imageUrl, "nocover", imageMd5, true, new ImageLoader.LoadedCallback() {
                @Override
                public void loaded(ImageLoader.ImageLoaderResult image) {
                    if (image != null) {
                        if (image.hasCachedFile() && image.getCachedFile() != null) {
                            String path = image.getCachedFile().getAbsolutePath();
                            prefs.edit().putString(SHARED_NO_COVER_FILE_NAME, path).putString(SHARED_NO_COVER_FILE_MD5, imageMd5).commit();
                        } else {
                            try {
                                File outFile = new File(context.getFilesDir(), "noCover.png");
                                // Any earlier noCover.png is deleted first, so the written file
                                // holds only the new bytes.
                                if (outFile.exists()) {
                                    outFile.delete();
                                }
                                FileOutputStream fs = new FileOutputStream(outFile);
                                try {
                                    fs.write(image.getRawImage());
                                } finally {
                                    fs.close();
                                }
                                prefs.edit().putString(SHARED_NO_COVER_FILE_NAME, outFile.getAbsolutePath())
                                        .putString(SHARED_NO_COVER_FILE_MD5, imageMd5).commit();
                            } catch (Exception ex) {
                                prefs.edit().remove(SHARED_NO_COVER_FILE_NAME).remove(SHARED_NO_COVER_FILE_MD5).commit();
                                LogFactory.get().e(StationLoaderHelper.class, "fail to store noCover.png", ex);
                            }
                        }
                    }else {
                        prefs.edit().remove(SHARED_NO_COVER_FILE_NAME).remove(SHARED_NO_COVER_FILE_MD5).commit();
                    }
                    loadWeatherAndTrafficMenuImages(stationProfile, loadComplete);
                }
            }, handlerWrapper);
        }else {
            prefs.edit().remove(SHARED_NO_COVER_FILE_NAME).remove(SHARED_NO_COVER_FILE_MD5).commit();
            loadWeatherAndTrafficMenuImages(stationProfile, loadComplete);
        }

    }

    /**
     * Last link of the image chain. It loads up to four button images (weather and traffic,
     * enabled and pressed) on one worker thread and counts them down with an AtomicInteger. For
     * example, a weather button with a pressed image plus a traffic button without one gives a
     * count of 3, and the task that brings it to 0 posts onComplete. That callback writes the
     * button JSON and reports the profile.
     */
    private void loadWeatherAndTrafficMenuImages(final StationProfile stationProfile, final LoadCompleteListener loadComplete) {
        ButtonDrawableData weatherData = null;
        AtomicInteger counter = new AtomicInteger(0);

        // A weather button needs both the audio URL and the enabled image URL. The pressed image
        // is optional.
        if (!TextUtils.isEmpty(stationProfile.getWeatherAudioUrl()) && !TextUtils.isEmpty(stationProfile.getWeatherAlertEnabledImgUrl())) {
            weatherData = new ButtonDrawableData();
            weatherData.setEnabled(new ButtonDrawableData.Data("WeatherButtonEnabled", stationProfile.getWeatherAlertEnabledImgUrl(),
                    stationProfile.getWeatherAlertEnabledImgMd5(), ""));
            // The counter goes up once per Data created, which is exactly one per
            // LoadDataImageRunnable submitted below.
            counter.incrementAndGet();
            if (!TextUtils.isEmpty(stationProfile.getWeatherAlertPressedImgUrl())) {
                weatherData.setPressed(new ButtonDrawableData.Data("WeatherButtonPressed", stationProfile.getWeatherAlertPressedImgUrl(),
                        stationProfile.getWeatherAlertPressedImgMd5(), ""));
                counter.incrementAndGet();
            }
        }

        ButtonDrawableData trafficData = null;
        // A traffic button needs both the traffic URL and the enabled image URL. The pressed image
        // is optional.
        if (!TextUtils.isEmpty(stationProfile.getTrafficUrl()) && !TextUtils.isEmpty(stationProfile.getTrafficAlertEnabledImgUrl())) {
            trafficData = new ButtonDrawableData();
            trafficData.setEnabled(new ButtonDrawableData.Data("TrafficButtonEnabled", stationProfile.getTrafficAlertEnabledImgUrl(),
                    stationProfile.getTrafficAlertEnabledImgMd5(), ""));
            counter.incrementAndGet();
            if (!TextUtils.isEmpty(stationProfile.getTrafficAlertPressedImgUrl())) {
                // These names become cache names and, when no cached file exists, the base of the
                // .png file written in LoadDataImageRunnable.
                trafficData.setPressed(new ButtonDrawableData.Data("TrafficButtonEnabledPressed", stationProfile.getTrafficAlertPressedImgUrl(),
                        stationProfile.getTrafficAlertPressedImgMd5(), ""));
                counter.incrementAndGet();
            }
        }

        // With nothing to load, the profile is reported at once and the two button keys keep
        // whatever values they already had.
        if (counter.get() != 0) {
            final ButtonDrawableData data1 = weatherData;
            final ButtonDrawableData data2 = trafficData;
            // Posted by the last finishing image task. It serializes a button only when hasFile()
            // reports true and the serializer returns JSON, and removes the key otherwise, so a
            // button whose images all failed is cleared.
            Runnable onComplete = new Runnable() {
                @Override
                public void run() {
                    ButtonDrawableData.Serelizer serelizer = new ButtonDrawableData.Serelizer();
                    String weather = null;

                    if (data1 != null && data1.hasFile()) {
                        JSONObject json = serelizer.serialize(data1, null);
                        if (json != null) {
                            weather = json.toString();
                        }
                    }
                    String traffic = null;
                    if (data2 != null && data2.hasFile()) {
                        JSONObject json = serelizer.serialize(data2, null);
                        if (json != null) {
                            traffic = json.toString();
                        }
                    }

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    if (TextUtils.isEmpty(weather)) {
                        editor.remove(SHARED_WEATHER_BUTTON_DATA);
                    } else {
                        editor.putString(SHARED_WEATHER_BUTTON_DATA, weather);
                    }


                    if (TextUtils.isEmpty(traffic)) {
                        editor.remove(SHARED_TRAFFIC_BUTTON_DATA);
                    } else {
                        editor.putString(SHARED_TRAFFIC_BUTTON_DATA, traffic);
                    }
                    editor.commit();
                    handlerPost(stationProfile, loadComplete);
                }
            };


            // One worker thread loads the images one after another in submission order. The
            // counter is final before the first task is submitted, so no early task can bring it
            // to zero while others are still queued.
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            if (weatherData != null) {
                executor.execute(new LoadDataImageRunnable(counter, onComplete, weatherData.getEnabled(), imageLoader, context, handlerWrapper));

                if (weatherData.getPressed() != null) {
                    executor.execute(new LoadDataImageRunnable(counter, onComplete, weatherData.getPressed(), imageLoader, context, handlerWrapper));
                }
            }

            if (trafficData != null) {
                executor.execute(new LoadDataImageRunnable(counter, onComplete, trafficData.getEnabled(), imageLoader, context, handlerWrapper));

                if (trafficData.getPressed() != null) {
                    executor.execute(new LoadDataImageRunnable(counter, onComplete, trafficData.getPressed(), imageLoader, context, handlerWrapper));
                }
            }
            // shutdown accepts no new tasks but still runs those already queued, and then lets the
            // thread end.
            executor.shutdown();

        } else {
            handlerPost(stationProfile, loadComplete);
        }
    }

    /**
     * Static variant used without an instance. On a new thread it restores the saved master; when
     * that has a positive last-update time, it asks the server for the list md5 and reuses the
     * saved copy if the md5 matches. Otherwise it downloads the list, carries over the last played
     * id, drops podcasts on first start, stamps and saves it, and then delivers it. Every result
     * reaches `result` through handlerWrapper.
     */
    public static void restoreOrLoadMultistations(final Context context, final String multistationsUrl, final boolean isFirstStart,
                                                  final MirabexHttpUtils mirabexHttpUtils, final StorageDAO storageDAO,
                                                  final HandlerWrapper handlerWrapper, final DataCallback<MultistationMaster> result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MultistationMaster multistation = storageDAO.restoreData(MultistationMaster.class);
                boolean needLoad = true;
                boolean needCheckMd5 = false;
                if (multistation != null) {
                    // Only a positive time triggers the md5 check, so a saved master with time 0
                    // goes straight to a full download. loadMultiStations uses >= 0 instead.
                    if (multistation.getLastUpdateTime() > 0) {
                        needLoad = true;
                        needCheckMd5 = true;
                    }
                }
                if (needLoad) {
                    final Runnable loadMultistationMasterRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // An empty URL is reported as onError on the main looper, and no
                            // request is made.
                            if (TextUtils.isEmpty(multistationsUrl)) {
                                LogFactory.get().e(StationLoaderHelper.class, "loadMultistationMaster: Url is empty.");
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        result.onError(new Exception("loadMultistationMaster: Url is empty."));
                                    }
                                });
                            } else {
                                mirabexHttpUtils.getMultistations(multistationsUrl, handlerWrapper, new DataCallback<MultistationMaster>() {
                                    @Override
                                    public void onTimeout(final SocketTimeoutException e) {
                                        LogFactory.get().e(StationLoaderHelper.class, "load multistations timeout url=" + multistationsUrl, e);
                                        handlerWrapper.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                result.onTimeout(e);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(final Exception e) {
                                        LogFactory.get().e(StationLoaderHelper.class, "load multistations error url=" + multistationsUrl, e);
                                        handlerWrapper.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                result.onError(e);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onReady(final MultistationMaster data) {
                                        // The last played station survives a refresh because it is
                                        // copied from the restored copy. With no restored copy it
                                        // starts as null.
                                        if (multistation != null) {
                                            data.setLastPlayedStationId(multistation.getLastPlayedStationId());
                                        } else {
                                            data.setLastPlayedStationId(null);
                                        }

                                        // Podcasts are removed from the freshly downloaded list on
                                        // first start only.
                                        if (isFirstStart) {
                                            data.removePodcasts();
                                        }

                                        // The time is stamped before the save, so the stored copy
                                        // carries it. The save finishes before onReady is posted.
                                        data.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                storageDAO.backupData(MultistationMaster.class, data);
                                                handlerWrapper.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        result.onReady(data);
                                                    }
                                                });
                                            }
                                        }).start();
                                    }
                                });
                            }
                        }
                    };
                    if (needCheckMd5) {
                        // With an empty URL the md5 check is skipped, and the full-load runnable
                        // then reports its own empty-URL error.
                        if (TextUtils.isEmpty(multistationsUrl)) {
                            LogFactory.get().e(StationLoaderHelper.class, "loadMultistationMaster: get md5, url is empty");
                            loadMultistationMasterRunnable.run();
                        } else {
                            mirabexHttpUtils.getMultistationsMD5(multistationsUrl, handlerWrapper, new DataCallback<MultistationMaster>() {
                                @Override
                                public void onTimeout(SocketTimeoutException e) {
                                    LogFactory.get().e(StationLoaderHelper.class, "loadMultistationMaster Md5: onTimeout, url = " +
                                            multistationsUrl, e);
                                    // A timeout or error in the md5 request falls back to a full
                                    // download instead of failing.
                                    loadMultistationMasterRunnable.run();
                                }

                                @Override
                                public void onReady(MultistationMaster data) {
                                    // Reuse requires both md5 values to be non-empty and equal,
                                    // ignoring case. The refreshed time is set only in memory;
                                    // this path does not save the master.
                                    if (data != null && multistation != null && !TextUtils.isEmpty(multistation.getListMd5()) &&
                                            !TextUtils.isEmpty(data.getListMd5()) && multistation.getListMd5().equalsIgnoreCase(data.getListMd5())) {
                                        multistation.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
                                        handlerWrapper.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                result.onReady(multistation);
                                            }
                                        });
                                    } else {
                                        loadMultistationMasterRunnable.run();
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                    LogFactory.get().e(StationLoaderHelper.class, "loadMultistationMaster Md5: onError, url = " +
                                            multistationsUrl, e);
                                    loadMultistationMasterRunnable.run();
                                }
                            });
                        }
                    } else {
                        loadMultistationMasterRunnable.run();
                    }
                } else {
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            result.onReady(multistation);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Instance version of the station list load. On first start it discards the in-memory master
     * and downloads the list for afterStationsFirstLoaded. Otherwise it restores the saved master
     * on a thread and runs loadMultistationMaster with an md5 check. It then resumes the last
     * played station through useSelectedMultiStation, or hands the list to
     * afterStationsFirstLoaded when that is not possible.
     */
    public void loadMultiStations() {
        final StationProfile localStationProfiProfile = stationProfile;
        boolean firstStart = isFirstStart(context);
        if (firstStart) {
            multistationMaster = null;
            loadMultistationMaster(false, afterStationsFirstLoaded, localStationProfiProfile);
        } else {
            // Captured before the restore below overwrites the field, so it holds the master that
            // was in memory when this method was called.
            final MultistationMaster localMultistation = multistationMaster;
            final StorageDAO localStorageDAO = storageDAO;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final MultistationMaster multistation = localStorageDAO.restoreData(MultistationMaster.class);
                    // The restored master is put into the field before loadMultistationMaster is
                    // posted, so that method compares md5 values against this restored copy.
                    multistationMaster = multistation;
                    boolean needLoad = true;
                    boolean needCheckMd5 = false;
                    if (multistation != null) {
                        // Any restored master, including one with time 0, gets the md5 check.
                        if (multistation.getLastUpdateTime() >= 0) {
                            needLoad = true;
                            needCheckMd5 = true;
                        }
                    }
                    if (needLoad) {
                        final boolean localNeedCheckMd5 = needCheckMd5;
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                loadMultistationMaster(localNeedCheckMd5, new LoadCompleteListener() {
                                    @Override
                                    public void onComplete(final Object data) {
                                        if (data == null) {
                                            showError("Loaded multistation data is null");
                                        } else {
                                            final MultistationMaster newMultistation = (MultistationMaster) data;
                                            // The last played id from the master held at call time
                                            // wins over the one inside newMultistation. When that
                                            // master was null, the id from loadMultistationMaster
                                            // stays.
                                            if (localMultistation != null) {
                                                newMultistation.setLastPlayedStationId(localMultistation.getLastPlayedStationId());
                                            }
                                            // With no last played id, or one that no longer
                                            // matches a station in the list, the list goes to
                                            // afterStationsFirstLoaded for a choice.
                                            if (TextUtils.isEmpty(newMultistation.getLastPlayedStationId()) ||
                                                    newMultistation.getStationByStationId(newMultistation.getLastPlayedStationId()) == null) {
                                                handlerPost(newMultistation, afterStationsFirstLoaded);
                                            } else {
                                                // Stamps and saves the master off the main looper,
                                                // then looks the station up again and resumes it
                                                // through useSelectedMultiStation.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        multistationMaster = newMultistation;
                                                        newMultistation.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
                                                        localStorageDAO.backupData(MultistationMaster.class, newMultistation);
                                                        final MultistationItem item = newMultistation.getStationByStationId(newMultistation.getLastPlayedStationId());
                                                        if (item == null) {
                                                            handlerPost(newMultistation, afterStationsFirstLoaded);
                                                        } else {
                                                            handlerWrapper.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    useSelectedMultiStation(item);
                                                                }
                                                            });
                                                        }
                                                    }
                                                }).start();
                                            }
                                        }
                                    }
                                }, localStationProfiProfile);
                            }
                        });
                    } else {
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                useSelectedMultiStation(multistation.getStationByStationId(multistation.getLastPlayedStationId()));
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Fetches the station list from the profile's list URL. With preloadStationsMd5 set it first
     * asks for the list md5 and reuses the in-memory master on a case-insensitive match. Unlike
     * restoreOrLoadMultistations, an md5 timeout or error here shows an error instead of
     * downloading. A downloaded list is stamped, stored in the field, saved, and then its icons
     * are preloaded before loadComplete gets it. An empty list URL shows an error and loadComplete
     * is never called.
     */
    public void loadMultistationMaster(final boolean preloadStationsMd5, final LoadCompleteListener loadComplete,
                                        final StationProfile stationProfile) {
        final StationProfile profile = stationProfile;
        final MultistationMaster localMultistation = multistationMaster;
        final StorageDAO localStorageDAO = storageDAO;
        final MirabexHttpUtils localUtils = mirabexHttpUtils;

        // Full download path, posted to the main looper when the md5 check is off or does not
        // match.
        final Runnable postTest = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(profile.getStationListUrl())) {
                    showError("loadMultistationMaster: getStationListUrl() is null. StationProfile: " + profile);
                } else {
                    localUtils.getMultistations(profile.getStationListUrl(), handlerWrapper, new DataCallback<MultistationMaster>() {
                        @Override
                        public void onTimeout(SocketTimeoutException e) {
                            LogFactory.get().e(StationLoaderHelper.class, "load multistations timeout", e);
                            handlerPost(null, loadComplete);
                        }

                        @Override
                        public void onError(Exception e) {
                            LogFactory.get().e(StationLoaderHelper.class, "load multistations error", e);
                            handlerPost(null, loadComplete);
                        }

                        @Override
                        public void onReady(MultistationMaster data) {
                            // Carries the last played id over from the master that was in the
                            // field when this method was called.
                            if (localMultistation != null) {
                                data.setLastPlayedStationId(localMultistation.getLastPlayedStationId());
                            } else {
                                data.setLastPlayedStationId(null);
                            }

                            data.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
                            // The field is set before the background save, because
                            // preloadMultistationIcons reads the master from this field.
                            multistationMaster = data;
                            final MultistationMaster savedMaster = data;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    localStorageDAO.backupData(MultistationMaster.class, savedMaster);
                                    // Runs from the background thread and posts itself to the main
                                    // looper, so the icon loop starts only after the save has
                                    // finished.
                                    preloadMultistationIcons(loadComplete);
                                }
                            }).start();
                        }
                    });
                }
            }
        };

        if (preloadStationsMd5) {

            if (TextUtils.isEmpty(profile.getStationListUrl())) {
                showError("loadMultistationMaster: get md5, getStationListUrl() is null. StationProfile: " + profile);
            } else {
                localUtils.getMultistationsMD5(profile.getStationListUrl(), handlerWrapper, new DataCallback<MultistationMaster>() {
                    @Override
                    public void onTimeout(SocketTimeoutException e) {
                        showError("loadMultistationMaster: onTimeout", e);
                    }

                    @Override
                    public void onReady(MultistationMaster data) {
                        if (data == null) {
                            showError("loadMultistationMaster: get md5, MultistationMaster is null. StationProfile: " + profile);
                        } else {
                            // An in-memory master whose md5 equals the server's is reused with a
                            // refreshed time, without being saved or preloading icons.
                            if (localMultistation != null && localMultistation.getListMd5() != null &&
                                    localMultistation.getListMd5().equalsIgnoreCase(data.getListMd5())) {
                                localMultistation.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
                                handlerPost(localMultistation, loadComplete);
                            } else {
                                handlerWrapper.post(postTest);
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        showError("loadMultistationMaster: onError", e);
                    }
                });
            }
        } else {
            handlerWrapper.post(postTest);
        }
    }

    /**
     * Loads each station icon synchronously into the image cache on the executor, using the
     * URL-encoded icon URL as the cache name. Stations with an empty icon URL or md5 are skipped
     * with a warning. If the handler closes midway, the loop stops and loadComplete is never
     * called; otherwise it gets the master after the last icon.
     */
    public void preloadMultistationIcons(final LoadCompleteListener loadComplete) {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                // The master is captured on the main looper, so the executor loop walks a stable
                // reference even if the field changes later.
                final MultistationMaster localMultistation = multistationMaster;
                final ImageLoader localImageLoader = imageLoader;
                getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean wasBreak = false;
                        for (MultistationItem multistation : localMultistation.getStations()) {
                            if (handlerWrapper.getIsClosed()) {
                                wasBreak = true;
                                break;
                            }
                            if (StringUtils.isEmpty(multistation.getIcon()) || StringUtils.isEmpty(multistation.getIconMd5())) {
                                LogFactory.get().w(StationLoaderHelper.class, "preloadMultistationIcons: empty url or md5 station: " + multistation);
                            } else {
                                // Encoding turns the icon URL into a name without path separators.
                                // The single-argument encode uses the platform default charset.
                                String name = URLEncoder.encode(multistation.getIcon());
                                localImageLoader.loadImage(multistation.getIcon(), name, multistation.getIconMd5(), true);
                            }
                        }

                        if (!wasBreak) {
                            handlerPost(localMultistation, loadComplete);
                        }
                    }
                });
            }
        });
    }

    /**
     * Switches to a station from the multistation list. It records the station id as last played
     * and saves the master on a thread. It then loads that station's profile, with images, under a
     * per-station key and the station's NxtSrnUrl. On success it copies the full-menu flag from
     * the master profile, replaces the stationProfile field and applies the new profile.
     */
    public void useSelectedMultiStation(final MultistationItem station) {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                final MultistationMaster localMultistation = multistationMaster;
                final StorageDAO localStorageDAO = storageDAO;
                // The master profile is captured before the load, because loadStationProfile
                // overwrites the stationProfile field with the station's own profile.
                final StationProfile localMasterStationProfile = stationProfile;
                localMultistation.setLastPlayedStationId(station.getStationId());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        localStorageDAO.backupData(MultistationMaster.class, localMultistation);
                        LoadCompleteListener loadComplete = new LoadCompleteListener() {
                            @Override
                            public void onComplete(Object data) {
                                if (data == null) {
                                    showError("Use selected multistation: Station proile is null");
                                } else {
                                    ((StationProfile) data).setFullMultistationMenu(localMasterStationProfile.isFullMultistationMenu());
                                    stationProfile = (StationProfile) data;
                                    useSelectedStationProfile((StationProfile) data);
                                }
                            }
                        };
                        // An empty NxtSrnUrl shows an error, and no profile is loaded.
                        if (TextUtils.isEmpty(station.getNxtSrnUrl())) {
                            showError("useSelectedMultiStation: NxtSrnUrl is null");
                        } else {
                            // For a station id of "42" the key is "StationProfile_id42". It
                            // matches REG_EXP_STATION_PROFILE, so clearStatinProfilesCache removes
                            // it.
                            String key = "StationProfile_id" + station.getStationId();
                            setLastStationProfileKey(context, key);
                            setLastStationProfileUrl(context, station.getNxtSrnUrl());
                            loadStationProfile(key, station.getNxtSrnUrl(), true, stationProfileImageLoaded, loadComplete);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Applies a loaded profile. It passes the profile through testingHelper with tag 1102, then on
     * the main looper writes the audio format, logo, call signs, group name, stream source,
     * preroll and alarm URLs, and the interstitial and ad-sync settings. It then saves the profile
     * on a thread, notifies onStationProfileSelected and branches on isMultistation.
     */
    public void useSelectedStationProfile(final StationProfile profile) {
        if(profile == null) {
            LogFactory.get().i(StationLoaderHelper.class, "useSelectedStationProfile: profile == null");
        } else if(profile.getStreamUrls() == null) {
            LogFactory.get().i(StationLoaderHelper.class, "useSelectedStationProfile: profile.getStreamUrls() == null");
        } else {
            LogFactory.get().i(StationLoaderHelper.class, "useSelectedStationProfile: profile.getStreamUrls().size() = " + profile.getStreamUrls().size());
        }
        final StationProfile localProfile = (StationProfile) testingHelper.prepareTestData(1102, profile, context);
        LogFactory.get().i(StationLoaderHelper.class, "Parse stationProfile finished");

        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putInt("SampleRateFromService", localProfile.getSampleRate());
                edit.putInt("ChannelsCountFromService", localProfile.getChannelCount());
                // The logo and, below, the alarm intro are read from the stationProfile field, not
                // from the argument. The callers shown here assign the field to the same profile
                // before calling, so both give the same values.
                edit.putString(SHARED_MASTER_STATION_ICON_URL, stationProfile.getLogoUrl());
                edit.putString(SHARED_MASTER_STATION_ICON_MD5, stationProfile.getLogoMd5());
                edit.commit();
                interstitialController.prefs().adInterstitialShowDelay().set(localProfile.getAdInerstitialDelay());
                interstitialController.prefs().skipInterstitialAfterVideo().set(localProfile.getAdInerstitialSkip());
                interstitialController.prefs().skipInterstitialAfterBackground().set(localProfile.getAdInerstitialBackgroundSkip());
                interstitialController.prefs().enabledAdAudioVideo().set(localProfile.isPrerollVideoPrerollAudioEnabled());
                adSyncController.prefs().adSyncUrl().set(localProfile.getAdSyncUrl());
                adSyncController.prefs().adSyncPool().set(localProfile.getAdSyncPoll());
                adSyncController.prefs().adSyncEnabled().set(localProfile.getAdSync());
                interstitialController.prefs().adVideoRestartDelay().set(localProfile.getAdPrerollVideoRestartInBackground());

                trafficHelper.setTrafficUrl(localProfile.getTrafficUrl());
                dataManager.setStationProfile(localProfile);
                // setCallSign also updates the HTTP user agent through MirabexHttpUtils.
                setCallSign(context, localProfile.getCallSign());
                setMultistationCallSign(context, localProfile.getMultistationCallSign());
                setStationGroupName(context, localProfile.getGroupName());
                setStationStreamUrlSrc(context, localProfile.getStreamUrlSrc());

                setPrerollAudioUrl(context, localProfile.getPrerollAudioUrl());
                setAlarmIntroUrl(context, stationProfile.getAlarmIntro());


                final StorageDAO localStorageDAO = storageDAO;

                // The analytics session is reset for each applied profile, so events after a
                // station switch belong to a new session.
                analyticsHelper.resetSession(context);

                // Saving runs off the main looper. The profile is stored as the single
                // StationProfile record, separate from the keyed file copy kept by
                // loadStationProfile. Only after that are onStationProfileSelected and the branch
                // posted.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        preloadNotAvalableImage();
                        if(localProfile == null) {
                            LogFactory.get().i(StationLoaderHelper.class, "useSelectedStationProfile: localProfile == null");
                        } else if(localProfile.getStreamUrls() == null) {
                            LogFactory.get().i(StationLoaderHelper.class, "useSelectedStationProfile: localProfile.getStreamUrls() == null");
                        } else {
                            LogFactory.get().i(StationLoaderHelper.class, "useSelectedStationProfile: localProfile.getStreamUrls().size() = " + localProfile.getStreamUrls().size());
                        }
                        localStorageDAO.backupData(StationProfile.class, localProfile);
                        interstitialController.prefs().saveAdVideoData(new AdInterstitialData(localProfile));
                        if (onStationProfileSelected != null) {
                            onStationProfileSelected.setParam(localProfile);
                            handlerWrapper.post(onStationProfileSelected);
                        }
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                // When multistation mode is off, continueStartMultistation runs,
                                // which is the runnable passed to setContinueStartMaster. When it
                                // is on, the remaining data loads start.
                                if(!isMultistation()){
                                    continueStartMultistation.run();
                                } else {
                                    continueLoadSelectedStationProfile(localProfile);
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Only a TunekastImageDecoder knows how to preload the not-available image. Any other decoder
     * skips this step.
     */
    private void preloadNotAvalableImage() {
        if (imageDecoder instanceof TunekastImageDecoder) {
            ((TunekastImageDecoder) imageDecoder).preloadNotAvalableImage(context);
        }
    }

    /**
     * Starts the final parallel loads and opens the main activity when all of them report. It
     * reads URLs from the stationProfile field, not from the argument. For station type 3 the
     * counter starts at 4 (slider, navigation, current master, page master), and otherwise at 3.
     * An empty required URL shows one error, starts no loads, and the main activity never opens.
     */
    public void continueLoadSelectedStationProfile(StationProfile profile) {
        loadObjectsCounter = 3;
        if(stationProfile.getStationType() == 3){
            loadObjectsCounter++;
        }
        final LoadCompleteListener onLoadComplete = new LoadCompleteListener() {
            @Override
            public void onComplete(Object data) {
                // Each load step calls this once on success. Failed steps only show an error and
                // never decrement, so the counter does not reach zero after a failure.
                loadObjectsCounter--;
                LogFactory.get().i(StationLoaderHelper.class, "Now loaded:" + data);
                if (loadObjectsCounter <= 0) {
                    System.gc();
                    // The main activity is opened only when a callback is set and dispose has not
                    // closed the handler.
                    if(openMainActivity != null && !handlerWrapper.getIsClosed()) {
                        LogFactory.get().i(StationLoaderHelper.class, "Load complete Open main actiity!");
                        handlerPost(openMainActivity);
                    }else {
                        LogFactory.get().i(StationLoaderHelper.class, "Nothing to do. Application closed!");
                    }
                }
            }
        };


        boolean needLoadNavigation = true;
        if(TextUtils.isEmpty(stationProfile.getNavigationControlUrl())) {
            needLoadNavigation = false;
        }

        boolean needLoadCurrentMaster = true;
        if(TextUtils.isEmpty(stationProfile.getCurrentUrl())) {
            needLoadCurrentMaster = false;
        }

        boolean needLoadTiker = true;
        // The RSS URL is only checked, not loaded here, yet an empty one blocks all loads.
        if(TextUtils.isEmpty(stationProfile.getRssUrl())) {
            needLoadTiker = false;
        }

        boolean needLoadPageMaster = true;
        if(TextUtils.isEmpty(stationProfile.getPageMasterUrl())) {
            needLoadPageMaster = false;
        }


        boolean needLoadSlider = false;
        if (stationProfile.getStationType() == 3) {
            needLoadSlider = true;
        }

        boolean haveSlider = true;
        if(TextUtils.isEmpty(stationProfile.getSliderUrl())) {
            haveSlider = false;
        }

        // The message lists empty navigation, current, ticker and slider URLs. An empty page
        // master URL also stops loading but adds no text to the message.
        if (!needLoadNavigation || !needLoadCurrentMaster || !needLoadTiker || !needLoadPageMaster || (needLoadSlider && !haveSlider)) {


            String massage = "";
            if (!needLoadNavigation) {
                massage += " Navigation url is null.";
            }

            if (!needLoadCurrentMaster) {
                massage += " Current master url is null.";
            }

            if (!needLoadTiker) {
                massage += " Tiker url is null.";
            }
            if (needLoadSlider && !haveSlider) {
                massage += " Slider url is empty.";
            }

            massage += " stationProfile:" + stationProfile;

            showError(massage);

        } else {
            if (needLoadSlider) {
                loadSlider(onLoadComplete);
            }
            loadNavigationControll(onLoadComplete);

            loadCurrentMaster(onLoadComplete);

            loadPageMaster(onLoadComplete);
        }


    }

    /**
     * Loads and saves the slider, then counts it as done with the label "SliderMaster".
     * onSliderMasterLoaded is posted with the profile and the slider on every outcome, with null
     * for the slider after a null result, an error or a timeout. It must therefore be set whenever
     * a type 3 station is loaded.
     */
    public void loadSlider(final LoadCompleteListener sliderLoaded) {
        final StorageDAO localStorageDAO = storageDAO;
        mirabexHttpUtils.getSliderMaster(stationProfile.getSliderUrl(), handlerWrapper, new DataCallback<SliderMaster>() {

            @Override
            public void onReady(SliderMaster data) {
                LogFactory.get().i(StationLoaderHelper.class, "Parse Slider finished");
                // The parsed slider goes through testingHelper with tag 5600, and a null return
                // counts as a failure.
                SliderMaster sliderData = (SliderMaster) testingHelper.prepareTestData(5600, data, context);
                if (sliderData != null) {
                    localStorageDAO.backupData(SliderMaster.class, sliderData);
                    handlerPost("SliderMaster", sliderLoaded);
                } else {
                    showError("Slider is null");
                }
                onSliderMasterLoaded.setParam(new Object[]{stationProfile, sliderData});
                handlerWrapper.post(onSliderMasterLoaded);
            }

            @Override
            public void onError(Exception e) {
                showError("Load Slider Control: error ", e);
                onSliderMasterLoaded.setParam(new Object[]{stationProfile, null});
                handlerWrapper.post(onSliderMasterLoaded);
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                showError("Load Slider Control: timeout " + e.getMessage(), e);
                onSliderMasterLoaded.setParam(new Object[]{stationProfile, null});
                handlerWrapper.post(onSliderMasterLoaded);
            }
        });
    }

    /**
     * Loads and saves the navigation menu, sets the image countdown, then hands over to
     * testingHelper with tag 5610 and the autoPodcastsLoaded runnable. A non-null return continues
     * to the menu images at once. After a null return this method does not continue, and the
     * runnable stays with testingHelper together with handlerWrapper.
     */
    public void loadNavigationControll(final LoadCompleteListener navigationLoaded) {

        final StorageDAO localStorageDAO = storageDAO;

        mirabexHttpUtils.getNavigationControlUrl(stationProfile.getNavigationControlUrl(), handlerWrapper, new DataCallback<NavigationControl>() {
            @Override
            public void onReady(final NavigationControl data) {
                LogFactory.get().i(StationLoaderHelper.class, "Parce NavigationControl finished");

                NavigationControl navigationData = (NavigationControl) testingHelper.prepareTestData(5600, data, context);

                if (navigationData != null) {

                    localStorageDAO.backupData(NavigationControl.class, navigationData);

                    navigationControllCounter = 0;
                    // One image per non-ad menu item, the enabled image only, so a menu with 5
                    // items, one of them "ad", gives a count of 4.
                    navigationControllCounter += navigationData.getSizeWithoutAd() * 1; // plus enabled image
                    LogFactory.get().i(StationLoaderHelper.class, "NavigationControl counting = " + navigationControllCounter);
                    // An empty menu is only logged. The count is then 0, and the image step
                    // finishes at once.
                    if(navigationData.getSize()==0) {
                        LogFactory.get().e(StationLoaderHelper.class, "Menu elements not found!");
                    }

                    final NavigationControl localNavigationData = navigationData;

                    final Runnable autoPodcastsLoaded = new Runnable() {
                        @Override
                        public void run() {
                            downloadMenuImagesAndSliderMaster(localNavigationData, navigationLoaded);
                        }
                    };
                    Object result = testingHelper.prepareTestData(5610, localNavigationData, context, stationProfile, handlerWrapper, autoPodcastsLoaded);
                    if(result!=null) {
                        autoPodcastsLoaded.run();
                    }
                } else {
                    showError("loadNavigationControll: NavigationControl is null");
                }
            }

            @Override
            public void onError(Exception e) {
                showError("Load Navigation Control: error ", e);
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                showError("Load Navigation Control: timeout " + e.getMessage(), e);
            }
        });
    }

    /**
     * Fetches each non-ad menu item's enabled image on the executor. Every item posts exactly one
     * imageLoaded callback, with null when its URL or md5 is empty, so the countdown can reach
     * zero. The callback that brings it to zero makes finishLoad post "Navigation" to
     * navigationLoaded. If the handler closes mid-loop, the remaining callbacks never come and the
     * step never completes.
     */
    private void downloadMenuImagesAndSliderMaster(final NavigationControl data, final LoadCompleteListener navigationLoaded) {
        final LoadImageComplete imageLoaded = new LoadImageComplete() {

            @Override
            public void onComplete(Object image, String fileName) {
                if (image != null) {
                    LogFactory.get().i(StationLoaderHelper.class, "Load `" + fileName + "` image finished = " + navigationControllCounter);
                } else {
                    LogFactory.get().w(StationLoaderHelper.class, "Load `" + fileName + "` image fail = " + navigationControllCounter);
                }
                navigationControllCounter--;
                finishLoad(navigationControllCounter, navigationLoaded, "Navigation");
            }
        };

        // With nothing to fetch, the step completes at once without touching the executor.
        if (navigationControllCounter <= 0) {
            finishLoad(navigationControllCounter, navigationLoaded, "Navigation");
            return;
        }

        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                final Context localContext = context;

                final ArrayList<MenuItem> arrayWithMenuItems = data.getMenuItems();
                final ImageLoader localImageLoader = imageLoader;
                final ImageDecoder localImageDecoder = imageDecoder;
                getExecutor().execute(new Runnable() {

                    @Override
                    public void run() {
                        for (int i = 0; i < data.getSize(); i++) {
                            if (handlerWrapper.getIsClosed()) {
                                break;
                            }
                            MenuItem menuItem = arrayWithMenuItems.get(i);
                            // Items named "ad" are skipped, matching the getSizeWithoutAd count
                            // used to set the countdown.
                            if (!menuItem.getName().equals("ad")) {
                                String nameEnable = menuItem.getName() + "_enabled";
                                boolean fail = false;

                                if (StringUtils.isEmpty(menuItem.getEnableUrl()) || StringUtils.isEmpty(menuItem.getEnableMd5())) {
                                    fail = true;
                                }

                                if (fail) {
                                    LogFactory.get().w(StationLoaderHelper.class, "fail to load Enabled menu image, url is empty!");
                                    handlerPost(null, nameEnable, imageLoaded);
                                } else {
                                    // The image is loaded synchronously on the executor thread,
                                    // and a SimpleTrimDrawable is prepared from the same URL, name
                                    // and md5 before the result is posted.
                                    ImageLoader.ImageLoaderResult enabledImage = localImageLoader.loadImage(menuItem.getEnableUrl(), nameEnable, menuItem.getEnableMd5(), true);
                                    SimpleTrimDrawable.loadSimpleTrimDrawable(localContext, menuItem.getEnableUrl(), nameEnable, menuItem.getEnableMd5(), localImageLoader, localImageDecoder);

                                    handlerPost(enabledImage, nameEnable, imageLoaded);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads and saves the current master and keeps it in the field. It builds AdInterstitialData
     * from the master's interstitial image values, marks it complete, stores the poll setting and
     * data in the interstitial preferences, then reports "CurrentMaster". A null result, error or
     * timeout shows an error without decrementing the counter.
     */
    private void loadCurrentMaster(final LoadCompleteListener loadComplete) {
        final StorageDAO localStorageDAO = storageDAO;
        mirabexHttpUtils.getCurrentMaster(stationProfile.getCurrentUrl(), handlerWrapper, new DataCallback<CurrentMaster>() {
            @Override
            public void onReady(CurrentMaster data) {
                if (data != null) {
                    LogFactory.get().i(StationLoaderHelper.class, "Current master parse finished");
                    currentMaster = data;
                    localStorageDAO.backupData(CurrentMaster.class, data);

                    AdInterstitialData adData = new AdInterstitialData();
                    adData.setLoadComplete(true);
                    adData.setParameters(data.getAdInterstitialImageParameters());
                    adData.setPartnerId(data.getAdInterstitialImagePartnerId());
                    adData.setSiteId(data.getAdInterstitialImageSiteId());
                    interstitialController.prefs().adInterstitialPool().set(data.getAdInterstitialPoll());
                    interstitialController.prefs().saveAdInterstitialData(adData);

                    handlerPost("CurrentMaster", loadComplete);
                } else {
                    showError("loadCurrentMaster: current master is null");
                }
            }

            @Override
            public void onError(Exception e) {
                showError("loadCurrentMaster: onError", e);
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                showError("loadCurrentMaster: onTimeout", e);
            }
        });
    }

    /**
     * Loads and saves the page master and keeps it in the field. It stores the banner ad request
     * properties as JSON under SHARED_PAGE_MASTER_AD_PROPERTIES and the video ad data in the
     * interstitial preferences, then reports "PageMaster". Its error texts name loadCurrentMaster,
     * so the log alone does not tell the two failures apart.
     */
    private void loadPageMaster(final LoadCompleteListener loadComplete) {
        final StorageDAO localStorageDAO = storageDAO;
        mirabexHttpUtils.getPageMaster(stationProfile.getPageMasterUrl(), handlerWrapper, new DataCallback<PageMaster>() {
            @Override
            public void onReady(PageMaster data) {
                if (data != null) {
                    LogFactory.get().i(StationLoaderHelper.class, "Page master parse finished");
                    pageMaster = data;
                    localStorageDAO.backupData(PageMaster.class, data);

                    AdRequestProperties pageMasterAdProperties = new AdRequestProperties();
                    // Width and height arrive as strings and are parsed by AdRequestProperties.
                    pageMasterAdProperties.setWidthFromString(data.getAdWidth());
                    pageMasterAdProperties.setHeightFromString(data.getAdHeight());
                    pageMasterAdProperties.setPollTime(data.getAdPoll());
                    pageMasterAdProperties.setAdParameters(data.getAdParamaters());
                    pageMasterAdProperties.setSiteId(data.getAdSiteId());
                    pageMasterAdProperties.setPartnerId(data.getAdPartnerId());
                    pageMasterAdProperties.setTagName(SHARED_PAGE_MASTER_AD_PROPERTIES);
                    JSONSharedPreferencesStorage.save(pageMasterAdProperties, PreferenceManager.getDefaultSharedPreferences(context));

                    AdInterstitialData adVideoData = new AdInterstitialData();
                    adVideoData.setSiteId(data.getAdVideoSiteId());
                    adVideoData.setPartnerId(data.getAdVideoPartnerId());
                    adVideoData.setParameters(data.getAdVideoParameters());
                    adVideoData.setLoadComplete(true);
                    interstitialController.prefs().savePageMasterAdVideoData(adVideoData);
                    handlerPost("PageMaster", loadComplete);
                } else {
                    showError("loadCurrentMaster: current master is null");
                }
            }

            @Override
            public void onError(Exception e) {
                showError("loadCurrentMaster: onError", e);
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                showError("loadCurrentMaster: onTimeout", e);
            }
        });
    }

    /**
     * Posts the result to the listener only once the counter is zero or below, and does nothing
     * otherwise.
     */
    private void finishLoad(int counter, Object result, LoadCompleteListener loadComplete) {
        if (counter <= 0) {
            handlerPost(result, loadComplete);
        }
    }

    /**
     * Counterpart that posts the message string itself as the result. This is how the navigation
     * step reports the label "Navigation".
     */
    private void finishLoad(int counter, LoadCompleteListener loadComplete, String massage) {
        final LoadCompleteListener loadCompleteTemp = loadComplete;
        final String temp = massage;
        if (counter <= 0) {
            if (handlerWrapper != null && loadComplete != null) {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        loadCompleteTemp.onComplete(temp);
                    }
                });
            }
        }
    }

    /**
     * All three handlerPost overloads drop the call once handlerWrapper is null, and the two with
     * listeners also drop it when the listener is null. Otherwise the call is delivered later on
     * the main looper.
     */
    public void handlerPost(Runnable runnable) {
        if (handlerWrapper != null) {
            handlerWrapper.post(runnable);
        }
    }

    public void handlerPost(final Object temp, final LoadCompleteListener loadComplete) {
        if (handlerWrapper != null && loadComplete != null) {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    loadComplete.onComplete(temp);
                }
            });
        }
    }

    public void handlerPost(final Object tempImage, final String tempName, final LoadImageComplete loadComplete) {
        if (handlerWrapper != null && loadComplete != null) {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    loadComplete.onComplete(tempImage, tempName);
                }
            });
        }
    }

    /**
     * True only when the config property "multistation" is exactly "1". config must be set before
     * the first call, and the answer is cached from then on.
     */
    public boolean isMultistation() {
        if(cachedIsMultistation==null) {
            cachedIsMultistation = new Boolean("1".equals(config.getProperty("multistation")));
        }
        return cachedIsMultistation.booleanValue();
    }

    /**
     * Returns null when no key has been saved yet.
     */
    public static String getLastStationProfileKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_LAST_STATION_PROFILE_KEY, null);
    }

    public static void setLastStationProfileKey(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_LAST_STATION_PROFILE_KEY, key).commit();
    }

    /**
     * Falls back to MASTER_STATION_KEY, not to an empty string, when no URL has been saved.
     */
    public static String getLastStationProfileUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_LAST_STATION_PROFILE_URL, MASTER_STATION_KEY);
    }

    public static void setLastStationProfileUrl(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_LAST_STATION_PROFILE_URL, key).commit();
    }

    public static String getAlarmIntroUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_ALARM_INTRO_URL, "");
    }

    public static void setAlarmIntroUrl(Context context, String url) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_ALARM_INTRO_URL, url).commit();
    }

    public static String getPrerollAudioUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_PREROLL_AUDIO_URL, "");
    }

    public static void setPrerollAudioUrl(Context context, String url) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_PREROLL_AUDIO_URL, url).commit();
    }

    public static long getCloseAlarmDelay(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(SHARED_CLODE_ALARM_DELAY, DEFAULT_CLODE_ALARM_DELAY);
    }

    public static void setCloseAlarmDelay(Context context, long delay) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(SHARED_CLODE_ALARM_DELAY, delay).commit();
    }

    public static String getCallSign(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_STATION_CALLSIGN, "");
    }

    /**
     * Besides storing the call sign, this pushes it into the HTTP user agent, so later requests
     * carry the new call sign.
     */
    public static void setCallSign(Context context, String callsign) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_STATION_CALLSIGN, callsign).commit();
        MirabexHttpUtils.updateUserAgent(context, callsign);
    }

    public static String getMultistationCallSign(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_MULTISTATION_CALLSIGN, "");
    }

    public static void setMultistationCallSign(Context context, String callsign) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_MULTISTATION_CALLSIGN, callsign).commit();
    }

    public static String getStationGroupName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_STATION_GROUP_NAME, "");
    }

    public static void setStationGroupName(Context context, String groupName) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_STATION_GROUP_NAME, groupName).commit();
    }

    public static String getStationStreamUrlSrc(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_STATION_STREAM_URL_SRC, "");
    }

    public static void setStationStreamUrlSrc(Context context, String groupName) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_STATION_STREAM_URL_SRC, groupName).commit();
    }

    /**
     * True when the flag is stored as true or has never been stored.
     */
    public static boolean isFirstStart(Context context) {
        boolean hasValueAndItIsFirstStart = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHARED_IS_FITST_START, true);
        return hasValueAndItIsFirstStart;
    }

    /**
     * With the clear flag set, the value is removed, so isFirstStart reports true again. Otherwise
     * an absent value is stored as true and a stored true is turned into false. On a fresh
     * install, the first call stores true and the second stores false; a stored false never
     * changes.
     */
    public static void manageFirstStartValue(Context context, boolean clearFirstStartValue) {
        if (clearFirstStartValue) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(SHARED_IS_FITST_START).commit();
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(SHARED_IS_FITST_START)) {
                if (prefs.getBoolean(SHARED_IS_FITST_START, false)) {
                    prefs.edit().putBoolean(SHARED_IS_FITST_START, false).commit();
                }
            } else {
                prefs.edit().putBoolean(SHARED_IS_FITST_START, true).commit();
            }
        }
    }

    public StationProfile getStationProfile() {
        return stationProfile;
    }

    public void setStationProfile(StationProfile stationProfile) {
        this.stationProfile = stationProfile;
    }

    public MirabexHttpUtils getMirabexHttpUtils() {
        return mirabexHttpUtils;
    }

    public void setMirabexHttpUtils(MirabexHttpUtils mirabexHttpUtils) {
        this.mirabexHttpUtils = mirabexHttpUtils;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setInterstitialController(InterstitialController interstitialController) {
        this.interstitialController = interstitialController;
    }

    public void setAdSyncController(AdSyncController adSyncController){
        this.adSyncController = adSyncController;
    }

    public void setAdIdProviderHelper (AdIdProviderHelper adIdProviderHelper) {
        this.adIdProviderHelper = adIdProviderHelper;
    }

    public ImageDecoder getImageDecoder() {
        return imageDecoder;
    }

    public void setImageDecoder(ImageDecoder imageDecoder) {
        this.imageDecoder = imageDecoder;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public StorageDAO getStorageDAO() {
        return storageDAO;
    }

    public void setStorageDAO(StorageDAO storageDAO) {
        this.storageDAO = storageDAO;
    }

    public void setDataManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public void setAnalyticsHelper(AnalyticsHelper analyticsHelper) {
        this.analyticsHelper = analyticsHelper;
    }

    public void setOnStationProfileSelected(RunnableWithParams<StationProfile> onStationProfileSelected) {
        this.onStationProfileSelected = onStationProfileSelected;
    }

    public void setOnSliderMasterLoaded(RunnableWithParams<Object[]> onSliderLoaded) {
        onSliderMasterLoaded = onSliderLoaded;
    }

    public void setTestingHelper(TestingHelper testingHelper) {
        this.testingHelper = testingHelper;
    }

    public LoadCompleteListener getAfterStationsFirstLoaded() {
        return afterStationsFirstLoaded;
    }

    public void setAfterStationsFirstLoaded(LoadCompleteListener afterStationsFirstLoaded) {
        this.afterStationsFirstLoaded = afterStationsFirstLoaded;
    }

    public Runnable getOpenMainActivity() {
        return openMainActivity;
    }

    public void setOpenMainActivity(Runnable openMainActivity) {
        this.openMainActivity = openMainActivity;
    }

    public Runnable getOnShowErrorMessage() {
        return onShowErrorMessage;
    }

    public void setOnShowErrorMessage(Runnable onShowErrorMessage) {
        this.onShowErrorMessage = onShowErrorMessage;
    }


    public Executor getExecutor() {
        return executor;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public LoadImageComplete getStationProfileImageLoaded() {
        return stationProfileImageLoaded;
    }

    public void setStationProfileImageLoaded(LoadImageComplete stationProfileImageLoaded) {
        this.stationProfileImageLoaded = stationProfileImageLoaded;
    }


    public MultistationMaster getMultistationMaster() {
        return multistationMaster;
    }

    public void setMultistationMaster(MultistationMaster multistationMaster) {
        this.multistationMaster = multistationMaster;
    }

    /**
     * Returns continueStartMultistation, the field that setContinueStartMaster writes.
     */
    public Runnable getContinueStartMaster() {
        return continueStartMultistation;
    }

    public void setContinueStartMaster(Runnable startMaster) {
        this.continueStartMultistation = startMaster;
    }

    /**
     * Returns continueStartMaster, the field that setContinueStartMultistation writes.
     */
    public Runnable getContinueStartMultistation() {
        return continueStartMaster;
    }

    public void setContinueStartMultistation(Runnable startMultiStation) {
        this.continueStartMaster = startMultiStation;
    }

    public CurrentMaster getCurrentMaster() {
        return currentMaster;
    }

    public PageMaster getPageMaster() {
        return pageMaster;
    }

    public void setCurrentMaster(CurrentMaster currentMaster) {
        this.currentMaster = currentMaster;
    }

    public void setOmnitureHelper(OmnitureHelper omnitureHelper) {
        this.omnitureHelper = omnitureHelper;
    }

    /**
     * Logs the message and runs onShowErrorMessage, which must be set before any load step can
     * fail.
     */
    private void showError(String massage) {
        LogFactory.get().e(StationLoaderHelper.class, massage);
        onShowErrorMessage.run();
    }

    private void showError(String massage, Exception ex) {
        LogFactory.get().e(StationLoaderHelper.class, massage, ex);
        onShowErrorMessage.run();
    }

    /**
     * Closes the handler, so loops that check getIsClosed stop early and the final
     * open-main-activity step is skipped. It then nulls the main references. Threads already
     * running keep their own captured copies, and the controllers, helpers and callbacks stay set.
     */
    public void dispose() {
        handlerWrapper.dispoce();
        stationProfile = null;

        mirabexHttpUtils = null;

        imageLoader = null;

        config = null;

        context = null;

        multistationMaster = null;

        storageDAO = null;

        omnitureHelper = null;

        executor = null;
    }

    public void setTrafficHelper(TrafficHelper trafficHelper) {
        this.trafficHelper = trafficHelper;
    }

    /**
     * Loads one button image synchronously and records where its file ended up on the shared Data
     * object. Used by loadWeatherAndTrafficMenuImages, where the task that brings the shared
     * counter to zero posts the completion runnable.
     */
    public static class LoadDataImageRunnable implements Runnable {

        private Runnable onComplete;
        private ButtonDrawableData.Data data;
        private ImageLoader imageLoader;
        private Context context;
        private AtomicInteger counter;
        private HandlerWrapper handlerWrapper;

        /**
         * For callers that call loadImage() directly. run() needs the counter and handler that
         * only the other constructor sets.
         */
        public LoadDataImageRunnable(ButtonDrawableData.Data data, ImageLoader imageLoader, Context context) {
            this.data = data;
            this.imageLoader = imageLoader;
            this.context = context;
        }

        public LoadDataImageRunnable(AtomicInteger counter, Runnable onComplete, ButtonDrawableData.Data data, ImageLoader imageLoader,
                                     Context context, HandlerWrapper handlerWrapper) {
            this.counter = counter;
            this.onComplete = onComplete;
            this.data = data;
            this.imageLoader = imageLoader;
            this.context = context;
            this.handlerWrapper = handlerWrapper;
        }

        /**
         * Stores the loader's cached file path when there is one. Otherwise it writes the raw
         * bytes to the files directory as the Data name plus ".png", so "WeatherButtonEnabled"
         * becomes WeatherButtonEnabled.png. A failed load or write sets the path to null, which
         * the completion step reads as "no file".
         */
        public void loadImage() {
            ImageLoader.ImageLoaderResult result = imageLoader.loadImage(data.getUrl(), data.getName(), data.getMd5(), true);
            if (result != null) {
                if (result.hasCachedFile() && result.getCachedFile() != null) {
                    String path = result.getCachedFile().getAbsolutePath();
                    data.setFilePath(path);
                } else {
                    try {
                        File outFile = new File(context.getFilesDir(), data.getName() + ".png");
                        if (outFile.exists()) {
                            outFile.delete();
                        }
                        FileOutputStream fs = new FileOutputStream(outFile);
                        try {
                            fs.write(result.getRawImage());
                        } finally {
                            fs.close();
                        }
                        data.setFilePath(outFile.getAbsolutePath());
                    } catch (Exception ex) {
                        data.setFilePath(null);
                        LogFactory.get().e(StationLoaderHelper.class, "fail to store " + data.getName() + ".png", ex);
                    }
                }
            } else {
                data.setFilePath(null);
            }
        }

        @Override
        public void run() {
            loadImage();
            // decrementAndGet is atomic, so exactly one task sees zero and posts onComplete, even
            // if several finish together.
            if (counter.decrementAndGet() == 0) {
                System.gc();
                handlerWrapper.post(onComplete);
            }
        }
    }
}
