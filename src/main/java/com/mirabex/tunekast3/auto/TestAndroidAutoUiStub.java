/*
 * Builds a browsable media menu and publishes playback state and metadata to a media session,
 * driven by the callbacks of a StartHelper startup run. setupView creates the empty root node and
 * starts StartHelper. Its listener then appends stream, podcast, multistation, weather and traffic
 * nodes to root.sub and calls notifyChildrenChanged, so getChildrenFor can answer browse requests
 * from that tree. Play commands arrive through playPauseWithId, playPause, pauseOrStop,
 * playNextItem, playPreviousItem and playFromQuery, which dispatch on media id prefixes or on the
 * audio controller's current context. Audio events come back through onMessage, whose handlers
 * turn each action code into a state and action mask via setState; changeMultistation tears this
 * down and starts a fresh StartHelper.
 */
package com.mirabex.tunekast3.auto;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.activities.TrafficActivity;
import com.mirabex.tunekast3.auto.controllers.PodcastsMediaItemController;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.PodcastAppPlayer;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StartHelper;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class TestAndroidAutoUiStub extends UiController implements AndroidAutoService.UiInterfecce {

    /**
     * One node of the browse tree. getChildrenFor sends description to the client unchanged and
     * derives the flag from sub: a null sub gives a playable leaf, a non-null sub a browsable
     * folder. findMenuItem matches only on id. The multistation and start_multistation entries are
     * built without an id, so findMenuItem cannot find them; their media id lives only in the
     * description.
     */
    public static class TestMenuItem {
        private String id;
        private MediaDescriptionCompat description;

        // if sub null - it leaf
        private ArrayList<TestMenuItem> sub;
    }

    /**
     * Created in setupView, so setupView must run before any listener callback or getChildrenFor
     * call touches root.sub. Callbacks append top-level nodes in the order they fire.
     * askMultistation, onInterrupted, changeMultistation and selectStartMultistation clear the
     * list.
     */
    public TestMenuItem root;
    private AndroidAutoService service;
    private StartHelper startHelper;
    private StationProfile profile;
    /**
     * Stays null until onNavigationLoaded loads a non-empty list, and is reset to null when the
     * first podcast has no episodes. playPodcast returns early while it is null.
     */
    private ArrayList<AutoUiController.MenuPodcastItem> podcasts = null;
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    /**
     * Both selections are written by playPodcast and by the episode-switch callbacks in
     * playNextItem and playPreviousItem, and read by handlePodcast. They are volatile so a write
     * from a callback thread is seen by the next handler call. handlePodcast ignores events until
     * both are set.
     */
    private volatile AutoUiController.MenuPodcastItem lastSelectedPodcast;
    private volatile Episode lastSelectedEpisode;
    /**
     * Stored by onSliderLoaded even when null. getCurrentPlayingSliderItem and action 1000 of
     * handlePodcastApp look items up in it.
     */
    private SliderMaster slider;
    /**
     * Created only for live stations in onCurrentMasterLoaded. finalize and changeMultistation
     * stop it and set it to null, and handleRadio falls back to the profile while it is null or
     * has loaded nothing.
     */
    private CurrentPlayingManager currentPlayingManager = null;
    /**
     * Captured only when onNavigationLoaded adds the weather node. While they are null,
     * handleWeather gets the no-title string from setMetadataTitles and sends no icon.
     */
    private String weatherTitle;
    private String weatherImageUrl;
    /**
     * Set by action 50 of the radio and podcast-app handlers, and cleared by their play and stop
     * actions and by a buffer percent of 100 or more. Radio action 40 pushes percent updates only
     * while it is true, so progress reports that arrive after buffering has ended are dropped.
     */
    private boolean isBuffering = false;
    /**
     * MAX_PODCASTS caps how many podcasts loadPodcasts keeps. MAX_EPISODES is the base episode
     * count per podcast before the index adjustment in loadPodcasts.
     */
    public static final int MAX_PODCASTS = 10;
    public static final int MAX_EPISODES = 15;

    /**
     * Both are milliseconds passed to handler.postDelayed in sayNotAvailable. The error state
     * appears after 400 ms, and the normal state is restored after 400 + 3000 = 3400 ms.
     */
    public static final int NOT_AVAILABLE_LENGTH = 3000;
    public static final int DELAY_BEFORE_STOP = 400;

    @Override
    public int getCategory() {
        return 100;
    }

    @Override
    public boolean isMyContext(int context) {
        // Accepts every context value.
        return true;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Must be called before setupView, because setupView and every listener callback read strings,
     * the object manager, the storage DAO and notifications through service.
     */
    public void setService(AndroidAutoService service) {
        this.service = service;
    }

    /**
     * Returns a new listener on each call, so setupView and changeMultistation give each
     * StartHelper its own. Its callbacks write profile, slider, podcasts and
     * currentPlayingManager, append to root.sub and notify the client. Some update the session
     * directly and others post to handler.
     */
    private StartHelper.Listener createListener() {
        return new StartHelper.Listener() {

            @Override
            public void onStarted() {
                // The title is empty and the wait text is passed as the description.
                // setMetadataTitles therefore promotes the wait text to the title and drops the
                // subtitle. The empty icon URL adds no icon keys.
                setMetadata("root", "", service.getString(R.string.auto_wait_menu_title), "");
            }

            @Override
            public void checkAppVersion(boolean masterStation) {
                int avc;
                if (masterStation) {
                    avc = MirabexAppUtils.checkAppVersionSync(service, startHelper.getMasterStationProfile());
                } else {
                    avc = MirabexAppUtils.checkAppVersionSync(service, startHelper.getMultistationStationProfile());
                }
                // Only results 0 and 1 continue with true. Any other value, for example 2 or -1,
                // continues with false. The flag tells StartHelper which profile, master or
                // multistation, was checked.
                if (avc != 0 && avc != 1) {
                    startHelper.versionCheckedContinueRun(false, masterStation);
                } else {
                    startHelper.versionCheckedContinueRun(true, masterStation);
                }
            }

            @Override
            public void onSplashImageLoaded(ImageLoader.ImageLoaderResult result, String stationName) {
                // The image is decoded on the calling thread. The metadata update and the root
                // notification are posted to handler so they run on its thread.
                final Bitmap bitmap = startHelper.getImageDecoder().decode(
                        result.getRawImage(), false, false, Bitmap.Config.ARGB_8888);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The station name becomes the title and the wait text the subtitle. The
                        // decoded bitmap goes into the album art key; no icon URI is set.
                        setMetadata("root", stationName, service.getString(R.string.auto_wait_menu_title), bitmap);
                        service.notifyChildrenChanged("root");
                    }
                });
            }

            @Override
            public void onNeedToShowRegistration(boolean master) {
                // Registration is not shown here; the run continues at once for the same master or
                // multistation flag.
                startHelper.continueAfterRegistration(master);
            }

            @Override
            public void onStationProfileSelected(boolean master) {
                // The chosen profile is kept in the field so that later callbacks and the radio
                // and podcast-app handlers can fall back to its name, splash and logo URLs.
                if (master) {
                    profile = startHelper.getMasterStationProfile();
                } else {
                    profile = startHelper.getMultistationStationProfile();
                }
                // 0 - live station
                if (profile.getStationType() == 0) {
                    if (profile.getStreamUrls() == null) {
                        LogFactory.get().w(SplashActivity.class, "onStationProfileSelected: type = live, stream urls is null");
                    } else {
                        LogFactory.get().i(SplashActivity.class, "onStationProfileSelected: type = live, stream urls count: " + profile.getStreamUrls().size());
                    }
                    // The current audio controller is disposed before a new AudioServiceController
                    // is prepared for this profile. The object at index 0 of the manager is then
                    // cast to AudioServiceController and gets the stream URLs only if it reports
                    // itself initialized. Without that check, prepareStream could run on a
                    // controller that is not ready.
                    audioController.dispose();
                    service.getObjectManager().prepareAudioServiceController(service, 4, false, service.getStorageDAO(), profile, null);
                    AudioServiceController asc = (AudioServiceController) service.getObjectManager().manager().get(0);
                    if (asc != null && asc.isInitialized()) {
                        asc.prepareStream(handler, profile.getStreamUrls());
                    }
                    // 25 is the value onMessage routes to handlePodcastApp. The podcast-station
                    // branch below removes 10, the value routed to handleRadio.
                    uiManager.removePlayer(25, TestAndroidAutoUiStub.this);
                    // Builds the playable "stream" leaf. Its id matches the "stream" branch of
                    // playPauseWithId and the media id handleRadio publishes, so the client can
                    // highlight it while the radio plays.
                    TestMenuItem menuItem = new TestMenuItem();
                    menuItem.id = "stream";
                    menuItem.description = new MediaDescriptionCompat.Builder()
                            .setTitle(profile.getDisplayStationName())
                            .setSubtitle("Play Radio")
                            .setIconUri(Uri.parse(profile.getIconUrl()))
                            .setMediaId(menuItem.id)
                            .build();
                    root.sub.add(menuItem);
                    service.notifyChildrenChanged("root");
                } else if (profile.getStationType() == 3) {
                    // 3 - podcast station
                    if (TextUtils.isEmpty(profile.getSliderUrl())) {
                        LogFactory.get().w(SplashActivity.class, "onStationProfileSelected: type = podcast, slider url is empty");
                    }
                    uiManager.removePlayer(10, TestAndroidAutoUiStub.this);
                }
            }

            @Override
            public void askMultistation() {
                // Replaces the whole top level with one playable entry per non-podcast station.
                // Each media id is "start_multistation-<stationId>", so a tap reaches
                // selectStartMultistation through playPauseWithId.
                root.sub.clear();
                for (MultistationItem item : startHelper.getMultistationMaster().getStations()) {
                    if (item.isPodcast()) {
                        continue;
                    }
                    TestMenuItem menuItem = new TestMenuItem();
                    menuItem.description = new MediaDescriptionCompat.Builder()
                            .setTitle(item.getDisplayStationName())
                            .setSubtitle(item.getAddress())
                            .setMediaId("start_multistation-" + item.getStationId())
                            .setIconUri(Uri.parse(item.getIcon()))
                            .build();
                    root.sub.add(menuItem);
                }
                // Shows the master station name with a prompt to pick a station, using the master
                // splash URL as the icon.
                setMetadata("root", startHelper.getMasterStationProfile().getDisplayStationName(),
                        "Open menu and select station to play", startHelper.getMasterStationProfile().getSplashScreenUlr());
                service.notifyChildrenChanged("root");
            }

            @Override
            public void onSliderLoaded(SliderMaster slider) {
                // The slider is stored before the station-type check, so later lookups see it even
                // for live stations. The "app_podcasts" node is added only for station type 3 with
                // a non-null slider.
                TestAndroidAutoUiStub.this.slider = slider;
                if (slider != null && profile.getStationType() == 3) {
                    TestMenuItem menuItem = new TestMenuItem();
                    menuItem.id = "app_podcasts";
                    menuItem.description = new MediaDescriptionCompat.Builder()
                            .setTitle(profile.getDisplayStationName())
                            .setSubtitle("Play Podcasts")
                            .setIconUri(Uri.parse(profile.getIconUrl()))
                            .setMediaId(menuItem.id)
                            .build();
                    // Prepares the audio controller with both the profile and the slider. The live
                    // branch of onStationProfileSelected passes null for the slider.
                    if (profile != null && profile.getStationType() == 3 && slider != null) {
                        service.getObjectManager().prepareAudioServiceController(service, 4, false, service.getStorageDAO(), profile, slider);
                    }
                    String title, description, iconUrl;
                    // The first slider item supplies the title, description and cell image.
                    // Without one, the profile name and logo are used, and with no profile, all
                    // three are empty strings.
                    SliderMasterItem item = slider.getSliderMasterItem(0);
                    if (item != null) {
                        title = item.playDisplayableGetTitle();
                        description = item.playDisplayableGetDescription();
                        iconUrl = item.playDisplayableGetCellImageUrl();
                    } else if (profile != null) {
                        title = profile.getDisplayStationName();
                        description = "";
                        iconUrl = profile.getLogoUrl();
                    } else {
                        title = description = iconUrl = "";
                    }
                    // Copies the values into final locals so the anonymous Runnable can capture
                    // them.
                    final String ft, fd, fi;
                    ft = title;
                    fd = description;
                    fi = iconUrl;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posts a stopped state for root that offers play, so the client shows
                            // the first slider item ready to start.
                            setState("root", ft, fd, PlaybackStateCompat.STATE_STOPPED,
                                    PlaybackStateCompat.ACTION_PLAY, fi);
                        }
                    });
                    root.sub.add(menuItem);
                    service.notifyChildrenChanged("root");
                }
            }

            @Override
            public void onNavigationLoaded(NavigationControl navigationControl) {
                // loadPodcasts makes synchronous HTTP requests, so this callback blocks until
                // every podcast page has loaded. The podcast subtree is fully built before
                // notifyChildrenChanged runs at the end of this method.
                MenuItem mediaItem = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_PODCASTS);
                if (mediaItem != null) {
                    podcasts = loadPodcasts(mediaItem.getNextScreenUrl());

                    // loadPodcasts adds only podcasts with at least one episode, so any non-empty
                    // list passes this test. On an empty list the field is reset to null.
                    if (podcasts.size() > 0 && podcasts.get(0).episodes.size() > 0) {
                        TestMenuItem menuItem = new TestMenuItem();
                        menuItem.id = "podcast";
                        menuItem.description = new MediaDescriptionCompat.Builder()
                                .setTitle(mediaItem.getNextScreenTitle())
                                .setIconUri(Uri.parse(mediaItem.getEnableUrl()))
                                .setMediaId(menuItem.id)
                                .build();
                        // The node is added before its children are attached. This works because
                        // root.sub holds the same object that is filled below. The resulting tree
                        // is "podcast", then "podcast-<podcastId>" folders, then episode leaves.
                        root.sub.add(menuItem);
                        menuItem.sub = new ArrayList<>();
                        for (AutoUiController.MenuPodcastItem item : podcasts) {
                            TestMenuItem i = new TestMenuItem();
                            i.id = "podcast-" + item.podcast.getPodcastId();
                            i.description = new MediaDescriptionCompat.Builder()
                                    .setTitle(item.getTitle())
                                    .setSubtitle(item.getSubtitle())
                                    .setIconUri(Uri.parse(item.getImgUrl()))
                                    .setMediaId(i.id)
                                    .build();
                            i.sub = new ArrayList<>();
                            for (Episode e : item.episodes) {
                                TestMenuItem em = new TestMenuItem();
                                // For podcast id 7 and episode id 42 this gives
                                // "podcast_episode-7:42". playPodcast parses that form back into
                                // both ids, and handlePodcast rebuilds the same string as the
                                // media id it publishes.
                                em.id = "podcast_episode-" + item.podcast.getPodcastId() + ":" + e.getId();
                                em.description = new MediaDescriptionCompat.Builder()
                                        .setTitle(e.getEpisodeTitle())
                                        .setSubtitle(e.getEpisodeDescription())
                                        .setIconUri(Uri.parse(item.getImgUrl()))
                                        .setMediaId(em.id)
                                        .build();
                                i.sub.add(em);
                            }
                            menuItem.sub.add(i);
                        }
                    } else {
                        podcasts = null;
                    }
                }

                // Needs both the navigation entry and a loaded multistation master. Unlike
                // askMultistation, every station is listed here, including podcast stations.
                mediaItem = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_STATIONS);
                if (mediaItem != null && startHelper.getMultistationMaster() != null) {
                    TestMenuItem menuItem = new TestMenuItem();
                    menuItem.id = "multistation";
                    menuItem.description = new MediaDescriptionCompat.Builder()
                            .setTitle(mediaItem.getNextScreenTitle())
                            .setIconUri(Uri.parse(mediaItem.getEnableUrl()))
                            .setMediaId(menuItem.id)
                            .build();
                    menuItem.sub = new ArrayList<>();
                    for (MultistationItem item : startHelper.getMultistationMaster().getStations()) {
                        // The entries have no id and a null sub, with media id
                        // "multistation-<stationId>". A tap goes through playPauseWithId to
                        // changeMultistation.
                        TestMenuItem multistationItem = new TestMenuItem();
                        multistationItem.description = new MediaDescriptionCompat.Builder()
                                .setTitle(item.getDisplayStationName())
                                .setSubtitle(item.getAddress())
                                .setMediaId("multistation-" + item.getStationId())
                                .setIconUri(Uri.parse(item.getIcon()))
                                .build();
                        menuItem.sub.add(multistationItem);
                    }
                    root.sub.add(menuItem);
                }

                mediaItem = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_WEATHER);
                // The weather node is added only when the navigation entry exists, the profile has
                // a weather audio URL, and the location provider can get a location.
                if (mediaItem != null && !TextUtils.isEmpty(profile.getWeatherAudioUrl())) {
                    if (service.getLocationProvider().canGetLocation()) {
                        TestMenuItem menuItem = new TestMenuItem();
                        menuItem.id = "weather";
                        weatherTitle = mediaItem.getNextScreenTitle();
                        weatherImageUrl = mediaItem.getEnableUrl();
                        menuItem.description = new MediaDescriptionCompat.Builder()
                                .setTitle(mediaItem.getNextScreenTitle())
                                .setIconUri(Uri.parse(mediaItem.getEnableUrl()))
                                .setMediaId(menuItem.id)
                                .build();
                        root.sub.add(menuItem);
                    }
                }

                // Installs a handler that does nothing, so traffic loading errors are not shown in
                // the menu or the state.
                audioController.getTrafficHelper().setErrorHandler(new TrafficActivity.ErrorRunnable() {
                    @Override
                    public void onError(Throwable throwable, String s) {

                    }
                });
                // Audio stopping becomes traffic action 30 (stopped), and an update request
                // becomes action 200, which re-reads the raw audio state.
                audioController.getTrafficHelper().registerListener(new TrafficHelper.AudioCompleteListener() {
                    @Override
                    public void onAudioStopped(String s, boolean b) {
                        onMessage(50, 30, null);
                    }

                    @Override
                    public void onNeedUpdate() {
                        onMessage(50, 200, null);
                    }
                });
                // The profile URL is passed through the testing helper, and its result replaces
                // the URL that is loaded.
                String trafficUrl = profile.getTrafficUrl();
                trafficUrl = service.getTestingHelper().prepareTestData(8101, trafficUrl, this);
                // The callback adds the "traffic" folder only when the master has items. Its first
                // child is "traffic_all", followed by one "traffic_<id>" leaf per item. The
                // callback notifies root itself, so the folder is announced whenever it arrives,
                // separately from the notify after this call.
                audioController.getTrafficHelper().loadTrafficMaster(handler, trafficUrl, new Runnable() {
                    @Override
                    public void run() {
                        TrafficMaster trafficMaster = audioController.getTrafficHelper().getTrafficMaster();
                        if (trafficMaster != null && trafficMaster.getItems().size() > 0) {
                            TestMenuItem menuItem = new TestMenuItem();
                            menuItem.id = "traffic";
                            menuItem.description = new MediaDescriptionCompat.Builder()
                                    .setTitle(service.getString(R.string.auto_menu_traffic_title))
                                    .setMediaId(menuItem.id)
                                    .build();
                            root.sub.add(menuItem);
                            menuItem.sub = new ArrayList<>();
                            TestMenuItem item = new TestMenuItem();
                            item.id = "traffic_all";
                            item.description = new MediaDescriptionCompat.Builder()
                                    .setTitle(service.getString(R.string.traffic_play_all_label))
                                    .setMediaId(item.id)
                                    .build();
                            menuItem.sub.add(item);
                            for (TrafficItem ti : trafficMaster.getItems()) {
                                item = new TestMenuItem();
                                item.id = "traffic_" + ti.getId();
                                item.description = new MediaDescriptionCompat.Builder()
                                        .setTitle(ti.getLine1())
                                        .setSubtitle(ti.getLine2())
                                        .setIconUri(Uri.parse(ti.getImageUrl()))
                                        .setMediaId(item.id)
                                        .build();
                                menuItem.sub.add(item);
                            }
                            service.notifyChildrenChanged("root");
                        }
                    }
                });
                // Announces the podcast, multistation and weather nodes added above.
                service.notifyChildrenChanged("root");
            }

            @Override
            public void onCurrentMasterLoaded(CurrentMaster currentMaster) {
                // Runs only for live stations. The manager wraps the loaded master, and each
                // update it reports becomes radio action 200, which refreshes the "stream" state
                // from the raw audio state.
                if (profile != null && profile.getStationType() == 0) {
                    currentPlayingManager = new CurrentPlayingManager(new CurrentPlayingManager.AndroidAutoCurrentPlayingUiAdapter(service, currentMaster));
                    currentPlayingManager.registerListener(new RunnableWithParams<CurrentMaster>() {
                        @Override
                        public void run() {
                            TestAndroidAutoUiStub.this.onMessage(10, 200, null);
                        }
                    });
                    currentPlayingManager.start();
                    final CurrentMasterItem item = currentMaster.getCurrentMasterItem(0);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            TestAndroidAutoUiStub.this.setState("stream", item.getLine2(), item.getLine3(), PlaybackStateCompat.STATE_STOPPED,
                                    PlaybackStateCompat.ACTION_PLAY,
                                    item.getCellImageUrl());
                        }
                    });
                }
            }

            @Override
            public void onComplete() {
                // Makes the client re-read the top level once StartHelper finishes.
                service.notifyChildrenChanged("root");
            }

            @Override
            public void onError() {
                // Reports failure on root as an error state that still offers play.
                setState("root", service.getString(R.string.auto_error_menu_title),
                        service.getString(R.string.auto_error_menu_subtitle),
                        PlaybackStateCompat.STATE_ERROR,
                        PlaybackStateCompat.ACTION_PLAY,
                        null);
            }

            @Override
            public void onInterrupted() {
                // Empties the top level and tells the client, so an interrupted run leaves no
                // stale entries.
                root.sub.clear();
                service.notifyChildrenChanged("root");
            }
        };
    }

    @Override
    public void setupView() {
        // The order matters: root must exist before StartHelper starts, because its callbacks
        // append to root.sub. The waiting state is published before any callback can replace it.
        super.setupView();

        root = new TestMenuItem();
        root.id = "root";
        root.sub = new ArrayList<>();

        // The initial state is buffering and offers stop and pause.
        setState("root", service.getString(R.string.auto_wait_menu_title),
                service.getString(R.string.auto_wait_menu_subtitle),
                PlaybackStateCompat.STATE_BUFFERING,
                PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                null);

        // The handler comes from the superclass. changeMultistation later builds its StartHelper
        // with service.getHandler() after reassigning handler.
        startHelper = new StartHelper(service.getApplicationContext(), getHandler(),
                createListener());
        startHelper.start();
    }

    /**
     * Combines five fixed flags with a bitwise OR and adds pause only while the controller is
     * playing.
     */
    private long getAvailableActions() {
        long defaultActions = PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_PLAY;
        if (audioController.isPlaying()) {
            defaultActions |= PlaybackStateCompat.ACTION_PAUSE;
        }
        return defaultActions;
    }

    /**
     * Both strings are trimmed. A null title becomes the no-title string. An empty title takes the
     * description's place; for example, title " " with description " News " gives the title "News"
     * and no subtitle. When both are empty, the no-title string is used. The subtitle key is set
     * only when the description is non-empty.
     */
    private void setMetadataTitles(MediaMetadataCompat.Builder builder, String title, String description) {
        String localTitle = "";
        if (title != null) {
            localTitle = title.trim();
        } else {
            localTitle = service.getString(R.string.auto_no_title);
        }
        String localDescription = null;
        if (description != null) {
            localDescription = description.trim();
        }
        if (TextUtils.isEmpty(localTitle)) {
            if (TextUtils.isEmpty(localDescription)) {
                localTitle = service.getString(R.string.auto_no_title);
            } else {
                localTitle = localDescription;
                localDescription = null;
            }
        }
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, localTitle);
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, localTitle);
        if (!TextUtils.isEmpty(localDescription)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, localDescription);
        }
    }

    /**
     * Always adds play-from-media-id and play-from-search to the caller's actions, so the client
     * can browse and search in every state. Duration and position are used only when neither is
     * -1; otherwise the position is unknown and no duration key is set. State and metadata go to
     * service.update together.
     */
    public void setState(String id, String title, String description, int playbackState, long actions,
                         String iconUrl, long duration, long position) {
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id);
        setMetadataTitles(metadataBuilder, title, description);
        if (!TextUtils.isEmpty(iconUrl)) {
            metadataBuilder
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, iconUrl)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, iconUrl);
        }
        long pos;
        // Example: duration 180000 with position 5000 publishes both, while duration 180000 with
        // position -1 publishes neither.
        if (duration != -1 && position != -1) {
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
            pos = position;
        } else {
            pos = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        }

        // The timestamp from elapsedRealtime and a speed of 1.0 let the client advance the
        // position itself between updates.
        PlaybackStateCompat.Builder playbackBuilder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | actions
                        | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH)
                .setState(playbackState, pos, 1.0f, SystemClock.elapsedRealtime());

        service.update(playbackBuilder.build(), metadataBuilder.build());
    }

    /**
     * Sets only the session metadata and leaves the playback state as it was. The icon URI and the
     * bitmap are independent: either, both or neither may be set.
     */
    public void setMetadata(String id, String title, String description, String iconUrl, Bitmap resolvedBitmap) {
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id);

        setMetadataTitles(metadataBuilder, title, description);
        if (!TextUtils.isEmpty(iconUrl)) {
            metadataBuilder
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, iconUrl)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, iconUrl);
        }
        if (resolvedBitmap != null) {
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, resolvedBitmap);
        }

        // Unlike setState, this writes to the media session directly rather than through
        // service.update.
        service.getMediaSession().setMetadata(metadataBuilder.build());
    }

    /**
     * Variant with a URL icon and no bitmap.
     */
    public void setMetadata(String id, String title, String description, String iconUrl) {
        setMetadata(id, title, description, iconUrl, null);
    }

    /**
     * Variant with a bitmap and no icon URL.
     */
    public void setMetadata(String id, String title, String description, Bitmap iconBitmap) {
        setMetadata(id, title, description, null, iconBitmap);
    }

    /**
     * The -1 pair publishes an unknown position and no duration.
     */
    public void setState(String id, String title, String description, int playbackState, long actions,
                         String iconUrl) {
        setState(id, title, description, playbackState, actions, iconUrl, -1, -1);
    }

    /**
     * Any other category is ignored. Within the handlers, action 10 means playing, 30 stopped and
     * 50 buffering. Action 20 means paused for traffic, weather and podcasts, but stopped for
     * radio and the podcast app. Action 100 shows error titles, and 200 re-reads the raw audio
     * state for traffic and radio.
     */
    @Override
    public void onMessage(int category, int action, Bundle data) {
        switch (category) {
            case 10: {
                handleRadio(action, data);
                break;
            }
            case 20: {
                handlePodcast(action, data);
                break;
            }
            case 25: {
                handlePodcastApp(action, data);
                break;
            }
            case 50: {
                handleTraffic(action, data);
                break;
            }
            case 60: {
                handleWeather(action, data);
                break;
            }
            default:
                break;
        }
    }

    /**
     * In play-all mode this returns the item currently playing; otherwise it looks up the current
     * traffic id in the loaded master. The result may be null.
     */
    private TrafficItem getTrfficItem() {
        TrafficHelper helper = audioController.getTrafficHelper();
        TrafficItem ret;
        if (helper.isPlayAll()) {
            ret = helper.getCurrentPlayAllPlaying();
        } else {
            ret = helper.getTrafficMaster().getTrafficItem(helper.getCurrentTrafficId());
        }
        return ret;
    }

    /**
     * States are published under "traffic_<id>". In play-all mode skip next and previous are
     * added, so the client's skip buttons reach the traffic branches of playNextItem and
     * playPreviousItem. Every action except 100 does nothing when no item is found.
     */
    private void handleTraffic(int action, Bundle data) {
        TrafficItem item = getTrfficItem();
        switch (action) {
            case 10:
                if (item != null) {
                    if (audioController.getTrafficHelper().isPlayAll()) {
                        setState("traffic_" + item.getId(), item.getLine1(), item.getLine2(),
                                PlaybackStateCompat.STATE_PLAYING,
                                PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, item.getImageUrl());
                    } else {
                        setState("traffic_" + item.getId(), item.getLine1(), item.getLine2(),
                                PlaybackStateCompat.STATE_PLAYING,
                                PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE, item.getImageUrl());
                    }
                }
                break;
            case 20:
                if (item != null) {
                    if (audioController.getTrafficHelper().isPlayAll()) {
                        setState("traffic_" + item.getId(), item.getLine1(), item.getLine2(),
                                PlaybackStateCompat.STATE_PAUSED,
                                PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, item.getImageUrl());
                    } else {
                        setState("traffic_" + item.getId(), item.getLine1(), item.getLine2(),
                                PlaybackStateCompat.STATE_PAUSED,
                                PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP, item.getImageUrl());
                    }
                }
                break;
            case 30:
                if (item != null) {
                    if (audioController.getTrafficHelper().isPlayAll()) {
                        setState("traffic_" + item.getId(), item.getLine1(), item.getLine2(),
                                PlaybackStateCompat.STATE_STOPPED,
                                PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, item.getImageUrl());
                    } else {
                        setState("traffic_" + item.getId(), item.getLine1(), item.getLine2(),
                                PlaybackStateCompat.STATE_STOPPED,
                                PlaybackStateCompat.ACTION_PLAY, item.getImageUrl());
                    }
                }
                break;
            case 50:
                if (item != null) {
                    if (audioController.getTrafficHelper().isPlayAll()) {
                        setState("traffic_" + item.getId(), item.getLine1(), item.getLine2(),
                                PlaybackStateCompat.STATE_BUFFERING,
                                PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, item.getImageUrl());
                    } else {
                        setState("traffic_" + item.getId(), item.getLine1(), item.getLine2(),
                                PlaybackStateCompat.STATE_BUFFERING,
                                PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE, item.getImageUrl());
                    }
                }
                break;
            // Needs no item: the error is shown on root as stopped with play offered.
            case 100:
                setState("root", service.getString(R.string.auto_error_menu_title),
                        service.getString(R.string.auto_error_menu_subtitle),
                        PlaybackStateCompat.STATE_STOPPED,
                        PlaybackStateCompat.ACTION_PLAY,
                        null);
                break;
            case 200:
                if (item != null) {
                    // The raw state is mapped by the AutoUiController helpers, and in play-all
                    // mode the skip flags are added on top.
                    int playbackState = audioController.getRawAudioServiceState();
                    if (audioController.getTrafficHelper().isPlayAll()) {
                        setState("traffic_" + item.getId(), item.getLine1(), item.getLine2(),
                                AutoUiController.audioServiceStateToPlayBackState(playbackState),
                                AutoUiController.audioServiceStateToPlayBackActions(playbackState) | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT, item.getImageUrl());
                    } else {
                        setState("traffic_" + item.getId(), item.getLine1(), item.getLine2(),
                                AutoUiController.audioServiceStateToPlayBackState(playbackState),
                                AutoUiController.audioServiceStateToPlayBackActions(playbackState), item.getImageUrl());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Publishes under "weather" with the title and image captured in onNavigationLoaded. The empty
     * description leaves out the subtitle.
     */
    private void handleWeather(int action, Bundle data) {
        switch (action) {
            case 10:
                setState("weather", weatherTitle, "", PlaybackStateCompat.STATE_PLAYING,
                        PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE, weatherImageUrl);
                break;
            case 20:
                setState("weather", weatherTitle, "", PlaybackStateCompat.STATE_PAUSED,
                        PlaybackStateCompat.ACTION_PLAY, weatherImageUrl);
                break;
            case 30:
                setState("weather", weatherTitle, "", PlaybackStateCompat.STATE_STOPPED,
                        PlaybackStateCompat.ACTION_PLAY, weatherImageUrl);
                break;
            case 50:
                setState("weather", weatherTitle, "", PlaybackStateCompat.STATE_BUFFERING,
                        PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE, weatherImageUrl);
                break;
            // Failure shows the weather error title as an error state but keeps the weather image.
            case 100:
                setState("weather", service.getString(R.string.auto_error_weather_title),
                        service.getString(R.string.auto_error_menu_subtitle), PlaybackStateCompat.STATE_ERROR,
                        PlaybackStateCompat.ACTION_PLAY, weatherImageUrl);
                break;
            default:
                break;
        }
    }

    /**
     * Publishes every state under "stream". The title comes from the first current item when one
     * has loaded, else from the profile name and splash, else from the wait text.
     */
    private void handleRadio(int action, Bundle data) {
        CurrentMasterItem currentMasterItem = null;
        if (currentPlayingManager != null && currentPlayingManager.getLastLoaded() != null) {
            currentMasterItem = currentPlayingManager.getLastLoaded().getCurrentMasterItem(0);
        }
        switch (action) {
            case 10:
                isBuffering = false;
                if (currentMasterItem != null) {
                    setState("stream", currentMasterItem.getLine2(), currentMasterItem.getLine3(),
                            PlaybackStateCompat.STATE_PLAYING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE, currentMasterItem.getCellImageUrl());
                } else if (profile != null) {
                    setState("stream", profile.getDisplayStationName(),
                            "",
                            PlaybackStateCompat.STATE_PLAYING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE, profile.getSplashScreenUlr());
                } else {
                    setState("stream", service.getString(R.string.auto_wait_menu_title),
                            service.getString(R.string.auto_wait_menu_title),
                            PlaybackStateCompat.STATE_PLAYING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE, null);
                }
                break;
            // Pause and stop both publish a stopped state that offers play.
            case 20:
            case 30:
                isBuffering = false;
                if (currentMasterItem != null) {
                    setState("stream", currentMasterItem.getLine2(), currentMasterItem.getLine3(),
                            PlaybackStateCompat.STATE_STOPPED,
                            PlaybackStateCompat.ACTION_PLAY, currentMasterItem.getCellImageUrl());
                } else if (profile != null) {
                    setState("stream", profile.getDisplayStationName(),
                            "",
                            PlaybackStateCompat.STATE_STOPPED,
                            PlaybackStateCompat.ACTION_PLAY, profile.getSplashScreenUlr());
                } else {
                    setState("stream", service.getString(R.string.auto_wait_menu_title),
                            service.getString(R.string.auto_wait_menu_title),
                            PlaybackStateCompat.STATE_STOPPED,
                            PlaybackStateCompat.ACTION_PLAY, null);
                }
                break;
            case 40: {
                // Reads the bundle, so action 40 needs non-null data. Example: 37 while buffering
                // shows "Buffering...37%". A value of 120 is clamped to 100, clears isBuffering
                // and publishes nothing.
                int percent = data.getInt(MediaPlayerService.BUFFER_PERCENT, 0);
                if (percent >= 100) {
                    percent = 100;
                    isBuffering = false;
                }
                if (isBuffering) {
                    String message = "Buffering..." + percent + "%";
                    // The current-item branch sends no icon; the profile branch keeps the splash.
                    if (currentMasterItem != null) {
                        setState("stream", currentMasterItem.getLine1(),
                                message,
                                PlaybackStateCompat.STATE_BUFFERING,
                                PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                                null);
                    } else if (profile != null) {
                        setState("stream", profile.getDisplayStationName(),
                                message,
                                PlaybackStateCompat.STATE_BUFFERING,
                                PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                                profile.getSplashScreenUlr());
                    } else {
                        setState("stream", service.getString(R.string.auto_wait_menu_title), message,
                                PlaybackStateCompat.STATE_BUFFERING,
                                PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                                null);
                    }
                }
                break;
            }
            case 50:
                // Starts a buffering period and shows 0% until action 40 reports progress.
                isBuffering = true;
                if (currentMasterItem != null) {
                    setState("stream", currentMasterItem.getLine1(), "Buffering... 0%",
                            PlaybackStateCompat.STATE_BUFFERING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE, currentMasterItem.getCellImageUrl());
                } else if (profile != null) {
                    setState("stream", profile.getDisplayStationName(), "Buffering... 0%",
                            PlaybackStateCompat.STATE_BUFFERING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE, profile.getSplashScreenUlr());
                } else {
                    setState("stream", service.getString(R.string.auto_wait_menu_title),
                            "Buffering... 0%",
                            PlaybackStateCompat.STATE_BUFFERING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE, null);
                }
                break;
            case 200:
                // Acts only when a current item is known and the controller is in radio mode; any
                // raw state other than 1 or 2 becomes stopped with play offered.
                if (currentMasterItem != null && audioController.isRadio()) {
                    int playbackState = audioController.getRawAudioServiceState();
                    int pstate;
                    long actions;
                    // raw audio service state: 2 - buffering, 1 - playing
                    if (playbackState == 2) {
                        pstate = PlaybackStateCompat.STATE_BUFFERING;
                        actions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
                    } else if (playbackState == 1) {
                        pstate = PlaybackStateCompat.STATE_PLAYING;
                        actions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
                    } else {
                        pstate = PlaybackStateCompat.STATE_STOPPED;
                        actions = PlaybackStateCompat.ACTION_PLAY;
                    }
                    setState("stream", currentMasterItem.getLine2(), currentMasterItem.getLine3(),
                            pstate,
                            actions,
                            currentMasterItem.getCellImageUrl());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the slider item for the current episode's id and returns null when no episode is
     * current.
     */
    private SliderMasterItem getCurrentPlayingSliderItem() {
        DownloadItem current = audioController.getCurrentEpisode();
        SliderMasterItem sliderItem;
        if (current != null) {
            sliderItem = PodcastAppPlayer.getSliderItemByIdOrFirst(slider, current.getId());
        } else {
            sliderItem = null;
        }
        return sliderItem;
    }

    /**
     * Publishes under "app_podcasts" with the slider item's title, description and cell image.
     * When no item is found it falls back to the profile name and splash, then to the wait text.
     * Actions 10 and 25 both mean playing, and 20 and 30 both mean stopped.
     */
    private void handlePodcastApp(int action, Bundle data) {
        switch (action) {
            case 10:
            case 25: {
                // Playing clears the buffering flag.
                SliderMasterItem sliderItem = getCurrentPlayingSliderItem();
                isBuffering = false;
                if (sliderItem != null) {
                    setState("app_podcasts", sliderItem.playDisplayableGetTitle(),
                            sliderItem.playDisplayableGetDescription(),
                            PlaybackStateCompat.STATE_PLAYING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE, sliderItem.playDisplayableGetCellImageUrl());
                } else if (profile != null) {
                    setState("app_podcasts", profile.getDisplayStationName(),
                            "",
                            PlaybackStateCompat.STATE_PLAYING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE, profile.getSplashScreenUlr());
                } else {
                    setState("app_podcasts", service.getString(R.string.auto_wait_menu_title),
                            service.getString(R.string.auto_wait_menu_title),
                            PlaybackStateCompat.STATE_PLAYING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE, null);
                }
            }
            break;
            case 20:
            case 30: {
                // Pause and stop both publish a stopped state that offers play.
                SliderMasterItem sliderItem = getCurrentPlayingSliderItem();
                isBuffering = false;
                if (sliderItem != null) {
                    setState("app_podcasts", sliderItem.playDisplayableGetTitle(),
                            sliderItem.playDisplayableGetDescription(),
                            PlaybackStateCompat.STATE_STOPPED,
                            PlaybackStateCompat.ACTION_PLAY, sliderItem.playDisplayableGetCellImageUrl());
                } else if (profile != null) {
                    setState("app_podcasts", profile.getDisplayStationName(),
                            "",
                            PlaybackStateCompat.STATE_STOPPED,
                            PlaybackStateCompat.ACTION_PLAY, profile.getSplashScreenUlr());
                } else {
                    setState("app_podcasts", service.getString(R.string.auto_wait_menu_title),
                            service.getString(R.string.auto_wait_menu_title),
                            PlaybackStateCompat.STATE_STOPPED,
                            PlaybackStateCompat.ACTION_PLAY, null);
                }
            }
            break;
            // Starts a buffering period; the state offers stop and pause.
            case 50: {
                SliderMasterItem sliderItem = getCurrentPlayingSliderItem();
                isBuffering = true;
                if (sliderItem != null) {
                    setState("app_podcasts", sliderItem.playDisplayableGetTitle(),
                            sliderItem.playDisplayableGetDescription(), PlaybackStateCompat.STATE_BUFFERING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE, sliderItem.playDisplayableGetCellImageUrl());
                } else if (profile != null) {
                    setState("app_podcasts", profile.getDisplayStationName(),
                            "", PlaybackStateCompat.STATE_BUFFERING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE, profile.getSplashScreenUlr());
                } else {
                    setState("app_podcasts", service.getString(R.string.auto_wait_menu_title),
                            service.getString(R.string.auto_wait_menu_title), PlaybackStateCompat.STATE_BUFFERING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE, null);
                }
            }
            break;
            case 1000: {
                // Reads the bundle, so action 1000 needs data. An unknown or missing slider id
                // falls back to the first slider item. The state is pushed only while isPodcastApp() is
                // true.
                String itemId = data.getString("EXTRA_SLIDER_ID");
                SliderMasterItem sliderItem = PodcastAppPlayer.getSliderItemByIdOrFirst(slider, itemId);
                if (sliderItem != null) {
                    if (audioController.isPodcastApp()) {
                        int playbackState = audioController.getRawAudioServiceState();
                        int pstate;
                        long actions;
                        // raw audio service state: 2 - buffering, 1 - playing
                        if (playbackState == 2) {
                            pstate = PlaybackStateCompat.STATE_BUFFERING;
                            actions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
                        } else if (playbackState == 1) {
                            pstate = PlaybackStateCompat.STATE_PLAYING;
                            actions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
                        } else {
                            pstate = PlaybackStateCompat.STATE_STOPPED;
                            actions = PlaybackStateCompat.ACTION_PLAY;
                        }
                        setState("app_podcasts", sliderItem.playDisplayableGetTitle(),
                                sliderItem.playDisplayableGetDescription(), pstate,
                                actions, sliderItem.playDisplayableGetCellImageUrl());
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Does nothing until playPodcast or an episode switch has set both selections. Actions 10, 20
     * and 25 pass the episode duration and position so the client can show progress. Actions 30
     * and 50 publish an unknown position.
     */
    private void handlePodcast(int action, Bundle data) {
        if (lastSelectedEpisode == null || lastSelectedPodcast == null) {
            return;
        }
        // Rebuilt in the same form as the menu leaf ids, so the published media id matches the
        // episode entry in the tree.
        String itemId = "podcast_episode-" + lastSelectedPodcast.podcast.getPodcastId()
                + ":" + lastSelectedEpisode.getId();
        switch (action) {
            // Every playing state offers skip both ways, which routes to the episode branches of
            // playNextItem and playPreviousItem.
            case 10:
                setState(itemId, lastSelectedEpisode.getEpisodeTitle(),
                        lastSelectedEpisode.getEpisodeDescription(), PlaybackStateCompat.STATE_PLAYING,
                        PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT,
                        lastSelectedPodcast.getImgUrl(),
                        audioController.getEpisodeDuration(),
                        audioController.getEpisodePosition());
                break;
            case 20:
                setState(itemId, lastSelectedEpisode.getEpisodeTitle(),
                        lastSelectedEpisode.getEpisodeDescription(), PlaybackStateCompat.STATE_PAUSED,
                        PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT,
                        lastSelectedPodcast.getImgUrl(),
                        audioController.getEpisodeDuration(),
                        audioController.getEpisodePosition());
                break;
            case 25:
                setState(itemId, lastSelectedEpisode.getEpisodeTitle(),
                        lastSelectedEpisode.getEpisodeDescription(), PlaybackStateCompat.STATE_PLAYING,
                        PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT,
                        lastSelectedPodcast.getImgUrl(),
                        audioController.getEpisodeDuration(),
                        audioController.getEpisodePosition());
                break;
            // Stopped still offers skip, so the user can move to another episode without playing
            // this one first.
            case 30:
                setState(itemId, lastSelectedEpisode.getEpisodeTitle(),
                        lastSelectedEpisode.getEpisodeDescription(), PlaybackStateCompat.STATE_STOPPED,
                        PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT,
                        lastSelectedPodcast.getImgUrl());
                break;
            case 50:
                setState(itemId, lastSelectedEpisode.getEpisodeTitle(),
                        lastSelectedEpisode.getEpisodeDescription(), PlaybackStateCompat.STATE_BUFFERING,
                        PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT,
                        lastSelectedPodcast.getImgUrl());
                break;
            default:
                break;
        }
    }

    /**
     * Searches only the direct children of item, using exact, case-sensitive id equality. Returns
     * null for a null item, an empty id, a leaf, or no match.
     */
    private TestMenuItem findMenuItem(TestMenuItem item, String id) {
        if (item != null && !TextUtils.isEmpty(id)) {
            if (item.sub != null) {
                for (TestMenuItem i : item.sub) {
                    if (TextUtils.equals(i.id, id)) {
                        return i;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void getChildrenFor(String id, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // A null, empty or "root" id (in any case) returns the top level. The branch is chosen
        // case-insensitively, but findMenuItem then needs the exact id.
        if (!TextUtils.isEmpty(id) && !id.equalsIgnoreCase("root")) {
            // Both "podcast-<podcastId>" and "podcast_episode-..." ids start with "podcast". Only
            // the list id and the podcast ids are found one level under the "podcast" node. An
            // episode id is not found there, so its result is answered with null.
            if (id.startsWith("podcast")) {
                if (id.equalsIgnoreCase("podcast")) {
                    TestMenuItem podcastsItem = findMenuItem(root, "podcast");
                    if (podcastsItem != null) {
                        ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                        for (TestMenuItem item : podcastsItem.sub) {
                            items.add(new MediaBrowserCompat.MediaItem(item.description, item.sub == null ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                        }
                        result.sendResult(items);
                    } else {
                        result.sendResult(null);
                    }
                } else {
                    // For a "podcast-<podcastId>" id this returns that podcast's episode leaves,
                    // which are all playable.
                    TestMenuItem podcastsItem = findMenuItem(root, "podcast");
                    if (podcastsItem != null) {
                        TestMenuItem episodesItem = findMenuItem(podcastsItem, id);
                        if (episodesItem != null) {
                            ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                            for (TestMenuItem item : episodesItem.sub) {
                                items.add(new MediaBrowserCompat.MediaItem(item.description, item.sub == null ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                            }
                            result.sendResult(items);
                        } else {
                            result.sendResult(null);
                        }
                    } else {
                        result.sendResult(null);
                    }
                }
            } else if (id.equalsIgnoreCase("traffic")) {
                // Returns "traffic_all" followed by the item leaves. When traffic has not loaded
                // or had no items, null is sent.
                TestMenuItem trafficMenuItem = findMenuItem(root, "traffic");
                if (trafficMenuItem != null) {
                    ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                    for (TestMenuItem item : trafficMenuItem.sub) {
                        items.add(new MediaBrowserCompat.MediaItem(item.description, item.sub == null ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                    }
                    result.sendResult(items);
                } else {
                    result.sendResult(null);
                }
            } else if (id.equalsIgnoreCase("multistation")) {
                // Station entries are always flagged playable, without checking sub.
                TestMenuItem multistationsItem = findMenuItem(root, "multistation");
                if (multistationsItem != null) {
                    ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                    for (TestMenuItem item : multistationsItem.sub) {
                        items.add(new MediaBrowserCompat.MediaItem(item.description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                    }
                    result.sendResult(items);
                } else {
                    result.sendResult(null);
                }
            } else {
                // Any other id is answered with null.
                result.sendResult(null);
            }
        } else {
            // The flag is derived from sub, so the "podcast", "multistation" and "traffic" folders
            // are browsable and everything else is playable.
            ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
            for (TestMenuItem item : root.sub) {
                items.add(new MediaBrowserCompat.MediaItem(item.description, item.sub == null ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }
            result.sendResult(items);
        }
    }

    /**
     * Interrupts the current StartHelper run and stops the current-playing manager, so no further
     * callbacks or updates reach this object through them.
     */
    @Override
    public void finalize() {
        super.finalize();
        startHelper.interrupt();
        if (currentPlayingManager != null) {
            currentPlayingManager.stop();
            currentPlayingManager = null;
        }
    }


    /**
     * In episode mode the controller switches with false, where playNextItem passes true. In
     * traffic context 8 it steps back through play-all. Any other mode plays the not-available
     * notice.
     */
    @Override
    public void playPreviousItem() {
        if (audioController.isEpisode()) {
            // The callback records the new episode so handlePodcast publishes it. The selected
            // podcast's pre-roll URL is passed only when a podcast is selected.
            audioController.switchToNextOrPreviousEpisode(new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {
                @Override
                public void run() {
                    lastSelectedEpisode = getParam().nextEpisode.getEpisode();
                    if (lastSelectedPodcast != null) {
                        audioController.playDownloadItem(getParam().nextEpisode, lastSelectedPodcast.podcast.getPreRollAudioUrl(), 1);
                    } else {
                        audioController.playDownloadItem(getParam().nextEpisode, null, 1);
                    }
                }
            }, false);
        } else if (audioController.getRawAudioServiceContext() == 8) {
            // 8 - traffic audio context
            TrafficHelper helper = audioController.getTrafficHelper();
            // When there is no previous item, the helper is told that the audio stopped.
            TrafficItem item = helper.getPreviousPlayAllItem();
            if (item != null) {
                audioController.playTraffic(true, item.getId(), item.getAudioUrl());
                onMessage(50, 200, null);
            } else {
                helper.onAudioStopped();
            }
        } else {
            sayNotAvailable();
        }
    }

    /**
     * Mirrors playPreviousItem, but moves forward and on reaching the end also publishes traffic
     * action 30.
     */
    @Override
    public void playNextItem() {
        if (audioController.isEpisode()) {
            audioController.switchToNextOrPreviousEpisode(new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {
                @Override
                public void run() {
                    lastSelectedEpisode = getParam().nextEpisode.getEpisode();
                    if (lastSelectedPodcast != null) {
                        audioController.playDownloadItem(getParam().nextEpisode, lastSelectedPodcast.podcast.getPreRollAudioUrl(), 1);
                    } else {
                        audioController.playDownloadItem(getParam().nextEpisode, null, 1);
                    }
                }
            }, true);
        } else if (audioController.getRawAudioServiceContext() == 8) {
            TrafficHelper helper = audioController.getTrafficHelper();
            // The item is played in play-all mode, and action 200 then refreshes the state from
            // the raw audio state.
            TrafficItem item = helper.getNextPlayAllItem();
            if (item != null) {
                audioController.playTraffic(true, item.getId(), item.getAudioUrl());
                onMessage(50, 200, null);
            } else {
                // At the end of the list the audio is stopped and the traffic state is set to
                // stopped.
                helper.onAudioStopped();
                onMessage(50, 30, null);
            }
        } else {
            sayNotAvailable();
        }
    }

    /**
     * Plays a short notice clip and shows an error on root for about three seconds, then restores
     * the state. Only radio and podcast-app modes are restored; in other modes the error state
     * stays until the next event.
     */
    private void sayNotAvailable() {
        String filePath = "command_not_available.mp3";
        // The clip is played once, when the preparation callback runs.
        audioController.prepareAlarm(filePath, new Runnable() {
            @Override
            public void run() {
                audioController.playAlarmOnce();
            }
        });
        // After 400 ms an error state appears. It offers stop and pause while audio is playing,
        // otherwise play.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long playBackActions = PlaybackStateCompat.ACTION_PLAY;
                if (audioController.isPlaying()) {
                    playBackActions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
                }
                setState("root", service.getString(R.string.auto_error_command_not_available_title),
                        service.getString(R.string.auto_error_command_not_available_subtitle),
                        PlaybackStateCompat.STATE_ERROR,
                        playBackActions, null);
            }
        }, DELAY_BEFORE_STOP);
        // After 3400 ms radio mode refreshes through action 200, and podcast-app mode publishes
        // playing (25/10) or stopped (25/20) depending on the controller.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (audioController.isRadio()) {
                    onMessage(10, 200, null);
                } else if (audioController.isPodcastApp()) {
                    if (audioController.isPlaying()) {
                        onMessage(25, 10, null);
                    } else if (audioController.isPausedOrStopped()) {
                        onMessage(25, 20, null);
                    }
                }
            }
        }, DELAY_BEFORE_STOP + NOT_AVAILABLE_LENGTH);
    }

    /**
     * The checks run in a fixed order and the first matching mode wins. Radio and podcast content
     * pause. Weather and traffic toggle, so a pause on stopped weather or traffic starts it again.
     * Anything else stops all audio.
     */
    @Override
    public void pauseOrStop() {
        if (audioController.isRadio()) {
            audioController.pauseRadio();
        } else if (audioController.isPodcastApp()) {
            audioController.pauseEpisode();
        } else if (audioController.isEpisode()) {
            audioController.pauseEpisode();
        } else if (audioController.getRawAudioServiceContext() == 6) {
            // 6 - weather audio context
            if (audioController.isPlaying()) {
                // Stopping weather audio ends up in the listener's onAudioStopped, which restores
                // the stored audio state.
                audioController.stopWeatherAudio();
            } else {
                playWeather();
            }
        } else if (audioController.getRawAudioServiceContext() == 8) {
            // Traffic is stopped and shown as stopped.
            if (audioController.isPlaying()) {
                audioController.stopTraffic(false);
                onMessage(50, 30, null);
            } else {
                // The buffering state is shown first, then the current traffic id is played again
                // through the same path a menu tap uses.
                onMessage(50, 50, null);
                playTraffic("traffic_" + audioController.getTrafficHelper().getCurrentTrafficId());
            }
        } else {
            audioController.stopAnyAudio();
        }
    }

    /**
     * Parses both ids, matches the podcast case-insensitively and requires the episode among the
     * loaded ones. The playlist is replaced with all loaded episodes of that podcast before the
     * chosen one starts, so skipping moves within that podcast.
     */
    private void playPodcast(String mediaId) {
        String podcastId = PodcastsMediaItemController.extractPodcastId(mediaId);
        String episodeId = PodcastsMediaItemController.extractEpisodeId(mediaId);
        AutoUiController.MenuPodcastItem podcast = null;
        // Returns before any lookup while no podcasts have loaded.
        if (podcasts == null) {
            return;
        }
        // Takes the first podcast whose id matches.
        for (AutoUiController.MenuPodcastItem p : podcasts) {
            if (p.podcast.getPodcastId().equalsIgnoreCase(podcastId)) {
                podcast = p;
                break;
            }
        }
        if (podcast != null) {
            Episode ep = podcast.getEpisode(episodeId);
            if (ep != null) {
                lastSelectedEpisode = ep;
                lastSelectedPodcast = podcast;
                // The selection is recorded before playback starts, so handlePodcast can name the
                // episode in the first events.
                audioController.clearEpisodesPlaylist();
                ArrayList<DownloadItem> items = new ArrayList<>();
                for (Episode e : podcast.episodes) {
                    items.add(PodcastsMediaItemController.downloadItemFromEpisodeAndPodcast(e, podcast.podcast));
                }
                audioController.addEpisodesToPlayList(items);
                audioController.switchAndStartItemFromList(episodeId);
            }
        }
    }

    /**
     * Branch order matters. "podcast" catches the folder, "podcast-..." and "podcast_episode-..."
     * ids. "traffic" catches "traffic_all" and "traffic_<id>". "start_multistation-..." does not
     * start with "multistation", so it reaches the later branch. Unknown ids are ignored.
     */
    @Override
    public void playPauseWithId(String mediaItem) {
        // An empty id or "stream" restarts the radio, stopping any playing audio first.
        if (TextUtils.isEmpty(mediaItem) || mediaItem.equalsIgnoreCase("stream")) {
            if (audioController.isPlaying()) {
                audioController.stopAnyAudio();
            }
            audioController.playRadio();
        } else if (mediaItem.startsWith("podcast")) {
            if (audioController.isPlaying()) {
                audioController.stopAnyAudio();
            }
            // Current audio is stopped before the podcast playlist is replaced.
            playPodcast(mediaItem);
        } else if (mediaItem.equalsIgnoreCase("weather")) {
            if (audioController.isPlaying()) {
                audioController.stopAnyAudio();
            }
            playWeather();
        } else if (mediaItem.startsWith("traffic")) {
            if (audioController.isPlaying()) {
                audioController.stopAnyAudio();
            }
            playTraffic(mediaItem);
        } else if (mediaItem.startsWith("multistation")) {
            // The station-change branches do not stop audio here; changeMultistation calls
            // stopAnyAudio itself.
            changeMultistation(mediaItem);
        } else if (mediaItem.startsWith("start_multistation")) {
            // Continues the running StartHelper with the chosen station instead of restarting it.
            selectStartMultistation(mediaItem);
        } else if (mediaItem.equalsIgnoreCase("app_podcasts")) {
            if (audioController.isPlaying()) {
                audioController.stopAnyAudio();
            }
            // Current audio is stopped, then the podcast-app player starts its next item.
            audioController.callNextPlay();
        }
    }

    /**
     * Switches station by restarting the whole setup. It shows a wait state and clears the menus
     * and the client's view, records the station as last played and backs up the master. It then
     * stops audio and the current-playing manager, reinitializes the service and clears the
     * inherited controls and listeners. Finally a new StartHelper rebuilds the menu through fresh
     * callbacks.
     */
    private void changeMultistation(String mediaItem) {
        String multistationId = PodcastsMediaItemController.extractMultistationId(mediaItem);
        if (startHelper.getMultistationMaster() != null) {
            MultistationItem multistationItem =
                    startHelper.getMultistationMaster().getStationByStationId(multistationId);
            if (multistationItem != null) {
                // This local profile shadows the field; the field is updated later by
                // onStationProfileSelected in the new run.
                StationProfile profile;
                if (startHelper.getMultistationStationProfile() == null) {
                    profile = startHelper.getMasterStationProfile();
                } else {
                    profile = startHelper.getMultistationStationProfile();
                }
                // Uses the multistation profile when one is set, otherwise the master profile.
                setMetadata(mediaItem, profile.getDisplayStationName(),
                        service.getString(R.string.auto_wait_menu_title), profile.getSplashScreenUlr());

                // The multistation folder is emptied and announced before root is cleared, so a
                // client that has it open drops its old entries.
                TestMenuItem multistationMenuItem = findMenuItem(root, "multistation");
                if (multistationMenuItem != null) {
                    multistationMenuItem.sub.clear();
                }
                service.notifyChildrenChanged("multistation");
                root.sub.clear();
                service.notifyChildrenChanged("root");

                // The master is changed and backed up before the new StartHelper starts.
                startHelper.getMultistationMaster().setLastPlayedStationId(multistationItem.getStationId());
                service.getStorageDAO().backupData(MultistationMaster.class, startHelper.getMultistationMaster());

                // Audio stops before the buffering state is published under the tapped media id.
                audioController.stopAnyAudio();
                setState(mediaItem, service.getString(R.string.auto_wait_menu_title),
                        service.getString(R.string.auto_wait_menu_subtitle),
                        PlaybackStateCompat.STATE_BUFFERING,
                        PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE, null);

                // The manager is stopped so updates from the old station stop arriving.
                if (currentPlayingManager != null) {
                    currentPlayingManager.stop();
                    currentPlayingManager = null;
                }
                // handler is reassigned after reInitialize so that later posts and the new
                // StartHelper use the service's current handler.
                service.reInitialize();
                handler = service.getHandler();
                controls.clear();
                listenersByAction.clear();

                // The new listener writes into the same root, which was cleared above.
                startHelper = new StartHelper(service.getApplicationContext(),
                        service.getHandler(),
                        createListener());
                startHelper.start();
            }
        }
    }

    /**
     * Used for the entries that askMultistation builds. It shows a wait state on root, clears the
     * menu and continues the current StartHelper run with the chosen station, whose callbacks then
     * rebuild the menu.
     */
    private void selectStartMultistation(String mediaItem) {
        String multistationId = PodcastsMediaItemController.extractMultistationId(mediaItem);
        if (startHelper.getMultistationMaster() != null) {
            MultistationItem multistationItem =
                    startHelper.getMultistationMaster().getStationByStationId(multistationId);
            if (multistationItem != null) {
                StationProfile profile;
                if (startHelper.getMultistationStationProfile() == null) {
                    profile = startHelper.getMasterStationProfile();
                } else {
                    profile = startHelper.getMultistationStationProfile();
                }
                setMetadata("root", profile.getDisplayStationName(),
                        service.getString(R.string.auto_wait_menu_title), profile.getSplashScreenUlr());
                root.sub.clear();
                service.notifyChildrenChanged("root");

                // The same StartHelper keeps running; no service reinitialization happens here.
                startHelper.userSelectMultistationContinueLoad(multistationItem);
            }
        }
    }

    /**
     * An empty id or "traffic_all" starts play-all with a completion callback that does nothing.
     * Any other id is looked up in the loaded master, and nothing plays when it is missing. The
     * buffering state is published before playback starts in both cases.
     */
    private void playTraffic(String mediaItem) {
        if (!TextUtils.isEmpty(mediaItem) && !mediaItem.equalsIgnoreCase("traffic_all")) {
            // Strips the "traffic_" prefix, so "traffic_17" gives the id "17".
            String trafficId = mediaItem.substring("traffic_".length());
            TrafficItem item = audioController.getTrafficHelper().getTrafficMaster().getTrafficItem(trafficId);
            if (item != null) {
                onMessage(50, 50, null);
                audioController.playTraffic(false, item.getId(), item.getAudioUrl());
            }
        } else {
            onMessage(50, 50, null);
            // Play-all passes its own handler; playNextItem and playPreviousItem then step through
            // the items.
            audioController.getTrafficHelper().startPlayAll(handler, new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }

    /**
     * Shows the buffering state first, then starts weather audio with a fresh listener. Each
     * failure callback posts action 100 onto handler so the state update runs on its thread.
     */
    private void playWeather() {
        // 60 is the category onMessage routes to handleWeather.
        onMessage(60, 50, null);
        audioController.startWeatherAudio(new WeatherAudioListener() {
            // Holds whatever the controller passes to setStoredAudioServiceState, and gives it
            // back in onAudioStopped. Each playWeather call has its own copy.
            private Object audioServiceStoreData;

            @Override
            public void onFailReceiveLocation(int location) {
                // Failing to get a location, a service error and failing to get the weather all
                // end in the same error state.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onMessage(60, 100, null);
                    }
                });
            }

            @Override
            public void onErrorFromService(String message) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onMessage(60, 100, null);
                    }
                });
            }

            @Override
            public void onFailReceiveWeather() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onMessage(60, 100, null);
                    }
                });
            }

            @Override
            public void onAudioStopped() {
                // Hands the stored data back so the controller can restore the audio that was
                // playing before the weather.
                audioController.restoreCurrent(audioServiceStoreData);
            }

            @Override
            public void setStoredAudioServiceState(Object data) {
                audioServiceStoreData = data;
            }
        });
    }

    /**
     * Toggles within the current mode. Radio and the podcast app pause when playing, otherwise
     * they start. Weather and traffic stop or restart. Any other mode stops all audio.
     */
    @Override
    public void playPause() {
        if (audioController.isRadio()) {
            if (audioController.isPlaying()) {
                audioController.pauseRadio();
            } else {
                audioController.playRadio();
            }
        } else if (audioController.isPodcastApp()) {
            if (audioController.isPlaying()) {
                audioController.pauseEpisode();
            } else {
                audioController.callNextPlay();
            }
        } else if (audioController.isEpisode()) {
            // The episode branch checks isPaused rather than isPlaying, so an episode that is not
            // paused gets paused.
            if (audioController.isPaused()) {
                audioController.playEpisode();
            } else {
                audioController.pauseEpisode();
            }
        } else if (audioController.getRawAudioServiceContext() == 6) {
            if (audioController.isPlaying()) {
                audioController.stopWeatherAudio();
            } else {
                playWeather();
            }
        } else if (audioController.getRawAudioServiceContext() == 8) {
            if (audioController.isPlaying()) {
                audioController.stopTraffic(false);
                onMessage(50, 30, null);
            } else {
                onMessage(50, 50, null);
                playTraffic("traffic_" + audioController.getTrafficHelper().getCurrentTrafficId());
            }
        } else {
            audioController.stopAnyAudio();
        }
    }

    /**
     * Keywords are matched case-insensitively. "pause" and "stop" both go to pauseOrStop, and
     * "resume" goes to playPause. Any other text plays the radio without stopping the current
     * audio first.
     */
    @Override
    public void playFromQuery(String query, Bundle bundle) {
        LogFactory.get().i(TestAndroidAutoUiStub.class, "Play from query = " + query);
        // An empty query resumes a paused episode. Otherwise it restarts the radio, stopping any
        // playing audio first.
        if (query.isEmpty()) {
            if (audioController.isEpisode() && audioController.isPaused()) {
                audioController.playEpisode();
            } else {
                if (audioController.isPlaying()) {
                    audioController.stopAnyAudio();
                }
                audioController.playRadio();
            }
            return;
        } else if (query.equalsIgnoreCase("next")) {
            playNextItem();
            return;
        } else if (query.equalsIgnoreCase("previous")) {
            playPreviousItem();
            return;
        } else if (query.equalsIgnoreCase("pause")) {
            pauseOrStop();
            return;
        } else if (query.equalsIgnoreCase("resume")) {
            playPause();
            return;
        } else if (query.equalsIgnoreCase("stop")) {
            pauseOrStop();
            return;
        }
        // Reached only by queries that match no keyword.
        audioController.playRadio();
    }

    /**
     * Loads podcasts synchronously. The root list is fetched first, then each podcast's episode
     * pages, and at most MAX_PODCASTS podcasts with at least one episode are kept. Returns an
     * empty list when the root fetch gives null.
     */
    private ArrayList<AutoUiController.MenuPodcastItem> loadPodcasts(String url) {
        ArrayList<AutoUiController.MenuPodcastItem> podcastsList = new ArrayList<>();
        // The common dynamic parameters are added only to the root URL; the episode page URLs are
        // fetched as given.
        url = mirabexHttpUtils.setCommonDynamicParameters(url);
        Podcast podcastRoot = mirabexHttpUtils.getDataSync(url, Podcast.class, handler);
        if (podcastRoot != null) {
            // The loop ends once ten podcasts are kept or the root items run out. Podcasts with no
            // episodes are skipped, so pidx can pass 10.
            for (int pidx = 0; podcastsList.size() < MAX_PODCASTS && pidx < podcastRoot.getSize(); ++pidx) {
                PodcastItem podcastItem = podcastRoot.getPodcastItem(pidx);
                String nextUrl = podcastItem.getNxtScrnUrl();
                PodcastEpisode pe = mirabexHttpUtils.getDataSync(nextUrl, PodcastEpisode.class, handler);
                if (pe != null && pe.getSize() > 0) {
                    AutoUiController.MenuPodcastItem item = new AutoUiController.MenuPodcastItem();
                    item.podcast = pe;
                    item.podcastItem = podcastItem;
                    // Uses integer division. For pidx 3: 3 / 10 = 0, so 15 - 0 = 15 episodes. For
                    // pidx 12: 12 / 10 = 1, and 1 * 10 = 10, so 15 - 10 = 5 episodes.
                    int episodeCount = MAX_EPISODES - pidx / MAX_PODCASTS * MAX_PODCASTS;
                    // need to load all if data not loaded
                    PodcastEpisode p = pe;
                    // Further pages are appended until the list reaches episodeCount, the list
                    // reports end of list, or a fetch returns null. Example: pages of 6 with a
                    // target of 15 grow the list from 6 to 12 to 18, and then the loop stops.
                    while (p != null && episodeCount > pe.getSize()) {
                        if (p.isEol()) {
                            break;
                        }
                        p = mirabexHttpUtils.getDataSync(p.getNextListUrl(), PodcastEpisode.class, handler);
                        if (p != null) {
                            pe.getEpisodes().addAll(p.getEpisodes());
                        }
                    }
                    // Trims to what is available. 18 loaded with a target of 15 keeps 15, and 4
                    // loaded keeps 4.
                    episodeCount = Math.min(episodeCount, pe.getSize());
                    item.episodes = new ArrayList<>(episodeCount);
                    for (int ic = 0; ic < episodeCount; ++ic) {
                        item.episodes.add(pe.getEpisodes().get(ic));
                    }
                    if (item.episodes.size() > 0) {
                        podcastsList.add(item);
                    }
                }
            }
        }
        return podcastsList;
    }
}
