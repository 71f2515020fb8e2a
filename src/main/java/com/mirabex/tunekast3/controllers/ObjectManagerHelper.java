/*
 * Creates or reuses the app's long-lived components and registers them with the injected
 * ObjectManager under integer ids (0 audio, 1 interstitial, 3 podcast downloader, 4 vertical UI, 5
 * episode history, 6 ad sync, 7 broadcast, 8 data, 9 location, 10 metadata, 11 OneAudience). Each
 * prepare method looks up its id, falls back to an instance from the application-level RoboGuice
 * injector, and calls register when forced or not yet initialized. The audio and vertical UI
 * controllers also get an initializer built from station or view data. The Builder gathers those
 * inputs and prepareAll runs the prepares in a fixed order with forceRegister false.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.data.MetadataStorage;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.OneAudienceHelper;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.verticalui.ChangeMultistationHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import roboguice.RoboGuice;

@Singleton
public class ObjectManagerHelper {
    @Inject
    private ObjectManager objectManager;

    /**
     * Exposes the injected ObjectManager; Builder.prepareAll uses it to check whether id 0 is
     * already initialized.
     */
    public ObjectManager manager() {
        return objectManager;
    }

    /**
     * Id 3. Same get, create, register pattern as the other no-initializer prepare methods.
     */
    public void preparePodcastDownloader(Context context, int initContext, boolean forceRegister) {
        ObjectManager.ManagedObject podcastDownloader = objectManager.get(3);
        if (podcastDownloader == null) {
            // The injector comes from the application context, so every activity context passed in
            // resolves through the same application-level injector.
            podcastDownloader = RoboGuice.getInjector(context.getApplicationContext()).getInstance(PodcastDownloader.class);
        }
        // An existing, initialized object is left alone unless forceRegister is true; registration
        // passes a null initializer.
        if (forceRegister || !podcastDownloader.isInitialized()) {
            objectManager.register(context, podcastDownloader, initContext, null);
        }
    }

    private void log(String message) {
        LogFactory.get().i(ObjectManagerHelper.class, message);
    }

    /**
     * Id 0. Registers the audio controller with a live or podcast initializer built from the
     * station profile, restoring profile and slider from storageDAO when the caller passes null.
     */
    public void prepareAudioServiceController(Context context, int initContext, boolean forceRegister, StorageDAO storageDAO, StationProfile stationProfile, SliderMaster masterSlider) {
        ObjectManager.ManagedObject audioController = objectManager.get(0);

        if (audioController == null) {
            audioController = RoboGuice.getInjector(context.getApplicationContext()).getInstance(AudioServiceController.class);
            // Unlike the other prepare methods, a newly obtained controller is always registered,
            // whatever it reports from isInitialized.
            forceRegister = true;
        }

        boolean needToRegister = forceRegister || !audioController.isInitialized();

        // Registration is skipped on SplashActivity unless initContext is 4. For example,
        // SplashActivity with initContext 1 gives false, so nothing happens, while any other
        // context gives true whatever initContext is.
        boolean itIsNotFirstStartOnSplash = !(context instanceof SplashActivity) || initContext == 4;

        if (needToRegister && itIsNotFirstStartOnSplash) {
            // Falls back to the last saved profile, keyed by
            // StationLoaderHelper.getLastStationProfileKey; storageDAO must be non-null on this
            // path.
            if (stationProfile == null) {
                log("prepareAudioServiceController: stationProfile == null, restoring");
                stationProfile = (StationProfile) storageDAO.restoreDataFromFilesWithParam(StationProfile.class,
                        StationLoaderHelper.getLastStationProfileKey(context), Boolean.FALSE);
            }

            // The logging block below only reports what is about to be used and does not change
            // the flow.
            if (stationProfile != null) {
                // station type 0 is live, 3 is podcast
                if (stationProfile.getStationType() == 0) {
                    if (stationProfile.getStreamUrls() == null) {
                        log("prepareAudioServiceController: stationType = live, streamUrls is null");
                    } else {
                        log("prepareAudioServiceController: stationType = live, streamUrls count: " + stationProfile.getStreamUrls().size());
                    }
                } else if (stationProfile.getStationType() == 3) {
                    if (TextUtils.isEmpty(stationProfile.getSliderUrl())) {
                        log("prepareAudioServiceController: stationType = podcast, slider master url is empty");
                    } else {
                        log("prepareAudioServiceController: stationType = podcast, slider url :" + stationProfile.getSliderUrl());
                    }
                }
                // Only types 0 and 3 lead to registration; a profile of any other type is neither
                // registered nor logged here.
                if (stationProfile.getStationType() == 0) {
                    // Live stations pass the stream URL list, which may be null, as already logged
                    // above.
                    AudioServiceController.ControllerInitializer initializer = new AudioServiceController.ControllerInitializer(stationProfile.getStationType(),
                            stationProfile.getStreamUrls(),
                            stationProfile.getPrerollAudioUrl(),
                            stationProfile.getBreakingNewsUrl(),
                            stationProfile.getStreamAlertUrl());
                    objectManager.register(context, audioController, initContext, initializer);
                } else if (stationProfile.getStationType() == 3) {
                    // Podcast stations pass a SliderMaster instead of stream URLs, taken from
                    // storage when the caller gave none.
                    if (masterSlider == null) {
                        masterSlider = storageDAO.restoreData(SliderMaster.class);
                    }
                    AudioServiceController.ControllerInitializer initializer = new AudioServiceController.ControllerInitializer(stationProfile.getStationType(),
                            masterSlider,
                            stationProfile.getPrerollAudioUrl(),
                            stationProfile.getBreakingNewsUrl(),
                            stationProfile.getStreamAlertUrl());
                    objectManager.register(context, audioController, initContext, initializer);
                }
            } else {
                // Reached when neither the argument nor storage yields a profile, so the
                // controller stays unregistered.
                log("prepareAudioServiceController: stationProfile == null #2");
            }
        }
    }

    /**
     * Id 1, registered with a null initializer.
     */
    public void prepareInterstitialController(Context context, int initContext, boolean forceRegister) {
        ObjectManager.ManagedObject interstitialController = objectManager.get(1);
        if (interstitialController == null) {
            interstitialController = RoboGuice.getInjector(context.getApplicationContext()).getInstance(InterstitialController.class);
        }
        if (forceRegister || !interstitialController.isInitialized()) {
            objectManager.register(context, interstitialController, initContext, null);
        }
    }

    /**
     * Id 5, registered with a null initializer.
     */
    public void prepareEpisodeHistoryController(Context context, int initContext, boolean forceRegister) {
        ObjectManager.ManagedObject episodeHistoryController = objectManager.get(5);
        if (episodeHistoryController == null) {
            episodeHistoryController = RoboGuice.getInjector(context.getApplicationContext()).getInstance(EpisodeHistoryController.class);
        }
        if (forceRegister || !episodeHistoryController.isInitialized()) {
            objectManager.register(context, episodeHistoryController, initContext, null);
        }
    }

    /**
     * Id 6, registered with a null initializer.
     */
    public void prepareAdSyncController(Context context, int initContext, boolean forceRegister) {
        ObjectManager.ManagedObject adSyncController = objectManager.get(6);
        if (adSyncController == null) {
            adSyncController = RoboGuice.getInjector(context.getApplicationContext()).getInstance(AdSyncController.class);
        }
        if (forceRegister || !adSyncController.isInitialized()) {
            objectManager.register(context, adSyncController, initContext, null);
        }

    }

    /**
     * Id 4. Needs the view-level objects passed in, so it can only be set up from a caller that
     * owns the RecyclerView and layouts.
     */
    public void prepareVerticalUiController(Context context, int initContext, boolean forceRegister, RecyclerView recyclerView, ViewGroup tempAdHolder, ViewGroup adMarvelHidedLayout, PageMaster pageMaster, HandlerWrapper handlerWrapper, ChangeMultistationHelper changeMultistationHelper, int rssHeadlines) {
        ObjectManager.ManagedObject verticalUiController = objectManager.get(4);
        if (verticalUiController == null) {
            verticalUiController = RoboGuice.getInjector(context.getApplicationContext()).getInstance(VerticalUiController.class);
        }
        if (forceRegister || !verticalUiController.isInitialized()) {
            // Registration happens only for initContext 1; any other context leaves the controller
            // unregistered even when forceRegister is true.
            if (initContext == 1) {
                VerticalUiController.ControllerInitializer initializer = new VerticalUiController.ControllerInitializer(
                        recyclerView,
                        tempAdHolder,
                        adMarvelHidedLayout,
                        pageMaster,
                        handlerWrapper,
                        changeMultistationHelper,
                        rssHeadlines);
                objectManager.register(context, verticalUiController, initContext, initializer);
            }
        }
    }

    /**
     * Id 7, registered with a null initializer.
     */
    public void prepareBroadcastManager(Context context, int initContext, boolean forceRegister) {
        ObjectManager.ManagedObject broadcastManager = objectManager.get(7);
        if (broadcastManager == null) {
            broadcastManager = RoboGuice.getInjector(context.getApplicationContext()).getInstance(BroadcastManager.class);
        }
        if (forceRegister || !broadcastManager.isInitialized()) {
            objectManager.register(context, broadcastManager, initContext, null);
        }
    }

    /**
     * Id 8, registered with a null initializer; prepareAll prepares it first.
     */
    public void prepareDataManager(Context context, int initContext, boolean forceRegister) {
        ObjectManager.ManagedObject dataManager = objectManager.get(8);
        if (dataManager == null) {
            dataManager = RoboGuice.getInjector(context.getApplicationContext()).getInstance(DataManager.class);
        }
        if (forceRegister || !dataManager.isInitialized()) {
            objectManager.register(context, dataManager, initContext, null);
        }
    }

    /**
     * Id 9; private, so it is reached only through Builder.prepare(9).
     */
    private void prepareLocationProvider(Context context, int initContext, boolean forceRegister) {
        ObjectManager.ManagedObject locationProvider = objectManager.get(9);
        if (locationProvider == null) {
            locationProvider = RoboGuice.getInjector(context.getApplicationContext()).getInstance(LocationProvider.class);
        }
        if (forceRegister || !locationProvider.isInitialized()) {
            objectManager.register(context, locationProvider, initContext, null);
        }
    }

    /**
     * Id 10; private, reached only through Builder.prepare(10).
     */
    private void prepareMetadataStorage(Context context, int initContext, boolean forceRegister) {
        ObjectManager.ManagedObject metadataStorage = objectManager.get(10);
        if (metadataStorage == null) {
            metadataStorage = RoboGuice.getInjector(context.getApplicationContext()).getInstance(MetadataStorage.class);
        }
        if (forceRegister || !metadataStorage.isInitialized()) {
            objectManager.register(context, metadataStorage, initContext, null);
        }
    }

    /**
     * Id 11; private, reached only through Builder.prepare(11).
     */
    private void prepareOneAudience(Context context, int initContext, boolean forceRegister) {
        ObjectManager.ManagedObject oneAudience = objectManager.get(11);
        if (oneAudience == null) {
            oneAudience = RoboGuice.getInjector(context.getApplicationContext()).getInstance(OneAudienceHelper.class);
        }
        if (forceRegister || !oneAudience.isInitialized()) {
            objectManager.register(context, oneAudience, initContext, null);
        }
    }

    /**
     * Collects the context, initContext and the data and view objects needed by the audio and
     * vertical UI initializers, then forwards them to the helper's prepare methods. Fields never
     * set stay null or 0 and are passed on as such.
     */
    public static class Builder {
        private Context context;
        private ObjectManagerHelper helper;
        private int initContext;
        private StorageDAO storageDAO;
        private ChangeMultistationHelper changeMultistationHelper;
        private StationProfile stationProfile;
        private int rssHeadlines;
        private ViewGroup tempHolderLayout;
        private HandlerWrapper handlerWrapper;
        private PageMaster pageMaster;
        private RecyclerView recyclerView;
        private ViewGroup adMarvelHidedLayout;
        private SliderMaster sliderMaster;

        /**
         * initContext is fixed here and shared by every prepare call made through this builder.
         */
        public Builder(Context context, ObjectManagerHelper objectManagerHelper, int initContext) {
            helper = objectManagerHelper;
            this.context = context;
            this.initContext = initContext;
        }

        public static Builder create(Context context, ObjectManagerHelper objectManagerHelper, int initContext) {
            return new Builder(context, objectManagerHelper, initContext);
        }

        public Builder setStorageDAO(StorageDAO storageDAO) {
            this.storageDAO = storageDAO;
            return this;
        }

        public Builder setChangeMultistationHelper(ChangeMultistationHelper changeMultistationHelper) {
            this.changeMultistationHelper = changeMultistationHelper;
            return this;
        }

        public Builder setStationProfile(StationProfile stationProfile) {
            this.stationProfile = stationProfile;
            return this;
        }

        public Builder setRssHeadlines(int rssHeadlines) {
            this.rssHeadlines = rssHeadlines;
            return this;
        }

        public Builder setHandlerWrapper(HandlerWrapper handlerWrapper) {
            this.handlerWrapper = handlerWrapper;
            return this;
        }

        public Builder setPageMaster(PageMaster pageMaster) {
            this.pageMaster = pageMaster;
            return this;
        }

        public Builder setRecyclerView(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            return this;
        }

        public Builder setTempViewHolder(ViewGroup tempViewHolder) {
            this.tempHolderLayout = tempViewHolder;
            return this;
        }

        public Builder setAdMarvelHidedLayout(ViewGroup viewGroup) {
            this.adMarvelHidedLayout = viewGroup;
            return this;
        }

        // name is the managed object id used by ObjectManager
        public Builder prepare(int name) {
            // Ids with no case are ignored; every case passes forceRegister false, so already
            // initialized objects are never registered again through the builder.
            switch (name) {
                case 8:
                    helper.prepareDataManager(context, initContext, false);
                    break;
                case 7:
                    helper.prepareBroadcastManager(context, initContext, false);
                    break;
                case 3:
                    helper.preparePodcastDownloader(context, initContext, false);
                    break;
                case 5:
                    helper.prepareEpisodeHistoryController(context, initContext, false);
                    break;
                case 4:
                    // Uses whatever view fields were set earlier; setters must run before
                    // prepare(4) to take effect.
                    helper.prepareVerticalUiController(context, initContext, false, recyclerView, tempHolderLayout, adMarvelHidedLayout, pageMaster, handlerWrapper, changeMultistationHelper, rssHeadlines);
                    break;
                case 9:
                    helper.prepareLocationProvider(context, initContext, false);
                    break;
                case 11:
                    helper.prepareOneAudience(context, initContext, false);
                    break;
                case 10:
                    helper.prepareMetadataStorage(context, initContext, false);
                    break;
                case 1:
                    helper.prepareInterstitialController(context, initContext, false);
                    break;
                case 6:
                    helper.prepareAdSyncController(context, initContext, false);
                    break;
                case 0:
                    // sliderMaster is passed through; for podcast stations a null value makes the
                    // helper restore one from storageDAO.
                    helper.prepareAudioServiceController(context, initContext, false, storageDAO, stationProfile, sliderMaster);
                    break;
            }
            return this;
        }

        /**
         * Prepares every managed object in one pass; id 8 comes first, then 7, 3, 5, 9, 1, 6, 10
         * and 11, then 0, and 4 last.
         */
        public void prepareAll() {
            LogFactory.justNowStarted = false;

            prepare(8);

            prepare(7);
            prepare(3);
            prepare(5);
            prepare(9);
            prepare(1);
            prepare(6);
            prepare(10);
            prepare(11);
            // The audio controller is prepared only while ObjectManager reports id 0
            // uninitialized, so an existing controller is not touched by this pass.
            if (!helper.manager().isInitialized(0)) {
                prepare(0);
            }
            // Vertical UI comes last and registers only when this builder's initContext is 1.
            prepare(4);
        }
    }
}
