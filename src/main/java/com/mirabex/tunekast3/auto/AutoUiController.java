/*
 * Connects the media browser service to the station's content and playback controllers. setService
 * must run before setupView, because setupView and most of the methods below call through the
 * service. setupView builds the root menu controller and publishes a waiting placeholder. It then
 * loads the station profile on a background thread, and createMenuWithStationProfile builds the
 * stream, podcast, downloads, weather and traffic controllers under the root and registers them
 * for message categories. Transport commands are routed to a controller chosen from the audio
 * service's raw context, and onMessage routes by category. Static helpers turn raw audio service
 * states into UI actions, PlaybackStateCompat states and action masks.
 */
package com.mirabex.tunekast3.auto;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.controllers.DownloadsMediaItemController;
import com.mirabex.tunekast3.auto.controllers.MediaItemController;
import com.mirabex.tunekast3.auto.controllers.PodcastsMediaItemController;
import com.mirabex.tunekast3.auto.controllers.RootMediaItemController;
import com.mirabex.tunekast3.auto.controllers.StreamMediaItemController;
import com.mirabex.tunekast3.auto.controllers.TrafficMediaItemController;
import com.mirabex.tunekast3.auto.controllers.WeatherMediaItemController;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Pair;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Every controller field except rootItem stays null until createMenuWithStationProfile creates it,
 * so the routing methods below check for null before calling into a controller.
 */
@TargetApi(21)
public class AutoUiController extends UiController implements AndroidAutoService.UiInterfecce {

    /**
     * Upper bound on the episodes kept for one podcast in loadPodcasts; the bound drops for later
     * list indexes, as traced there.
     */
    public static final int MAX_EPISODES = 15;
    /**
     * Cap on the podcasts loadPodcasts returns; it is also the divisor in the per-podcast episode
     * bound.
     */
    public static final int MAX_PODCASTS = 10;

    /**
     * loadData, loadPodcasts and createMenuWithStationProfile use this injected instance, while
     * getMirabexHttpUtils hands out the service's own instance.
     */
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    @Inject
    private DataManager dataManager;
    @Inject
    private TestingHelper testingHelper;

    /**
     * Set only when the navigation control data contains a downloads entry.
     */
    private DownloadsMediaItemController downloadsController;
    private AndroidAutoService service;
    /**
     * Null until loadData fills it, either from the DataManager cache or from a synchronous
     * network fetch.
     */
    private StationProfile stationProfile = null;

    /**
     * Icon for the placeholder item from getLoadingMenuItem; it starts as null, so the item may
     * have no icon.
     */
    private Bitmap loadingIconBitmap = null;
    private PodcastsMediaItemController podcastController;
    /**
     * Created in setupView. getChildrenFor, playPauseWithId and getMediaIdForTag all dereference
     * it, so setupView must run before any of them.
     */
    private RootMediaItemController rootItem;
    private StreamMediaItemController streamController;

    private TrafficMediaItemController trafficController;
    private WeatherMediaItemController weatherController;

    /**
     * Passed to the CurrentPlayingManager that createMenuWithStationProfile creates, before that
     * manager is asked to refresh.
     */
    private RunnableWithParams<CurrentMaster> currentPlayingListener = new RunnableWithParams<CurrentMaster>() {
        @Override
        public void run() {
        }
    };

    /**
     * Основной контекст приложения
     */
    public Context getContext() {
        // Needs setService to have been called first, otherwise this dereferences null.
        return service.getApplicationContext();
    }

    @Override
    public int getCategory() {
        // 100 is also one of the categories that the stream, podcast, weather and traffic
        // controllers register for in createMenuWithStationProfile.
        return 100;
    }

    /**
     * Builds a placeholder entry with the fixed id "load_menu", the caller's title and a fixed
     * subtitle, using whatever loading icon is currently held.
     */
    public DisplayInfo getLoadingMenuItem(String loadingTitle) {
        DisplayInfo displayInfo = new DisplayInfo("load_menu");
        displayInfo.setIconBitmap(loadingIconBitmap);
        displayInfo.setTitle(loadingTitle);
        displayInfo.setSubTitle("please wait few seconds");
        return displayInfo;
    }

    @Override
    public void playFromQuery(String query, Bundle extras) {
    }

    /**
     * The raw state is read before the controller is chosen. States 1 and 2 (playing and buffering
     * in audioServiceStateToPlayBackState) cause a pause or stop; any other value resumes or
     * starts, for example 3 (paused) calls resumeOrStart.
     */
    @Override
    public void playPause() {
        int serviceState = audioController.getRawAudioServiceState();
        MediaItemController uiItem = getActiveController();
        // The chosen controller field is null if its menu entry has not been created yet, for
        // example while loadData is still running; the command is then ignored.
        if (uiItem == null) {
            return;
        }
        // 1 and 2 are the active audio service states
        if (serviceState == 2 || serviceState == 1) {
            uiItem.pauseOrStop();
        }
        else {
            uiItem.resumeOrStart();
        }
    }

    @Override
    public void playPauseWithId(String mediaId) {

        // The first main-menu controller whose isMatch accepts the id wins, and the stream
        // controller is the fallback. If the root has no main menu yet, uiItem stays null and the
        // command is dropped.
        MediaItemController uiItem = null;
        if (rootItem.getMainMenu() != null) {
            for (MediaItemController controller : rootItem.getMainMenu()) {
                if (controller.isMatch(mediaId)) {
                    uiItem = controller;
                    break;
                }
            }
            if (uiItem == null) {
                uiItem = streamController;
            }
        }

        if (uiItem!= null) {
            uiItem.playPauseWithId(mediaId);
        }
    }

    @Override
    public void pauseOrStop() {

        // Before the menu exists there is no controller to ask, so any playing audio is stopped
        // directly through the audio controller.
        MediaItemController uiItem = getActiveController();
        if (uiItem != null) {
            uiItem.pauseOrStop();
        }
        else {
            audioController.stopAnyAudio();
        }
    }

    @Override
    public void playNextItem() {

        // Skipping forward only happens when the active controller reports support for that
        // direction; otherwise the command is silently ignored. playPreviousItem below does the
        // same with false.
        MediaItemController uiItem = getActiveController();
        if (uiItem != null) {
            if (uiItem.supportSwitchTo(true)) {
                uiItem.switchTo(true);
            }
        }
    }

    @Override
    public void playPreviousItem() {

        MediaItemController uiItem = getActiveController();
        if (uiItem != null) {
            if (uiItem.supportSwitchTo(false)) {
                uiItem.switchTo(false);
            }
        }
    }

    public void showError(final String error) {
    }

    public DownloadsMediaItemController getDownloadsController() {
        return downloadsController;
    }

    @Override
    public void initialize() {

        // Adds nothing of its own; all setup happens in the base class and in setupView.
        super.initialize();
    }

    @Override
    public void getChildrenFor(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Every browse request goes through the root controller, which is why setupView must have
        // created it first.
        rootItem.getChildrenFor(parentId, result);
    }

    @Override
    public void setupView() {

        // The root is created before the placeholder is published, so browse requests that arrive
        // while loading is still in progress already have a root to query.
        rootItem = new RootMediaItemController(this, Controls.MENU);
        rootItem.initialize();

        // Инициализации начальных значений
        service.update(
            new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_STOP
                    | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH)

                .setState(PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1,
                    SystemClock.elapsedRealtime()
                )
                .build(),
            new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
                    service.getString(R.string.auto_wait_menu_title))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                    service.getString(R.string.auto_wait_menu_subtitle))
                .build()
        );
        // Loading leaves the calling thread because loadData and createMenuWithStationProfile make
        // synchronous network calls.
        loadDataAsync();
    }

    private void loadDataAsync() {
        // No reference to the thread is kept, so loading cannot be cancelled or awaited from here.
        new Thread(new Runnable() {

            @Override
            public void run() {
                loadData();
            }
        }).start();
    }

    @Override
    public void onMessage(int category, int action, Bundle data) {

        // Routing table: 10 goes to stream; 20 goes to podcasts, except action 502, which goes to
        // downloads (the only action downloads registers for); 50 goes to traffic; 60 goes to
        // weather. Any other category is dropped, and a target whose menu entry was absent is
        // still null, which the check below covers.
        UiControl uiControl = null;
        switch (category) {
            case 10:
                uiControl = streamController;
                break;
            case 20:
                if (action == 502) {
                    uiControl = downloadsController;
                }
                else {
                    uiControl = podcastController;
                }
                break;
            case 50:
                uiControl = trafficController;
                break;
            case 60:
                uiControl = weatherController;
                break;
        }

        if (uiControl != null) {
            uiControl.onMessage(category, action, data);
        }
    }

    public StationProfile getStationProfile() {
        return stationProfile;
    }

    public void setService(AndroidAutoService service) {
        this.service = service;
    }

    public AndroidAutoService getService() {
        return service;
    }

    /**
     * Both accessors delegate to the service, so they also require setService first.
     */
    public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter() {
        return service.getBroadcastGroupAdapter();
    }

    public MirabexHttpUtils getMirabexHttpUtils() {
        return service.getMirabexHttpUtils();
    }

    /**
     * Uses EXTRA_MEDIA_FOCUS to pick which extra holds the search term, and falls back to the
     * title extra for an unknown or missing focus. extras must be non-null.
     */
    private String searchMediaIdForQuery(String query, Bundle extras) {
        String mediaFocus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
        String filterValue = null;
        String searchType = null;

        if (TextUtils.equals(mediaFocus, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
            filterValue = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
            searchType = "artist";
        }
        else if (TextUtils.equals(mediaFocus, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
            filterValue = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
            searchType = "album";
        }
        else if (TextUtils.equals(mediaFocus, MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE)) {
            filterValue = extras.getString(MediaStore.EXTRA_MEDIA_GENRE);
            searchType = "genre";
        }
        else if (TextUtils.equals(mediaFocus, MediaStore.Audio.Radio.ENTRY_CONTENT_TYPE)) {
            filterValue = extras.getString(MediaStore.EXTRA_MEDIA_RADIO_CHANNEL);
            searchType = "radio";
        }
        else if (TextUtils.equals(mediaFocus, MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE)) {
            filterValue = extras.getString(MediaStore.EXTRA_MEDIA_PLAYLIST);
            searchType = "playlist";
        }
        else {
            filterValue = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
            searchType = "title";
        }

        String mediaId = null;

        // Every search type ends in the same tag lookup; only the source of the term differs.
        if (!TextUtils.isEmpty(filterValue)) {
            switch (searchType) {
                case "artist":
                case "album":
                case "playlist":
                    mediaId = getMediaIdForTag(filterValue);
                    break;
                case "radio":
                case "genre":
                    mediaId = getMediaIdForTag(filterValue);
                    break;
                case "title":
                    mediaId = getMediaIdForTag(filterValue);
                    break;
            }
        }

        // Falls back to the raw query text when the focused extra was empty or matched nothing.
        // For example, an artist focus with an empty artist extra searches by the query alone.
        if (TextUtils.isEmpty(mediaId)) {
            mediaId = getMediaIdForTag(query);
        }
        return mediaId;
    }

    /**
     * Each main-menu controller appends (score, mediaId) pairs. The list is seeded with a (-1,
     * null) sentinel, so when no controller adds anything, max returns the sentinel and the method
     * returns null. For example, results (0.4, "a") and (0.9, "b") give "b".
     */
    private String getMediaIdForTag(String tag) {

        ArrayList<Pair<Float, String>> bestId = new ArrayList<>();
        bestId.add(new Pair(-1f, null));
        for (MediaItemController controller : rootItem.getMainMenu()) {
            controller.putSearchResultsForQuery(bestId, tag);
        }

        Pair<Float, String> best = Collections.max(bestId, new Comparator<Pair<Float, String>>() {

            @Override
            public int compare(Pair<Float, String> lhs, Pair<Float, String> rhs) {
                return Float.compare(lhs.getLeftValue(), rhs.getLeftValue());
            }
        });

        return best.getRightValue();
    }

    /**
     * Maps the raw audio service context to a controller: 0, 2, 4 and any unlisted value go to
     * stream; 1 and 9 go to podcasts; 6 goes to weather; 8 goes to traffic. Downloads is never
     * chosen here.
     */
    private MediaItemController getActiveController() {

        MediaItemController uiItem = null;
        int audioServiceContext = service.getAudioServiceController().getRawAudioServiceContext();

        switch (audioServiceContext) {
            case 0:
            case 2:
            case 4:
                uiItem = streamController;
                break;
            case 1:
                uiItem = podcastController;
                break;
            case 6:
                uiItem = weatherController;
                break;
            case 8:
                uiItem = trafficController;
                break;
            case 9:
                uiItem = podcastController;
                break;
            default:
                uiItem = streamController;
                break;
        }

        return uiItem;
    }

    public void displayError() {
    }

    /**
     * Runs on the loader thread. The cached profile is tried first, and a network fetch follows
     * only on a miss, with its result then cached. If both fail, displayError is called and the
     * menu is never built, so the waiting placeholder stays in place.
     */
    public void loadData() {

        boolean dataLoaded = false;
        stationProfile = dataManager.getStationProfile();

        if (stationProfile == null) {
            stationProfile = mirabexHttpUtils.getStationProfileSync(getHandler());
            if (stationProfile == null) {
                displayError();
            }
            else {
                dataManager.setStationProfile(stationProfile);
                dataLoaded = true;
            }
        }
        else {
            dataLoaded = true;
        }

        // On success the placeholder is replaced by the station name and splash image while the
        // menu is still building. The state stays buffering with only the stop and search actions.
        if (dataLoaded) {
            // Display name
            service.update(
                new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH)

                    .setState(PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1,
                        SystemClock.elapsedRealtime()
                    )
                    .build(),
                new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
                        stationProfile.getDisplayStationName())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                        service.getString(R.string.auto_wait_menu_title))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                        stationProfile.getSplashScreenUlr())
                    .build()
            );
            createMenuWithStationProfile();
        }
    }

    /**
     * Fetches the podcast list, then the first episode page for each entry, and skips entries
     * whose page is null or empty. The loop stops once MAX_PODCASTS entries are kept or the list
     * runs out, so i can pass the kept count when entries are skipped.
     */
    private ArrayList<MenuPodcastItem> loadPodcasts(String url) {

        String localUrl;
        ArrayList<MenuPodcastItem> items = new ArrayList<MenuPodcastItem>();

        localUrl = mirabexHttpUtils.setCommonDynamicParameters(url);
        Podcast podcast = mirabexHttpUtils.getDataSync(localUrl, Podcast.class, handler);
        if (podcast != null) {
            PodcastItem podcastItem;
            int podcastMax = MAX_EPISODES;
            // извлекаем подкасты и добавляем их в список
            for (int i = 0; items.size() < MAX_PODCASTS && i < podcast.getSize(); i++) {
                podcastItem = podcast.getPodcastItem(i);
                localUrl = podcastItem.getNxtScrnUrl();
                PodcastEpisode podcastEpisode =
                    mirabexHttpUtils.getDataSync(localUrl, PodcastEpisode.class, handler);
                // проверяем список эпизодов
                if (podcastEpisode != null && podcastEpisode.getSize() > 0) {
                    MenuPodcastItem menuPodcast = new MenuPodcastItem();
                    menuPodcast.podcast = podcastEpisode;
                    menuPodcast.podcastItem = podcastItem;

                    // Максимальное количество эпизодов для текущего подкаста
                    podcastMax = MAX_EPISODES - (i / MAX_PODCASTS) * MAX_PODCASTS;

                    // если в списке эпизодов меньше чем нужно, получаем
                    // следующий набор эпизодов
                    PodcastEpisode nextList = podcastEpisode;
                    // Follows nextListUrl and appends each page onto the first page's episode
                    // list. Paging ends when a fetch returns null, the last page reports isEol, or
                    // getSize reaches podcastMax.
                    while (nextList != null
                        && podcastEpisode.getSize() < podcastMax
                        && !nextList.isEol()) {
                        nextList =
                            mirabexHttpUtils.getDataSync(nextList.getNextListUrl(), PodcastEpisode.class, handler);
                        if (nextList != null) {
                            podcastEpisode.getEpisodes().addAll(nextList.getEpisodes());
                        }
                    }

                    // Clamps the bound so the copy never indexes past the fetched episodes. For
                    // example, 8 fetched episodes with a bound of 15 copies 8.
                    podcastMax = Math.min(podcastMax, podcastEpisode.getSize());
                    menuPodcast.episodes = new ArrayList<>(podcastMax);
                    for (int ix = 0; ix < podcastMax; ix++) {
                        menuPodcast.episodes.add(podcastEpisode.getEpisodes().get(ix));
                    }

                    // A podcast whose trimmed copy is empty is left out of the result.
                    if (menuPodcast.episodes.size() > 0) {
                        items.add(menuPodcast);
                    }
                }
            }
        }

        return items;
    }

    /**
     * Создает более удобное для обработки представление данных
     */
    private void createMenuWithStationProfile() {

        // Ordering matters here: current-playing data first, then the stream controller, which is
        // always added and is the first child of the root. The navigation control decides which
        // other controllers exist, and podcast data is loaded last, once all controllers are in
        // place.
        String localUrl;
        CurrentPlayingManager.AndroidAutoCurrentPlayingUiAdapter androidAutoCurrentPlayingUiAdapter = null;
        CurrentPlayingManager currentPlayingManager = null;
        CurrentMaster currentMaster = null;

        localUrl = stationProfile.getCurrentUrl();
        localUrl = mirabexHttpUtils.setCommonDynamicParameters(localUrl);
        // currentMaster is null if this fetch fails, and it is passed to the adapter as-is.
        currentMaster = mirabexHttpUtils.getDataSync(localUrl, CurrentMaster.class, getHandler());

        androidAutoCurrentPlayingUiAdapter = new CurrentPlayingManager.AndroidAutoCurrentPlayingUiAdapter(service,
            currentMaster
        );
        currentPlayingManager = new CurrentPlayingManager(androidAutoCurrentPlayingUiAdapter);
        // The manager is started before the listener is registered and a refresh is requested.
        currentPlayingManager.start();

        currentPlayingManager.registerListener(currentPlayingListener);
        currentPlayingManager.requestRefresh();

        streamController = new StreamMediaItemController(this, Controls.STREAM, stationProfile, currentPlayingManager);
        streamController.initialize();
        rootItem.add(streamController);

        // Registers the stream controller with the base class for these message categories;
        // onMessage itself only routes 10 to it directly.
        registerListener(streamController,
            10,
            20,
            30,
            50,
            100,
            40,
            200
        );

        // When the stream controller has display info, this replaces the buffering placeholder
        // with a stopped state offering play, play-by-id and search.
        DisplayInfo info = streamController.getScreenDisplayInfo(null);
        if (info != null) {
            service.update(
                new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                        | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH)

                    .setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1,
                        SystemClock.elapsedRealtime()
                    )
                    .build(),
                info.toMetadata()
            );
        }

        // Находим необходимые контроллы
        localUrl = stationProfile.getNavigationControlUrl();
        localUrl = mirabexHttpUtils.setCommonDynamicParameters(localUrl);
        // If this fetch fails, only the stream controller exists, and the podcast, downloads,
        // weather and traffic fields stay null.
        NavigationControl profile = mirabexHttpUtils.getDataSync(localUrl, NavigationControl.class, getHandler());
        if (profile != null) {
            MenuItem item;

            // Podcasts menu
            item = profile.findByNameOrAppRefName(MenuActions.EVENT_PODCASTS);
            if (item != null) {
                // Besides the screen URLs and titles, the podcast controller also receives the
                // station's preroll audio URL.
                podcastController = new PodcastsMediaItemController(
                    this,
                    Controls.PODCASTS,
                    item.getNextScreenUrl(),
                    item.getNextScreenTitle(),
                    item.getEnableUrl(),
                    stationProfile.getPrerollAudioUrl()
                );
                podcastController.initialize();
                rootItem.add(podcastController);

                // Этим MediaItemController-том тоже подписываемся на события
                registerListener(podcastController,
                    10,
                    30,
                    50,
                    20,
                    25,
                    900,
                    901,
                    100,
                    40
                );
            }

            item = profile.findByNameOrAppRefName(MenuActions.EVENT_DOWNLOADS);
            if (item != null) {
                // Возможность загрузки подкастов предусматривается.
                downloadsController = new DownloadsMediaItemController(this, Controls.DOWNLOADS,
                    item.getNextScreenTitle(), item.getEnableUrl(), item.getName() + "_enabled",
                    item.getEnableMd5()
                );
                downloadsController.initialize();
                rootItem.add(downloadsController);

                registerListener(downloadsController,
                    new int[]{502}
                );
            }

            item = profile.findByNameOrAppRefName(MenuActions.EVENT_WEATHER);
            if (item != null) {
                // Weather and traffic are built the same way from their menu entries; they differ
                // only in the categories they register for.
                weatherController = new WeatherMediaItemController(this, Controls.WEATHER, item.getNextScreenUrl(),
                    item.getNextScreenTitle(), item.getEnableUrl()
                );
                weatherController.initialize();
                rootItem.add(weatherController);

                registerListener(weatherController,
                    10,
                    30,
                    50,
                    20,
                    25,
                    100
                );
            }

            item = profile.findByNameOrAppRefName(MenuActions.EVENT_TRAFFIC);
            if (item != null) {
                trafficController = new TrafficMediaItemController(this, Controls.TRAFFIC, item.getNextScreenUrl(),
                    item.getNextScreenTitle(), item.getEnableUrl()
                );
                trafficController.initialize();
                rootItem.add(trafficController);

                registerListener(trafficController,
                    10,
                    30,
                    50,
                    20,
                    25,
                    100,
                    900,
                    901
                );
            }
        }

        // Success means at least one podcast with episodes. On success the data is handed over
        // with load state 1; otherwise the controller is removed from the main menu and given load
        // state 2.
        if (podcastController != null) {
            // Подготовка данных
            ArrayList<MenuPodcastItem> podcasts = loadPodcasts(podcastController.getPodcastsUrl());

            if (podcasts.size() > 0 && podcasts.get(0).episodes.size() > 0) {
                podcastController.setPodcasts(podcasts);
                podcastController.setLoadState(1);
            }
            else {
                rootItem.getMainMenu().remove(podcastController);
                podcastController.setLoadState(2);
            }
        }

        // Passes this controller to the injected TestingHelper under id 8100 once the menu is
        // built.
        testingHelper.test(8100, this);
    }

    /**
     * Pairs a list entry (podcastItem) with its fetched episode page (podcast) and the trimmed
     * episodes. The getters prefer podcastItem fields, fall back to podcast fields, and return ""
     * when neither has a value.
     */
    public static class MenuPodcastItem {

        public PodcastEpisode podcast;
        public PodcastItem podcastItem;
        public ArrayList<Episode> episodes = new ArrayList<Episode>();

        /**
         * @return название подкаста
         */
        public String getTitle() {

            String value = "";
            if (podcastItem != null) {
                if (!TextUtils.isEmpty(podcastItem.getPodcastName())) {
                    value = podcastItem.getPodcastName();
                }
                else if (podcast != null) {
                    if (!TextUtils.isEmpty(podcast.getPodcastName())) {
                        value = podcast.getPodcastName();
                    }
                    else if (!TextUtils.isEmpty(podcast.getName())) {
                        value = podcast.getName();
                    }
                }
            }
            else if (podcast != null) {
                if (!TextUtils.isEmpty(podcast.getPodcastName())) {
                    value = podcast.getPodcastName();
                }
                else if (!TextUtils.isEmpty(podcast.getName())) {
                    value = podcast.getName();
                }
            }

            return value;
        }

        /**
         * @return описание подкаста
         */
        public String getSubtitle() {

            String value = "";
            if (podcastItem != null) {
                if (!TextUtils.isEmpty(podcastItem.getPodcastDescription())) {
                    value = podcastItem.getPodcastDescription();
                }
                else if (!TextUtils.isEmpty(podcastItem.getPodcastAdditionalDescription())) {
                    value = podcastItem.getPodcastAdditionalDescription();
                }
                else if (podcast != null && !TextUtils.isEmpty(podcast.getPodcastDescription())) {
                    value = podcast.getPodcastDescription();
                }
            }
            else if (podcast != null && !TextUtils.isEmpty(podcast.getPodcastDescription())) {
                value = podcast.getPodcastDescription();
            }

            return value;
        }

        /**
         * @return ссылка на картинку в группе
         */
        public String getImgUrl() {

            String value = "";
            if (podcastItem != null && !TextUtils.isEmpty(podcastItem.getImgUrl())) {
                value = podcastItem.getImgUrl();
            }
            else if (podcast != null && !TextUtils.isEmpty(podcast.getImgUrl())) {
                value = podcast.getImgUrl();
            }

            return value;
        }

        /**
         * Returns the first episode whose id matches ignoring case; an empty or null id returns
         * null without searching.
         */
        public Episode getEpisode(String id) {
            Episode episode = null;
            if (!TextUtils.isEmpty(id)) {
                for (Episode ep : episodes) {
                    if (id.equalsIgnoreCase(ep.getId())) {
                        episode = ep;
                        break;
                    }
                }
            }
            return episode;
        }
    }

    /**
     * Ids passed to each controller's constructor; MENU goes to the root controller.
     */
    public static class Controls {

        public static final int DOWNLOADS = 4003;
        public static final int MENU = 4000;
        public static final int PODCASTS = 4002;
        public static final int STREAM = 4001;
        public static final int TRAFFIC = 4005;
        public static final int WEATHER = 4004;
    }

    /**
     * Maps state 0 to 30, 1 to 10, 2 to 50 and 3 to 20; any other state gives 100.
     */
    public static int audioServiceStateToUiAction(int audioServiceState) {
        int uiState = 100;
        switch (audioServiceState) {
            case 0:
                uiState = 30;
                break;
            case 1:
                uiState = 10;
                break;
            case 2:
                uiState = 50;
                break;
            case 3:
                uiState = 20;
                break;
        }
        return uiState;
    }

    /**
     * Maps state 0 to stopped, 1 to playing, 2 to buffering and 3 to paused; any other state is
     * treated as stopped.
     */
    public static int audioServiceStateToPlayBackState(int audioServiceState) {
        int playbackState = PlaybackStateCompat.STATE_STOPPED;
        switch (audioServiceState) {
            case 0:
                playbackState = PlaybackStateCompat.STATE_STOPPED;
                break;
            case 1:
                playbackState = PlaybackStateCompat.STATE_PLAYING;
                break;
            case 2:
                playbackState = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case 3:
                playbackState = PlaybackStateCompat.STATE_PAUSED;
                break;
        }
        return playbackState;
    }

    /**
     * States 0 and 3 offer only play, states 1 and 2 offer stop and pause, and any other state
     * offers only stop.
     */
    public static long audioServiceStateToPlayBackActions(int audioServiceState) {
        long actions = PlaybackStateCompat.ACTION_STOP;
        switch (audioServiceState) {
            case 0:
                actions = PlaybackStateCompat.ACTION_PLAY;
                break;
            case 1:
                actions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
                break;
            case 2:
                actions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
                break;
            case 3:
                actions = PlaybackStateCompat.ACTION_PLAY;
                break;
        }
        return actions;
    }

}
