/*
 * Routes the app's audio through one MediaServiceFacade: the live stream, downloaded or streamed
 * episodes, slider-based podcast app playlists, pre-roll ads, breaking news, weather, traffic and
 * the alarm intro, plus a separate platform MediaPlayer for alarm sounds. Radio start-up is a
 * state machine in runNextPlay: breaking news is requested and played first, then the pre-roll ad,
 * then the stream list or a slider episode. Each network reply posts its new state to the
 * main-looper handler and re-enters runNextPlay. Events broadcast by MediaPlayerService arrive in
 * mediaServiceReceiver and go to the MediaServiceFilter list registered for the event's play
 * context. configure must run before initialize, which builds the handler, filters, facade and
 * receivers; dispose tears them down, and restartService wraps a dispose and rebuild between
 * storeCurrent and restoreCurrent.
 */
package com.mirabex.tunekast3.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAdBeforeStreamFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAlarmIntroFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceBreakingNewsFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceEpisodeFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServicePodcastAppFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceRadioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceTrafficAudioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceWeatherAudioFilter;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.GeoIpInfo;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.AlarmIntroHelper;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.PrerollAudioHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.mirabex.tunekast3.utils.weather.WeatherHelper;
import com.mirabex.tunekast3.utils.weather.WeatherState;
import com.axhive.apachehttp.client.config.RequestConfig;
import com.axhive.apachehttp.client.methods.CloseableHttpResponse;
import com.axhive.apachehttp.client.methods.HttpGet;
import com.axhive.apachehttp.impl.client.CloseableHttpClient;
import com.axhive.apachehttp.impl.client.HttpClientBuilder;
import com.axhive.apachehttp.impl.client.LaxRedirectStrategy;
import com.axhive.apachehttp.impl.conn.BasicHttpClientConnectionManager;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;
import roboguice.inject.RoboInjector;

/**
 * Класс для управления всеми аудио сервисами приложения. Вся работа с аудио сервисом должна идти именно через этот класс
 */
@Singleton
public class AudioServiceController implements ClosableEntity, ObjectManager.ManagedObject {

    /**
     * Минимальный интервал между рестартами аудио сервиса
     */
    public static final int MAX_RESTART_SERVICE_DELLAY = 1300;
    /**
     * Local broadcast action sent by updateUi and received by audioServiceReceiver, which forwards
     * the category and action extras to UiManager.
     */
    public static final String ACTION_UPDATE_PLAYER_UI = "com.mirabex.KZENFMPlayerUi.Update";
    /**
     * Int extra holding the UI category; audioServiceReceiver reads it with -1 as the default when
     * it is absent.
     */
    public static final String EXTRA_CATEGORY = "UiCategoryExtra";
    /**
     * Int extra holding the UI action code, read with the same -1 default.
     */
    public static final String EXTRA_ACTION = "UiActionExtra";
    public static final int NEWS_CONTEXT_START_PLAY = 0;
    public static final int NEWS_CONTEXT_WAS_ERROR = 1;
    public static final int NEWS_CONTEXT_PREVIOUS_ENDS = 2;

    /**
     * Период обновления картинки "Breaking news" по умолчанию
     */
    private static final long BREAKING_NEWS_UI_UPDATE_PERIOD = 1 * 1000;

    /**
     * Фасад для доступа к аудио сервису
     */
    @Inject
    private MediaServiceFacade mediaServiceFacade;

    /**
     * Менеджер объектов
     */
    @Inject
    private ObjectManagerHelper managerHelper;

    /**
     * Контекст приложения
     */
    private Context appContext;

    /**
     * Время последнего рестарта аудио сервиса
     */
    private long lastResetServiceTime = 0;

    /**
     * Url для уведомления об ошибке стрима
     */
    private String streamAlertUrl;

    /**
     * Список stream url, для воспроизведения
     */
    private List<String> streamUrlList = new ArrayList<>();

    /**
     * Радио, было ли остановлено из-за воспроизведения видео
     */
    private boolean streamInterrupt = false;

    /**
     * Общий для запросов счетчик
     */
    private int nextRequestId = 0;

    /**
     * Текущий, отправленный запрос
     */
    private int currentRequestId;

    /**
     * Текущий url для отправки трекинга URL преролла
     */
    private int currentTrackingUrl = 0;

    /**
     * Performs the pre-roll, breaking news and geo-IP requests whose callbacks this class receives
     * through handlerWrapper.
     */
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    /**
     * Инфромация по преролу
     */
    private PrerollAudio preRollAudioData;

    /**
     * Urls для получения преролла и breaking news
     */
    private String prerollAudioUrl;
    private String breakingNewsUrl;

    /**
     * Created lazily on the first tracking request in callPrerollTrackUrl and reused by later
     * tracking clients instead of building a new one each time.
     */
    BasicHttpClientConnectionManager connectionManager;

    /**
     * True only between the alarm player's onPrepared callback and the next stop, release or
     * dispose; playAlarmOnce and playAlarmLoop keep retrying every 200 ms while it is false.
     */
    private boolean isMediaPlayerPrepeared = false;
    /**
     * Set by shutdownAlarm when the alarm player is released before it was prepared, so a retry
     * already posted through waitAndRun consumes the flag instead of replaying.
     */
    private boolean isMediaPlayerStoping = false;
    /**
     * Remembers which play method was requested last, so waitAndRun retries in the same mode.
     */
    private boolean isMediaPLayerLoop = false;

    /**
     * Повторная попытка проигрывания будильника
     */
    private Runnable waitAndRun = new Runnable() {
        // A pending retry is cancelled only through the stopping flag: the retry clears the flag
        // once and does nothing; otherwise it calls the play method that was last requested again.
        @Override
        public void run() {
            if (isMediaPlayerStoping) {
                isMediaPlayerStoping = false;
            } else {
                if (isMediaPLayerLoop) {
                    playAlarmLoop();
                } else {
                    playAlarmOnce();
                }
            }
        }
    };

    /**
     * Owned by startTimerForPeriodicallyBreakingNewsUIUpdate; it is replaced on each start and set
     * to null on stop, both synchronized on this object.
     */
    private Timer timerForPeriodicallyBreakingNewsUIUpdate;

    /**
     * Requests the episode pre-roll in playEpisode; its failure and success runnables set the
     * EpisodeInfo pre-roll codes before playEpisode is posted again.
     */
    @Inject
    private PrerollAudioHelper prerollAudioHelper;

    /**
     * Holds the current traffic id, the play-all flag and the service snapshot that playTraffic
     * hands over before traffic takes the player.
     */
    @Inject
    private TrafficHelper trafficHelper;

    /**
     * Fetches location and weather for startWeatherAudio; stopWeatherAudio increments its request
     * counter before stopping.
     */
    @Inject
    private WeatherHelper weatherHelper;

    /**
     * Supplies the alarm intro URL read by playPlarmIntro.
     */
    @Inject
    private AlarmIntroHelper alarmIntroHelper;

    /**
     * Receives a numbered call for many MediaPlayerService events before the filters run, and in
     * doPlayEpisode may replace episodeInfo through prepareTestData.
     */
    @Inject
    private TestingHelper testingHelper;

    /**
     * Final consumer of UI messages, reached directly from updateViewAfterResume or through the
     * local broadcast handled by audioServiceReceiver.
     */
    @Inject
    private UiManager uiManager;

    /**
     * Delay and period, 10 000 ms, of the timer that saves the podcast app position while context
     * 9 is playing.
     */
    public static final long STORE_PODCAST_APP_POSITION_PERIOD = 10 * 1000;
    /**
     * Default SharedPreferences keys that storePodcastAppCurrentPosition writes and initialize
     * reads back to resume the last podcast app episode.
     */
    public static final String SHARED_PODCAST_APP_LAST_POSITION = "SHARED_PODCAST_APP_LAST_POSITION";
    public static final String SHARED_PODCAST_APP_LAST_ID = "SHARED_PODCAST_APP_LAST_ID";

    /**
     * Guarded by this object's monitor in the start and stop methods; the timer task cancels it
     * once the service leaves context 9.
     */
    private Timer storePodacstAppPositionTimer;
    /**
     * Loaded from preferences in initialize and used once by doPlayEpisode as the start position
     * while podcastAppNeedRestore is set.
     */
    private int lastPodcastAppPosition = 0;
    /**
     * Id of the last podcast app episode; runNextPlay passes it to createPodcastListFromSlider to
     * choose the episode to resume.
     */
    private String lastPodcastAppEpisodeId = null;
    /**
     * Set by initialize and by stopping a podcast app episode, and cleared by doPlayEpisode once
     * the saved position has been used, so later podcast app episodes start at 0.
     */
    private boolean podcastAppNeedRestore = false;

    /**
     * Initialized with an event logger in initialize, and stopped when the stream stops, when an
     * episode replaces the radio, and on dispose.
     */
    @Inject
    private NielsenHelper nielsenHelper;

    /**
     * Holds the breaking news and pre-roll audio state codes, their request times and intervals,
     * and the ad-video and news-played flags that decide each runNextPlay pass; initialize loads
     * it from storage.
     */
    @Inject
    private StateController stateController;

    /**
     * Snapshot of episodeInfo that changeEpisodeUrl takes just before overwriting it.
     */
    private EpisodeInfo previousEpisodeInfo = new EpisodeInfo();
    /**
     * Episode URL, id, play context and pre-roll progress that playEpisode works from;
     * restoreCurrent writes its fields directly, and doPlayEpisode may swap the object for test
     * data.
     */
    private EpisodeInfo episodeInfo = new EpisodeInfo();

    /**
     * Ordered playlist used for next/previous switching; episodesSet mirrors its ids so that
     * addEpisodesToPlayList skips duplicates.
     */
    private DownloadMaster episodesPlaylist = new DownloadMaster();
    private HashSet<String> episodesSet = new HashSet<>();
    /**
     * Recomputed from currentEpisode on every switch; clearEpisodesPlaylist sets it to -1.
     */
    private int episodePlaylistIndex = 0;

    /**
     * Staging list filled from podcast data or from the slider; playEpisode moves it into the
     * playlist when a new episode starts. It is guarded by its own monitor, not by this object's.
     */
    private ArrayList<DownloadItem> episodesPlaylistCandidate = new ArrayList<>();

    public void clearEpisodesPlaylistCandidate() {
        synchronized (episodesPlaylistCandidate) {
            episodesPlaylistCandidate.clear();
        }
    }

    /**
     * Wraps each episode of podcastEpisode in a DownloadItem that carries the podcast name, image,
     * track name and pre-roll settings. A null podcast or a null episode list adds nothing. Items
     * are only staged here and reach the playlist the next time playEpisode starts a new episode.
     */
    public void addEpisodesPlaylistCandidate(PodcastEpisode podcastEpisode, String trackName) {
        synchronized (episodesPlaylistCandidate) {
            if (podcastEpisode != null && podcastEpisode.getEpisodes() != null) {
                for (Episode episode : podcastEpisode.getEpisodes()) {
                    DownloadItem p = new DownloadItem();
                    p.setEpisode(episode);
                    p.setPodcastId(podcastEpisode.getPodcastId());
                    p.setPodcastDescription(podcastEpisode.getPodcastDescription());
                    p.setPodcastName(podcastEpisode.getPodcastName());
                    p.setPodcastImgUrl(podcastEpisode.getImgUrl());
                    p.setPodcastImgMd5(podcastEpisode.getImgUrlMd5());
                    p.setPodcastImgHeight(podcastEpisode.getImgHeight());
                    p.setPodcastImgWidth(podcastEpisode.getImgWidth());
                    p.setTrackName(trackName);
                    //Preroll data
                    p.setPodcastPreRollAudioUrl(podcastEpisode.getPreRollAudioUrl());
                    p.setPodcastPreRollVideoPeriod(podcastEpisode.getPreRollVideoRestartTimeout());
                    p.setPodcastPreRollAudioVideoState(podcastEpisode.getPreRollVideoPreRollAudio());
                    p.setAdInterstitialData(podcastEpisode.extractPreRollVideoData());
                    episodesPlaylistCandidate.add(p);
                }
            }
        }
    }

    /**
     * Appends only items whose id is not yet in episodesSet and keeps the first occurrence's
     * order; for example, adding ids a, b, a to an empty playlist gives a, b.
     */
    public void addEpisodesToPlayList(ArrayList<DownloadItem> list) {
        synchronized (this) {
            for (DownloadItem item : list) {
                if (episodesSet.add(item.getId())) {
                    episodesPlaylist.getItems().add(item);
                }
            }
        }
    }

    /**
     * -1 marks no position; both switching methods assign a fresh index before reading it.
     */
    public void clearEpisodesPlaylist() {
        synchronized (this) {
            episodesSet.clear();
            episodesPlaylist.getItems().clear();
            episodePlaylistIndex = -1;
        }
    }

    /**
     * Removes the id from both the list and the set, so the same id can be added again later.
     */
    public void removeEpisodeFormPlaylist(String id) {
        synchronized (this) {
            episodesPlaylist.removeItemWithId(id);
            episodesSet.remove(id);
        }
    }

    /**
     * Builds a playable item from a slider cell: the cell URL becomes the episode audio URL, the
     * getLine1 and getLine2 texts become title and description, and the id gets the prefix from
     * sliderIdToPodcastSliderId. The item is marked load complete, its podcast fields are empty
     * strings, and null input returns null.
     */
    public static DownloadItem sliderItemToDownloadItem(SliderMasterItem source) {
        if (source == null) return null;
        DownloadItem p = new DownloadItem();
        Episode e = new Episode();
        e.setAudioUrl(source.getCellAtnUrl());
        e.setEpisodeTitle(source.getLine1());
        e.setEpisodeDescription(source.getLine2());
        e.setId(AudioServiceController.sliderIdToPodcastSliderId(source));
        e.setLoadComplete(true);

        p.setEpisode(e);
        p.setPodcastId("");
        p.setPodcastDescription("");
        p.setPodcastName("");
        p.setPodcastImgUrl(source.getCellAtnImg());
        p.setPodcastImgMd5(source.getCellAtnImgMd5());
        p.setPodcastImgHeight(source.getCellAtnImgHeigh());
        p.setPodcastImgWidth(source.getCellAtnImgWidth());
        p.setTrackName("");

        return p;
    }

    /**
     * Reverse of sliderItemToDownloadItem; the id loses its six-character prefix. An id built from
     * getSliderCellId round-trips to that cell id, but one built from the cell URL comes back
     * URL-encoded.
     */
    public static SliderMasterItem downloadsItemToSliderItem(DownloadItem source) {
        if (source == null) return null;
        SliderMasterItem smt = new SliderMasterItem();
        Episode e = source.getEpisode();
        smt.setCellAtnUrl(e.getAudioUrl());
        smt.setLine1(e.getEpisodeTitle());
        smt.setLine2(e.getEpisodeDescription());
        smt.setSliderCellId(AudioServiceController.podcastSliderIdToSliderId(source.getId()));
        smt.setCellAtnImg(source.getPodcastImgUrl());
        smt.setCellAtnImgMd5(source.getPodcastImgMd5());
        smt.setCellAtnImgHeigh(source.getPodcastImgHeight());
        smt.setCellAtnImgWidth(source.getPodcastImgWidth());
        return smt;
    }

    /**
     * Passed to the switch callback: the episode that was current when switching ran, and the
     * chosen neighbour, which is null when the playlist is empty.
     */
    public static class SwitchEpisodeInfo {
      public DownloadItem currentEpisode;
      public DownloadItem nextEpisode;
      public SwitchEpisodeInfo(DownloadItem currentEpisode, DownloadItem nextEpisode) {
          this.currentEpisode = currentEpisode;
          this.nextEpisode = nextEpisode;
      }
    }

    public DownloadItem getCurrentEpisode() {
        return currentEpisode;
    }

    public void setCurrentEpisode(DownloadItem currentEpisode) {
        this.currentEpisode = currentEpisode;
    }


    /**
     * Finds the current episode's index, using 0 when there is no current episode or it is missing
     * from the list, then steps one forward or back with wrap-around. With 3 items and index 2,
     * next gives 0; from index 0, previous gives 2; a missing episode counts as index 0, so next
     * yields item 1. Nothing is played here: the result is posted to the handler inside
     * onComplete.
     */
    public void switchToNextOrPreviousEpisode(RunnableWithParams<SwitchEpisodeInfo> onComplete, boolean toNext) {
        DownloadItem next = null;
        synchronized (this) {
            if(currentEpisode != null) {
                episodePlaylistIndex = episodesPlaylist.getItemIndexById(currentEpisode.getId());
                if(episodePlaylistIndex < 0) episodePlaylistIndex = 0;
            } else {
                episodePlaylistIndex = 0;
            }
            if(toNext) {
                episodePlaylistIndex++;
                if(episodePlaylistIndex >= episodesPlaylist.size()) episodePlaylistIndex = 0;
            } else {
                episodePlaylistIndex--;
                if(episodePlaylistIndex < 0) episodePlaylistIndex = episodesPlaylist.size() - 1;
            }
            if(episodePlaylistIndex >= 0 && episodePlaylistIndex < episodesPlaylist.size()) {
                next = episodesPlaylist.getItems().get(episodePlaylistIndex);
            }
        }
        onComplete.setParam(new SwitchEpisodeInfo(currentEpisode, next));
        handlerWrapper.post(onComplete);
    }

    /**
     * Plays the local file only when the download finished without errors and the file still
     * exists; otherwise it streams the episode's audio URL. changeEpisodeUrl resets the pre-roll
     * code, so playEpisode first requests episodePrerollUrl when it is not empty.
     */
    public void playDownloadItem(DownloadItem nextEpisode, String episodePrerollUrl, int playContext) {
        if(nextEpisode.isDownloadComplete() && !nextEpisode.hasDownloadErrors() && nextEpisode.checkFileExist()) {
            //Контент скачан, и его можно воспроизводить
            changeEpisodeUrl(nextEpisode.getId(), nextEpisode.getFilePath(), episodePrerollUrl, playContext);
        } else {
            //Контент еще не скачан или не скачался, и его нужно воспроизводить потоком
            changeEpisodeUrl(nextEpisode.getId(), nextEpisode.getEpisode().getAudioUrl(), episodePrerollUrl, playContext);
        }
        // Set before playEpisode, so next/previous switching and podcast app position saving see
        // the new item.
        currentEpisode = nextEpisode;
        playEpisode();
    }

    /**
     * An unknown id falls back to the first playlist item, which starts in context 1 with its own
     * pre-roll URL.
     */
    public void switchAndStartItemFromList(String id) {
        DownloadItem item = null;
        synchronized (this) {
            episodePlaylistIndex = episodesPlaylist.getItemIndexById(id);
            if(episodePlaylistIndex < 0) episodePlaylistIndex = 0;
            item = episodesPlaylist.getItems().get(episodePlaylistIndex);
            playDownloadItem(item, item.getPodcastPreRollAudioUrl(), 1);
        }
    }

    /**
     * Хэндлер для вывода сообщений в контексте UI потока
     */
    private HandlerWrapper handlerWrapper;

    /**
     * Данные с BreakingNews
     */
    private BreakingNews breakingNews;

    /**
     * Индекс следующей проигрываемой новости
     */
    private int currentBreakingNews = 0;

    /**
     * Контроллер закрыт
     */
    private boolean isClosed;

    /**
     * Аудио менеджер
     */
    private static AudioManager audioManager;

    /**
     * String resource passed as the first playNative argument for stream pre-roll and news items;
     * episodes, weather, traffic and the alarm intro pass an empty string.
     */
    @InjectResource(R.string.default_play_context)
    private String defaultPlayContext;

    @Inject
    private EpisodeHistoryController historyController;

    /**
     * Set by configure and read by the public initialize, so configure must run first.
     */
    private ControllerInitializer audioParams;

    /**
     * Fields are filled by injection; nothing is usable until configure and initialize have run.
     */
    public AudioServiceController() {
    }

    @Inject
    private StorageDAO storageDAO;

    /**
     * Uses the static AudioManager that initialize stores; a volume of -1 lets the platform choose
     * the effect volume.
     */
    public static void playClickSound() {
        audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, -1);
    }

    public void log(String message) {
        LogFactory.get().i(AudioServiceController.class, message);
    }

    private void log_e(String message) {
        LogFactory.get().e(AudioServiceController.class, message);
    }

    private void log_e(String message, Throwable exception) {
        LogFactory.get().e(AudioServiceController.class, message, exception);
    }

    /**
     * Builds a log label such as "Episode(1)"; codes without a name here, such as 6 or 8, become
     * "Unknown(6)" and "Unknown(8)".
     */
    public static String contextToStr(int context) {
        String text;
        switch (context) {
            case 0:
                text = "Stream";
                break;
            case 1:
                text = "Episode";
                break;
            case 2:
                text = "PreRoll";
                break;
            case 4:
                text = "News";
                break;
            case 9:
                text = "PodcastApp";
                break;
            default:
                text = "Unknown";
        }
        return text + "(" + context + ")";
    }

    /**
     * Устарнавливает состояние экрана после Resume
     */
    public void updateViewAfterResume() {
        // Sends the same message code to UI categories 10 and 25 directly to UiManager, without a
        // broadcast; the code differs for radio buffering, radio playing and anything else,
        // including episodes.
        if (isRadioPlaying()) {
            if (isBuffering()) {
                uiManager.receiveMessage(10, 50, null);
                uiManager.receiveMessage(25, 50, null);
            } else {
                uiManager.receiveMessage(10, 10, null);
                uiManager.receiveMessage(25, 10, null);
            }
        } else {
            uiManager.receiveMessage(10, 30, null);
            uiManager.receiveMessage(25, 30, null);
        }
    }

    /**
     * Guards unregistering in dispose, since initialize registers both receivers together and sets
     * this once.
     */
    private boolean mediaServiceReceiverIsRegister = false;

    /**
     * Обработчики событий из аудио сервиса
     */
    private BroadcastReceiver mediaServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events are ignored after dispose, which sets the facade to null.
            if (mediaServiceFacade != null) {

                String action = intent.getAction();
                // The service tags each event with its play context, and only the filters
                // registered for that context are consulted; a missing extra gives -1.
                int playingContext = intent.getIntExtra("context", -1);
                int stopContext = intent.getIntExtra("stop_context", -1);
                // Filters are tried in registration order and the first one that returns true
                // consumes the event, so later filters never see it; when none returns true, the
                // event has no further effect.
                ArrayList<MediaServiceFilter> set = mediaServiceFilters.get(playingContext);

                if (MediaPlayerService.BUFFERING_NATIVE_ACTION.equals(action)) {
                    if (set != null) {
                        for (MediaServiceFilter f : set) {
                            if (f.onBufferingNative()) {
                                log("Buffering native. by:" + f.getName());
                                return;
                            }
                        }
                    }
                } else if (MediaPlayerService.BUFFERING_CLIB_ACTION.equals(action)) {
                    if (set != null) {
                        for (MediaServiceFilter f : set) {
                            if (f.onBufferingClib()) {
                                log("Buffering clib. by:" + f.getName());
                                return;
                            }
                        }
                    }
                } else if (MediaPlayerService.STREAM_BUFERRING_ACTION.equals(action)) {
                    if (set != null) {
                        // The percent defaults to 0 when the extra is missing.
                        int p = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
                        for (MediaServiceFilter f : set) {
                            if (f.onStreamBuffering(p)) {
                                log("Stream Buffering percent (" + Integer.toString(p) + ") :" + f.getName());
                                return;
                            }
                        }
                    }
                } else if (MediaPlayerService.START_NATIVE_ACTION.equals(action)) {
                    if (set != null) {
                        // testingHelper sees each start event and the filter list before any
                        // filter runs.
                        testingHelper.test(6110, set);
                        for (MediaServiceFilter f : set) {
                            if (f.onStartNative()) {
                                log("Start native. by:" + f.getName());
                                return;
                            }
                        }
                    }
                } else if (MediaPlayerService.STOP_NATIVE_ACTION.equals(action)) {
                    if (set != null) {
                        // The native position defaults to -1 when absent, and the stop context is
                        // forwarded to the filters unchanged.
                        int p = intent.getIntExtra("native_position", -1);
                        testingHelper.test(6111, set, stopContext, p);
                        for (MediaServiceFilter f : set) {
                            if (f.onStopNative(stopContext, p)) {
                                log("Stop native. by:" + f.getName());
                                return;
                            }
                        }
                    }
                } else if (MediaPlayerService.PAUSE_NATIVE_ACTION.equals(action)) {
                    if (set != null) {
                        int p = intent.getIntExtra("native_position", -1);
                        testingHelper.test(6112, set, p);
                        for (MediaServiceFilter f : set) {
                            if (f.onPauseNative(p)) {
                                log("Pause native. by:" + f.getName());
                                return;
                            }
                        }
                    }
                } else if (MediaPlayerService.RESUME_NATIVE_ACTION.equals(action)) {
                    if (set != null) {
                        testingHelper.test(6113, set);
                        for (MediaServiceFilter f : set) {
                            if (f.onResumeNative()) {
                                log("Resume native. by:" + f.getName());
                                return;
                            }
                        }
                    }
                } else if (MediaPlayerService.BUFFER_UPDATE_ACTION.equals(intent.getAction())) {
                    if (set != null) {
                        int p = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
                        for (MediaServiceFilter f : set) {
                            if (f.onBufferingPercentNative(p)) {
                                return;
                            }
                        }
                    }
                } else if (MediaPlayerService.START_CLIB_ACTION.equals(action)) {
                    if (set != null) {
                        testingHelper.test(6114, set);
                        for (MediaServiceFilter f : set) {
                            if (f.onStartClib()) {
                                log("Start clib. by:" + f.getName());
                                return;
                            }
                        }
                    }
                } else if (MediaPlayerService.STOP_CLIB_ACTION.equals(action)) {
                    if (set != null) {
                        testingHelper.test(6115, set, stopContext);
                        for (MediaServiceFilter f : set) {
                            if (f.onStopClib(stopContext)) {
                                log("Stop clib. by:" + f.getName());
                                return;
                            }
                        }
                    }
                } else if (MediaPlayerService.RECONNECTED_STREAM_ACTION.equals(action)) {
                    // Reconnect and every action below it are handled here directly and never
                    // reach the filters.
                    log("Reconnect stream, context=" + contextToStr(playingContext));
                    testingHelper.test(6116, set, playingContext);
                    updateUi(10, 60);
                } else if ("com.mirabex.tunekast3.errorNotifyStop".equals(action)) {
                    log("Error - notify stop action - call stream_error broadcast, context=" + playingContext);
                    boolean needShow = intent.getBooleanExtra("SHOW_ERROR_MESSAGE", true);
                    if (needShow) {
                        log("receive stream error, and show error message");
                        testingHelper.test(6117, set, playingContext);
                        CustomToast.showToast(appContext, appContext.getString(R.string.stream_error_message));
                        updateUi(10, 100);
                    } else {
                        log("receive stream error, but no need to show message");
                    }
                    callStreamAlertUrl();
                } else if (MediaPlayerService.NEED_RESTART_ACTION.equals(action)) {
                    // Restarts are throttled: a restart happens only if more than 1300 ms have
                    // passed since the last one, so a second request 900 ms after a restart is
                    // only logged.
                    long now = Calendar.getInstance().getTimeInMillis();
                    long sub = now - lastResetServiceTime;
                    testingHelper.test(6118, set, sub, playingContext);
                    if (sub > MAX_RESTART_SERVICE_DELLAY) {
                        restartService();
                    } else {
                        log("Need restart service, but the previous restart has been recently (" + sub + ")");
                    }
                } else if ("com.mirabex.KZENFM.VideoActivity.StartAction".equals(action)) {
                    log("video started, context=" + contextToStr(playingContext));
                    testingHelper.test(6119, set);
                    if (isPlaying()) {
                        if (isRadio()) {
                            log("stop radio");
                            pauseRadio();
                            streamInterrupt = true;
                        } else {
                            int c = getRawAudioServiceContext();
                            if (c == 1) {
                                log("stop episode");
                                stopEpisode();
                            } else if(c == 9) {
                                log("pause podcast app");
                                streamInterrupt = true;
                                pauseEpisode();
                            }
                        }
                    }
                } else if ("com.mirabex.KZENFM.VideoActivity.StopAction".equals(action)) {
                    log("video stopped, context=" + contextToStr(playingContext));
                    testingHelper.test(6120, set);
                    if (isStreamInterrupt()) {
                        log("resume radio or podcast app after video");
                        runNextPlay();
                    }
                }
            }
        }
    };

    /**
     * Интент фильтер для обработчика UI событий AudioServiceController
     */
    private IntentFilter getUiIntentFilter() {
        IntentFilter intentFilterr = new IntentFilter();
        intentFilterr.addAction(ACTION_UPDATE_PLAYER_UI);
        return intentFilterr;
    }


    /**
     * Перестартовать аудио сервис
     */
    private void restartService() {
        // The time is saved first, so a restart request that arrives during this restart is
        // throttled. The snapshot must be taken before dispose, because dispose stops the audio
        // and clears the facade that storeCurrent reads.
        lastResetServiceTime = Calendar.getInstance().getTimeInMillis();

        ObjectManagerHelper managerHelper = this.managerHelper;
        StorageDAO storageDAO = this.storageDAO;
        Context context = appContext;

        Object backup = storeCurrent();
        dispose();

        // Rebuilds the managed objects through ObjectManagerHelper.Builder with the saved context
        // and storage, then replays the snapshot on this controller, so audio that was playing
        // restarts in its old kind.
        ObjectManagerHelper.Builder.
                create(context, managerHelper, 3).
                setStorageDAO(storageDAO).
                prepareAll();
        restoreCurrent(backup);
        updateUi(20, 30);
    }

    /**
     * Отправить событие об ошибке стрима (только для US)
     */
    private void callStreamAlertUrl() {
        // Looks up the country from the geo-IP service first and calls streamAlertUrl only when
        // the code equals US, ignoring case; the call runs on its own NotifyStreamAlert thread and
        // its result is discarded. Timeouts and errors are only logged.
        mirabexHttpUtils.getGeoIpInfo_telize(handlerWrapper, new DataCallback<GeoIpInfo>() {
            @Override
            public void onTimeout(SocketTimeoutException e) {
                log_e("Try notify StreamAlert: get geiIp Timeout", e);
            }

            @Override
            public void onReady(GeoIpInfo data) {
                if (data != null) {
                    if (data.getCountryCode() != null && "US".equalsIgnoreCase(data.getCountryCode())) {
                        log("Try notify StreamAlert: stream alert url:" + streamAlertUrl + ", info:" + data);
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                log("Try notify StreamAlert: call stream alert url");
                                MirabexHttpUtils.downloadString(streamAlertUrl);
                            }
                        }, "NotifyStreamAlert");
                        t.start();
                    } else {
                        log("Try notify StreamAlert: county code is not US, info:" + data);
                    }
                } else {
                    log_e("Try notify StreamAlert: received data is null");
                }
            }

            @Override
            public void onError(Exception e) {
                log_e("Try notify StreamAlert: get geiIp Error", e);
            }
        });
    }


    /**
     * Лист фильтров управления аудио сервисом
     */
    private HashMap<Integer, ArrayList<MediaServiceFilter>> mediaServiceFilters = new HashMap<>();

    /**
     * Добавить фильтр аудио сервиса
     */
    public void registerMediaServiceFilter(MediaServiceFilter filter) {
        // Filters are grouped by getFilterContext into lists created on first use; a filter added
        // twice is consulted twice.
        if (filter != null) {
            Integer context = filter.getFilterContext();
            ArrayList<MediaServiceFilter> set = mediaServiceFilters.get(context);
            if (set == null) {
                set = new ArrayList<MediaServiceFilter>();
                mediaServiceFilters.put(context, set);
            }
            set.add(filter);
        }
    }

    /**
     * Удалить фильтр аудио сервиса из обработки
     */
    public void unregisterMediaServiceFilter(MediaServiceFilter filter) {
        // Removes one occurrence; an empty list stays in the map and behaves like a missing one in
        // the receiver.
        if (filter != null) {
            Integer context = filter.getFilterContext();
            ArrayList<MediaServiceFilter> set = mediaServiceFilters.get(context);
            if (set != null) {
                set.remove(filter);
            }
        }
    }

    /**
     * Clearing first means each initialize call starts from one new filter of each kind;
     * registration order decides which filter sees an event first when two share a context.
     */
    public void initializeMediaServiceFilters() {
        mediaServiceFilters.clear();
        MediaServiceRadioFilter radio = new MediaServiceRadioFilter(this);
        registerMediaServiceFilter(radio);
        radio.setNielsenHelper(nielsenHelper);
        MediaServiceEpisodeFilter episode = new MediaServiceEpisodeFilter(this);
        registerMediaServiceFilter(episode);
        MediaServicePodcastAppFilter podcastApp = new MediaServicePodcastAppFilter(this);
        registerMediaServiceFilter(podcastApp);
        MediaServiceAdBeforeStreamFilter adAudio = new MediaServiceAdBeforeStreamFilter(this);
        registerMediaServiceFilter(adAudio);
        MediaServiceBreakingNewsFilter breakingNews = new MediaServiceBreakingNewsFilter(this);
        registerMediaServiceFilter(breakingNews);
        MediaServiceWeatherAudioFilter weatherAudio = new MediaServiceWeatherAudioFilter(this);
        registerMediaServiceFilter(weatherAudio);
        MediaServiceAlarmIntroFilter alarmIntro = new MediaServiceAlarmIntroFilter(this);
        registerMediaServiceFilter(alarmIntro);
        MediaServiceTrafficAudioFilter trafficAudio = new MediaServiceTrafficAudioFilter(this);
        registerMediaServiceFilter(trafficAudio);
    }

    /**
     * Интент фильтер для обработчика событий MediaPlayerService
     */
    private IntentFilter getIntentFilter() {
        // Lists the fifteen actions the receiver branches on; an action left out here would never
        // reach onReceive.
        IntentFilter intentFilterr = new IntentFilter();
        intentFilterr.addAction(MediaPlayerService.BUFFERING_NATIVE_ACTION);
        intentFilterr.addAction(MediaPlayerService.START_NATIVE_ACTION);
        intentFilterr.addAction(MediaPlayerService.STOP_NATIVE_ACTION);
        intentFilterr.addAction(MediaPlayerService.PAUSE_NATIVE_ACTION);
        intentFilterr.addAction(MediaPlayerService.RESUME_NATIVE_ACTION);
        intentFilterr.addAction(MediaPlayerService.BUFFER_UPDATE_ACTION);
        intentFilterr.addAction(MediaPlayerService.BUFFERING_CLIB_ACTION);
        intentFilterr.addAction(MediaPlayerService.STREAM_BUFERRING_ACTION);
        intentFilterr.addAction(MediaPlayerService.START_CLIB_ACTION);
        intentFilterr.addAction(MediaPlayerService.STOP_CLIB_ACTION);
        intentFilterr.addAction(MediaPlayerService.RECONNECTED_STREAM_ACTION);
        intentFilterr.addAction("com.mirabex.tunekast3.errorNotifyStop");
        intentFilterr.addAction(MediaPlayerService.NEED_RESTART_ACTION);
        intentFilterr.addAction("com.mirabex.KZENFM.VideoActivity.StartAction");
        intentFilterr.addAction("com.mirabex.KZENFM.VideoActivity.StopAction");
        return intentFilterr;
    }

    /**
     * Отправить сообщение на экран через локальный броадкаст
     */
    public void updateUi(int eventType, int messageType, Bundle bundle) {
        // Sent through LocalBroadcastManager, so delivery happens on the main thread after this
        // call returns. Bundle extras are merged after the two ints, so a key equal to either
        // extra name would overwrite it.
        Intent intent = new Intent(ACTION_UPDATE_PLAYER_UI);
        intent.putExtra(EXTRA_CATEGORY, eventType);
        intent.putExtra(EXTRA_ACTION, messageType);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Обновить вюшку на экране - упрощенный метод
     */
    public void updateUi(int eventType, int messageType) {
        updateUi(eventType, messageType, null);
    }

    /**
     * The state predicates below map facade states 1, 2, 3 and 0 to playing, buffering, paused and
     * stopped; without a facade each returns false, so a disposed controller is neither playing
     * nor stopped.
     */
    public boolean isPlaying() {
        if (mediaServiceFacade != null) {
            return mediaServiceFacade.getState() == 1;
        }
        return false;
    }

    public boolean isBuffering() {
        if (mediaServiceFacade != null) {
            return mediaServiceFacade.getState() == 2;
        }
        return false;
    }

    public boolean isPaused() {
        if (mediaServiceFacade != null) {
            return mediaServiceFacade.getState() == 3;
        }
        return false;
    }

    public boolean isStopped() {
        if (mediaServiceFacade != null) {
            return mediaServiceFacade.getState() == 0;
        }
        return false;
    }

    public boolean isPlayingOrBuffering() {
        if (mediaServiceFacade != null) {
            int s = mediaServiceFacade.getState();
            return s == 1 || s == 2;
        }
        return false;
    }

    public boolean isPausedOrStopped() {
        if (mediaServiceFacade != null) {
            int s = mediaServiceFacade.getState();
            return s == 3 || s == 0;
        }
        return false;
    }

    /**
     * Проверка, что играет аудио, не связанное с радио
     */
    public boolean isPlayingNotRadio() {
        // True when the service is playing or buffering in context 2, 4 or 6, that is audio
        // started by the pre-roll, news or weather paths rather than the stream itself; pauseRadio
        // uses it to pause such audio instead of stopping the stream.
        boolean isPreRoll = mediaServiceFacade.getContext() == 2;
        boolean isNews = mediaServiceFacade.getContext() == 4;
        boolean isWeather = mediaServiceFacade.getContext() == 6;
        if (mediaServiceFacade != null) {
            return (isPlaying() || isBuffering()) && (isPreRoll || isNews || isWeather);
        }
        return false;
    }

    /**
     * Прямой api для аудио сервиса - используется только в ситуациях, когда точно сервис ready
     */
    public boolean getRawIsMediaServiceAvalable() {
        return mediaServiceFacade != null;
    }

    /**
     * Returns 0 without a facade, which stopAnyAudio, stopEpisode and onPlayPause treat as
     * stopped.
     */
    public int getRawAudioServiceState() {
        return mediaServiceFacade != null ? mediaServiceFacade.getState() : 0;
    }

    public boolean isEpisodeOrPodcastApp() {
        return mediaServiceFacade != null ? (mediaServiceFacade.getContext() == 1 || mediaServiceFacade.getContext() == 9) : false;
    }

    public boolean isEpisode() {
        return mediaServiceFacade != null ? (mediaServiceFacade.getContext() == 1) : false;
    }
    
    public boolean isPodcastApp() {
        return mediaServiceFacade != null ? (mediaServiceFacade.getContext() == 9) : false;
    }

    /**
     * Returns 0 without a facade; 0 is also the stream context, so this value alone does not tell
     * a missing facade from radio.
     */
    public int getRawAudioServiceContext() {
        return mediaServiceFacade != null ? mediaServiceFacade.getContext() : 0;
    }

    @Override
    public boolean isInitialized() {
        return !isClosed;
    }

    @Override
    public void configure(Context context, Object initializer) {
        audioParams = (ControllerInitializer)initializer;
        if(audioParams == null) {
            log("configure: audioParams == null");
        } else {
            if(audioParams.stationType == 0) {
                if(audioParams.getStreamUrlList() == null) {
                    log("configure: audioParams.getStreamUrlList() == null");
                } else {
                    log("configure: audioParams.getStreamUrlList().size() = " + audioParams.getStreamUrlList().size());
                }
            } else {
                if(audioParams.sliderMaster == null) {
                    log("configure: Slider master == null");
                } else {
                    log("configure: Slider master size: " + audioParams.sliderMaster.getSliderMasterItems().size());
                }
            }
        }
    }

    @Override
    public void initialize(Context context, int initializationContext) {
        Context app = context.getApplicationContext();
        initialize(audioParams.getStationType(), app, audioParams.getStreamUrlList(), audioParams.getSliderMaster(), audioParams.getPrerollAudioUrl(), audioParams.getBreakingNewsUrl(), audioParams.getStreamAlertUrl());
    }

    /**
     * Filters and the handler are created before the facade and the receivers, so the first events
     * and ready callbacks find them in place.
     */
    private void initialize(final int stationType, Context appContext, List<String> streamUrlList, SliderMaster sliderMaster, String prerollAudioUrl, String breakingNewsUrl, String streamAlertUrl) {
        // Type 0 plays the stream URL list in runNextPlay, and any other type plays from the
        // slider; type 3 also sets the service start context to 9 and stages the slider items
        // below.
        this.stationType = stationType;

        initializeMediaServiceFilters();
        this.appContext = appContext;
        isClosed = false;
        // Wraps a Handler on the main looper; the network replies, play retries and timer ticks in
        // this class are posted through it.
        handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), this);
        this.streamUrlList.clear();
        if (streamUrlList != null) {
            log("initialize: streamUrlList.size() = " + streamUrlList.size());
            this.streamUrlList.addAll(streamUrlList);
        } else {
            log("initialize: streamUrlList == null");
        }
        this.sliderMaster = sliderMaster;
        this.prerollAudioUrl = prerollAudioUrl;
        this.breakingNewsUrl = breakingNewsUrl;
        this.streamAlertUrl = streamAlertUrl;
        //Чистим, данные, полученные с прошлого, запуска
        breakingNews = null;
        preRollAudioData = null;
        //Восстанавливаем последний эпизод podcast app
        podcastAppNeedRestore = true;
        // The saved id and position come from default SharedPreferences, written by
        // storePodcastAppCurrentPosition; when they are absent the values are null and 0.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        lastPodcastAppEpisodeId = prefs.getString(AudioServiceController.SHARED_PODCAST_APP_LAST_ID, null);
        lastPodcastAppPosition = prefs.getInt(AudioServiceController.SHARED_PODCAST_APP_LAST_POSITION, 0);
        // The stored state is loaded, then the per-launch news and pre-roll codes are set to 0 and
        // the played flags to false, so each launch passes through the news and ad steps of
        // runNextPlay again, subject to their intervals.
        stateController.setAppContext(appContext);
        stateController.load();
        //Сбрасываем данные по breaking news и преролам
        stateController.setBreakingNewsState(0);
        stateController.setPreRollAudioState(0);
        stateController.setBreakingNewsPlayed(false);
        stateController.setAudioAdPlayed(false);
        //Если время устарело из за перезагрузки, то сбрасываем счетчик
        if(SystemClock.elapsedRealtime() < stateController.getLastRequestBreakingNewsTime()) {
            stateController.setLastRequestBreakingNewsTime(0);
        }
        if(SystemClock.elapsedRealtime() < stateController.getLastRequestPreRollVideoTime()) {
            stateController.setLastRequestPreRollAudioTime(0);
        }
        // The facade is created and injected by hand only when injection supplied none or dispose
        // has cleared it, as happens during restartService.
        if (mediaServiceFacade == null) {
            mediaServiceFacade = new MediaServiceFacade();
            RoboInjector injector = RoboGuice.getInjector(appContext);
            injector.injectMembers(mediaServiceFacade);
        }
        // The facade gets the same handler wrapper, and isReadyAsync delivers its ready callback
        // through it.
        mediaServiceFacade.initialize(appContext, handlerWrapper);
        // The start context is set only once the service reports ready; types other than 0 and 3
        // leave it unchanged.
        mediaServiceFacade.isReadyAsync(new Runnable() {
            @Override
            public void run() {
                if(stationType == 0) {
                    mediaServiceFacade.setServiceStartContext(0);
                } else if(stationType == 3) {
                    mediaServiceFacade.setServiceStartContext(9);
                }
            }
        }, handlerWrapper);
        // Stored in a static field so that the static playClickSound can reach it.
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
        // Both receivers are local to the app; dispose unregisters them using the flag set just
        // below.
        broadcastManager.registerReceiver(mediaServiceReceiver, getIntentFilter());
        broadcastManager.registerReceiver(audioServiceReceiver, getUiIntentFilter());
        mediaServiceReceiverIsRegister = true;
        // For type 3 the playlist is cleared and the slider's audio cells are staged at once; the
        // returned item is not used here.
        if(stationType == 3) {
            createPodcastListFromSlider(null);
        }
        //Nielsen initialize
        nielsenHelper.initializeSdk(appContext, new NielsenHelper.NielsenEventListener() {
            @Override
            public void onEvent(long time, int event, String message) {
                LogFactory.get().i(NielsenHelper.class, "Nielsen (" + event + ") " + message);
            }
        });
        // Copying the alarm sounds reads assets and writes files, so it runs on a background
        // thread; prepareAlarm falls back to the asset when the copy is not there yet.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkAndCopyAudioFilesFromAssets();
            }
        }).start();
        log("Initialize");
    }

    @Override
    public void dispose() {
        // Timers are stopped first, then any audio is stopped through the normal pause and stop
        // paths while the facade still exists; only after that is the facade destroyed and set to
        // null.
        stopStorePodacstAppPositionTimer();
        //Остановка таймера для обновления картинки "Breaking news"
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        stopAnyAudio();

        if (handlerWrapper != null) {
            handlerWrapper.dispoce();
        }
        if (nielsenHelper != null) {
            nielsenHelper.stop();
        }
        if (mediaServiceFacade != null) {
            mediaServiceFacade.onDestroy();
            mediaServiceFacade = null;
        }
        // The alarm player is stopped and released here as well, independent of the media service.
        if (additionalMediaPLayer != null) {
            additionalMediaPLayer.stop();
            additionalMediaPLayer.release();
            additionalMediaPLayer = null;
        }
        isClosed = true;
        isMediaPlayerPrepeared = false;
        if (stateController != null) {
            stateController.clearOnResume();
        }
        // Receivers are unregistered only if initialize registered them and they have not been
        // unregistered yet.
        if (mediaServiceReceiverIsRegister) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(mediaServiceReceiver);
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(audioServiceReceiver);
            mediaServiceReceiverIsRegister = false;
        }
        if (streamUrlList != null) streamUrlList.clear();
        // Both episode records are emptied, so a later playEpisode finds no URL and does nothing
        // until changeEpisodeUrl or restoreCurrent fills them.
        if (episodeInfo != null) {
            episodeInfo.changeEpisode(null);
            episodeInfo.changePrerollStateAndUrl(null);
        }
        if (previousEpisodeInfo != null) {
            previousEpisodeInfo.changeEpisode(null);
            previousEpisodeInfo.changePrerollStateAndUrl(null);
        }
        prerollAudioUrl = null;
        breakingNewsUrl = null;
        preRollAudioData = null;
        streamInterrupt = false;
        isMediaPlayerPrepeared = false;
        isMediaPlayerStoping = false;
        isMediaPLayerLoop = false;
    }

    @Override
    public int getName() {
        return 0;
    }

    /**
     * Изменить информацию по эпизоду
     */
    public void changeEpisodeUrl(String episodeId, String episodeUrl, String prerollUrl, int newContext) {
        // Keeps the old record in previousEpisodeInfo, then sets the new URL, context and id, and
        // resets the pre-roll to not requested with the new pre-roll URL; nothing plays until
        // playEpisode runs.
        previousEpisodeInfo.copy(episodeInfo);
        episodeInfo.changeEpisode(episodeUrl);
        episodeInfo.playContext = newContext;
        episodeInfo.changePrerollStateAndUrl(prerollUrl);
        episodeInfo.setEpisodeId(episodeId);
    }

    /**
     * Запустить трансляцию радиостанции
     */
    public void playRadio() {
        // Posts runNextPlay instead of calling it, so the cycle always runs later on the handler
        // and never inside the caller's frame.
        callNextPlay();
    }

    /**
     * Текущий запрос
     */
    private synchronized int getCurrentRequestId() {
        return currentRequestId;
    }

    /**
     * Новый, посылаемый запрос
     */
    private synchronized int setNextCurrentRequestId() {
        // Each pre-roll or news request takes a new id, and a reply acts only while its id is
        // still current. An older reply, or any reply after resetCurrentRequestId stores -1, is
        // ignored: for example, news request 5 starts, pauseRadio resets the id, and reply 5 is
        // dropped.
        currentRequestId = getNextRequestId();
        return currentRequestId;
    }

    /**
     * Сбросить текущий запрос
     */
    private synchronized void resetCurrentRequestId() {
        currentRequestId = -1;
    }

    /**
     * Следующий запрос
     */
    private synchronized int getNextRequestId() {
        // The counter starts at 0, so the first request id is 1.
        nextRequestId++;
        return nextRequestId;
    }

    /*
    Следующий трэкинг URL
     */
    private synchronized String getNextTrackingUrl(List<String> trackingUrls) {
        // Rotates through the tracking URLs one per call: with 3 URLs, successive calls return
        // indexes 0, 1, 2, 0. An empty list gives an empty string, which callPrerollTrackUrl
        // skips, and taking the index modulo the current size keeps it in range if the list length
        // changes.
        String trackingUrl = "";
        if (trackingUrls.size() > 0) {
            trackingUrl = trackingUrls.get(Math.abs(currentTrackingUrl) % trackingUrls.size());
            currentTrackingUrl = Math.abs(currentTrackingUrl + 1) % trackingUrls.size();
        }
        return trackingUrl;
    }

    /**
     * Запросить Pre roll аудио, потом запустить его
     */
    private void requestPreRollAudio() {
        // Stream pre-roll step of runNextPlay. Each non-stale outcome (data, null data, timeout,
        // error or a missing URL) posts a pre-roll code and re-enters runNextPlay, which plays the
        // ad on 2 and moves on for 3 and 6.
        log("requestPreRollAudio.");
        boolean prerollUrlNotNull = !TextUtils.isEmpty(prerollAudioUrl);
        if (prerollUrlNotNull) {
            log("request breaking news url=" + prerollAudioUrl);
            updateUi(10, 50);
            // The id is stored under the same lock that each reply takes before comparing, so a
            // reply never compares against an id that is not yet stored.
            synchronized (this) {
                final int requestId = setNextCurrentRequestId();
                log("Requesting pre roll");
                mirabexHttpUtils.getPrerollAudio(prerollAudioUrl, handlerWrapper, new DataCallback<PrerollAudio>() {
                    @Override
                    public void onTimeout(SocketTimeoutException e) {
                        log("Requesting pre-roll - onTimeout");
                        synchronized (AudioServiceController.this) {
                            if (requestId == getCurrentRequestId()) {
                                log_e("Preroll audio url timout" + e);
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public
                                    void run() {
                                        stateController.setPreRollAudioState(3);
                                        runNextPlay();
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onReady(final PrerollAudio data) {
                        log("Requesting pre-roll - onReady");
                        synchronized (AudioServiceController.this) {
                            if (requestId == getCurrentRequestId()) {
                                if (data != null) {
                                    log("received pre roll audio: " + preRollAudioData);
                                    preRollAudioData = data;
                                    // The interval arrives in seconds and is stored in
                                    // milliseconds as a long, so 300 becomes 300 000;
                                    // preRollAudioData is kept for playStreamPreRollAudio on the
                                    // next pass.
                                    stateController.setUpdateIntervalForPreRollAudio(preRollAudioData.getAudioInterval() * 1000L);
                                    handlerWrapper.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            stateController.setPreRollAudioState(2);
                                            log("Requesting pre-roll - ready - call play");
                                            runNextPlay();
                                        }
                                    });
                                } else {
                                    log("Pre roll audio: receive null");
                                    handlerWrapper.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            stateController.setPreRollAudioState(3);
                                            runNextPlay();
                                        }
                                    });
                                }
                            } else {
                                log("requestId != getCurrentRequestId(). requestId=" + requestId + ", getCurrentRequestId=" + getCurrentRequestId());
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        log("Requesting pre-roll - onError");
                        synchronized (AudioServiceController.this) {
                            log_e("Preroll audio url error" + e);
                            if (requestId == getCurrentRequestId()) {
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stateController.setPreRollAudioState(3);
                                        runNextPlay();
                                    }
                                });
                            } else {
                                log_e("Preroll audio url error and requests not equals! requestId=" + requestId + ", getCurrentRequestId=" + getCurrentRequestId());
                            }
                        }
                    }
                });
            }
        } else {
            // Even without a URL the step posts instead of recursing, and code 6 marks the ad step
            // as done so the next pass goes on to playback.
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    log("Requesting pre-roll - url is empty, call play");
                    stateController.setPreRollAudioState(6);
                    runNextPlay();
                }
            });
        }
    }

    /**
     * Запустить Pre roll
     */
    private void playStreamPreRollAudio() {
        // Plays the ad in context 2 and sets code 4, which keeps later runNextPlay passes idle
        // until onPreRollAudioFinished sets 6; missing data or an empty ad URL finishes the step
        // and continues.
        log("Play pre roll");
        if (mediaServiceFacade == null || preRollAudioData == null) {
            log("Play pre roll: no pre roll data or service is null - call finish pre roll");
            stateController.setPreRollAudioState(6);
            callNextPlay();
        } else {
            boolean preRollUrlNotNull = StringUtils.isNotEmpty(preRollAudioData.getAudioUrl());
            if (preRollUrlNotNull) {
                log("play pre roll url: " + preRollAudioData.getAudioUrl());
                stateController.setPreRollAudioState(4);
                // Starts at position 0 in context 2; the last argument is true here and for news
                // items, and false for episodes, weather, traffic and the alarm intro.
                mediaServiceFacade.playNative(defaultPlayContext, preRollAudioData.getAudioUrl(), 0, 2, true);
                //Трэк урл дергаем в новом потоке
                callPrerollTrackUrl(getNextTrackingUrl(preRollAudioData.getAudioTrackingUrls()));
            } else {
                log("play pre roll url is null - finish");
                stateController.setPreRollAudioState(6);
                callNextPlay();
            }
        }
    }

    /**
     * Сбросить время старта
     */
    public void resetStartSequence() {
        // Clears the resume state kept by stateController; playEpisode, pauseEpisode, stopEpisode
        // and pauseRadio clear it the same way.
        log("resetStartSequence");
        stateController.clearOnResume();
    }

    /**
     * Завершение проигрывания преролла
     */
    public void onPreRollAudioFinished(long stopTime, boolean nextPlay, boolean runNextPlay) {
        // A non-negative stopTime becomes the last pre-roll time that the interval check measures
        // from, while -1 keeps the previous time. nextPlay posts runNextPlay for later and
        // runNextPlay calls it at once, so passing both as true runs the cycle twice.
        log("onPreRollAudioFinished, will call next: " + nextPlay + ", will runNext: " + runNextPlay);
        if (stopTime >= 0) {
            log("onPreRollAudioFinished: save time (" + stopTime + ")");
            stateController.setLastRequestPreRollAudioTime(stopTime);
        } else {
            log("onPreRollAudioFinished: don`t save time >= 0 = " + stopTime);
        }
        stateController.setPreRollAudioState(6);
        if (nextPlay) callNextPlay();
        if (runNextPlay) runNextPlay();
    }

    /**
     * Drops the loaded news, stores the time unless it is negative, sends the news-finish intent
     * type on METADATA_RECEIVED, and marks the news step done with code 6 before continuing the
     * same way as onPreRollAudioFinished.
     */
    public void onBreakingNewsFinishPlaying(long stopTime, boolean nextPlay, boolean runNextPlay) {
        breakingNews = null;
        log("onBreakingNewsFinishPlaying, will call next: " + nextPlay + ", will runNext: " + runNextPlay);
        if (stopTime >= 0) {
            log("onBreakingNewsFinishPlaying: save time (" + stopTime + ")");
            stateController.setLastRequestBreakingNewsTime(stopTime);
        } else {
            log("onBreakingNewsFinishPlaying: don`t save time >= 0 = " + stopTime);
        }
        Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
        intent.putExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        stateController.setBreakingNewsState(6);
        if (nextPlay) callNextPlay();
        if (runNextPlay) runNextPlay();
    }

    /**
     * Отправить tracking url для Pre roll аудио
     */
    private void callPrerollTrackUrl(final String trackingUrl) {
        // Sends a GET on a new thread with a 20 s connect timeout and a 30 s socket timeout,
        // following redirects through LaxRedirectStrategy; a non-200 status or an exception is
        // only logged, and nothing waits for the result. An empty URL starts no thread.
        if (StringUtils.isNotEmpty(trackingUrl)) {
            final Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        if (connectionManager == null) {
                            connectionManager = new BasicHttpClientConnectionManager();
                        }
                        CloseableHttpClient httpclient = HttpClientBuilder.create().
                                setConnectionManager(connectionManager).
                                setDefaultRequestConfig(RequestConfig.custom().setSocketTimeout(30 * 1000).
                                        setConnectTimeout(20 * 1000).setRedirectsEnabled(true).build()).
                                setRedirectStrategy(new LaxRedirectStrategy()).
                                build();
                        HttpGet request = new HttpGet(trackingUrl);
                        CloseableHttpResponse response = httpclient.execute(request);
                        if (response.getStatusLine() == null || response.getStatusLine().getStatusCode() != 200) {
                            log_e("callPrerollTrackUrl status != 200");
                        }
                        httpclient.close();
                    } catch (Exception e) {
                        log_e("callPrerollTrackUrl  error", e);
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Мастер сохранения состояния
     */
    private class StoreData {
        /**
         * Snapshot built by storeCurrent: contexts 0, 2 and 4 set isStream, 1 sets isPodcast, 9
         * sets isPodcastApp and 6 sets isWeather; any other context sets none, and restoreCurrent
         * then only logs.
         */
        private boolean isPlaying = false;

        private int serviceContext;
        private int serviceState;

        private boolean isStream = false;

        private boolean isCurrentPlaying = false;
        private int currentPlayingItemId = -1;

        private boolean isPodcast = false;
        private boolean isPodcastApp = false;
        private boolean isWeather = false;
        private WeatherAudioListener weatherAudioListener = null;
        private WeatherState weatherState = null;
        private String podcastUrl = null;
        private String podcastId = null;
        private String episodePrerollUrl = null;

    }

    /**
     * Слушатель информации по Weather
     */
    private WeatherAudioListener weatherAudioListener = null;

    /**
     * Progress through the weather clip sequence: startWeatherAudio resets it,
     * playNextWeatherAudio advances it, and storeCurrent hands this same object to the snapshot.
     */
    private WeatherState weatherState = new WeatherState();

    /**
     * Получить интерфейс, по которому транслируется информация о погоде
     */
    public WeatherAudioListener getWeatherAudioListener() {
        return weatherAudioListener;
    }

    /**
     * Запомнить текущие состояние
     */
    public Object storeCurrent() {
        // Reads context and state straight from the facade, so it must run before dispose clears
        // it. Contexts 2 and 4 are stored as the stream, so restoring after an ad or a news item
        // restarts the stream cycle rather than that item. Episode kinds copy the URL, pre-roll
        // URL and id from episodeInfo, but not the position.
        int serviceContext = mediaServiceFacade.getContext();
        int serviceState = mediaServiceFacade.getState();
        log("StoreCurrent, context :" + serviceContext + ", state:" + serviceState);
        StoreData storeData = new StoreData();
        // Buffering counts as playing, so a stream that is still connecting is started again on
        // restore.
        storeData.isPlaying = serviceState == 2 || serviceState == 1;
        storeData.currentPlayingItemId = -1;
        //анализируем контекст
        storeData.weatherState = new WeatherState();
        storeData.podcastUrl = null;
        storeData.episodePrerollUrl = null;
        storeData.podcastId = null;
        switch (serviceContext) {
            case 0:
                //no break on purpose
            case 2:
                //no break on purpose
            case 4:
                storeData.isStream = true;
                break;
            case 1:
                storeData.isPodcast = true;
                storeData.podcastUrl = episodeInfo.getEpisodeUrl();
                storeData.episodePrerollUrl = episodeInfo.getPrerollUrl();
                storeData.podcastId = episodeInfo.getEpisodeId();
                break;
            case 9:
                storeData.isPodcastApp = true;
                storeData.podcastUrl = episodeInfo.getEpisodeUrl();
                storeData.episodePrerollUrl = episodeInfo.getPrerollUrl();
                storeData.podcastId = episodeInfo.getEpisodeId();
                break;
            case 6:
                storeData.isWeather = true;
                // The live weather state and listener are stored by reference, not copied, so
                // later progress shows through the snapshot.
                storeData.weatherState = weatherState;
                storeData.weatherAudioListener = weatherAudioListener;
                break;
            default:
                break;
        }
        return storeData;
    }

    /**
     * Восстановить текущее состояние
     */
    public void restoreCurrent(Object storeData) {
        // A playing snapshot restarts its kind: episodes through playEpisode with pre-roll
        // progress reset but the stored pre-roll URL kept, so that pre-roll is requested again;
        // the stream through playRadio; weather by continuing its stored sequence.
        if(storeData != null && storeData instanceof StoreData) {
            StoreData data = (StoreData)storeData;
            log("RestoreCurrent, state:" + data.serviceState + ", context:" + data.serviceContext);
            if(data.isPlaying) {
                if(data.isPodcast) {
                    log("Restore Current: start Podcast (url=" + data.podcastUrl + ").");
                    // Fields are written directly, bypassing changeEpisodeUrl, so
                    // previousEpisodeInfo is left untouched.
                    episodeInfo.episodeUrl = data.podcastUrl;
                    episodeInfo.prerollAudio = null;
                    episodeInfo.prerollRequest = 0;
                    episodeInfo.playContext = 1;
                    episodeInfo.prerollUrl = data.episodePrerollUrl;
                    episodeInfo.episodeId = data.podcastId;
                    playEpisode();
                } else if(data.isPodcastApp) {
                    log("Restore Current: start PodcastApp (url=" + data.podcastUrl + ").");
                    episodeInfo.episodeUrl = data.podcastUrl;
                    episodeInfo.playContext = 9;
                    episodeInfo.prerollAudio = null;
                    episodeInfo.prerollRequest = 0;
                    episodeInfo.prerollUrl = data.episodePrerollUrl;
                    episodeInfo.episodeId = data.podcastId;
                    playEpisode();
                } else if(data.isStream) {
                    log("Restore Current: start Radio.");
                    playRadio();
                } else if(data.isWeather) {
                    log("Restore Current: start Weather audio.");
                    weatherAudioListener = data.weatherAudioListener;
                    weatherState = data.weatherState;
                    playNextWeatherAudio();
                } else {
                    log("Restore Current: can`t restore, unknown play state, state:" + data.serviceState + ", context:" + data.serviceContext);
                }
            } else {
                // A stopped snapshot only reloads episode data, or advances weather with next(0),
                // without playing anything; a stopped stream or podcast app is not restored.
                log("Restore Current: audio was stopped.");
                if(data.isPodcast) {
                    log("Restore Current: start Podcast (url=" + data.podcastUrl + ").");
                    episodeInfo.episodeUrl = data.podcastUrl;
                    episodeInfo.prerollAudio = null;
                    episodeInfo.prerollRequest = 0;
                    episodeInfo.prerollUrl = data.episodePrerollUrl;
                    episodeInfo.episodeId = data.podcastId;

                } else if(data.isWeather) {
                    log("Restore Current: start Weather audio.");
                    weatherAudioListener = data.weatherAudioListener;
                    weatherState = data.weatherState;
                    weatherState.next(0);
                } else {
                    log("Restore Current: can`t restore, unknown play state, state:" + data.serviceState + ", context:" + data.serviceContext);
                }
            }
        } else {
            log("Restore Current: restore data is null.");
        }
    }

    /**
     * Запустить проигрывание аудио погоды
     */
    public void startWeatherAudio(WeatherAudioListener listener) {
        // Asks weatherHelper for location and weather and reports each failure kind to the
        // listener. With data, the sequence restarts at next(0); if that already finishes, an
        // error is reported, otherwise the current audio is snapshotted into the listener before
        // the first clip plays.
        weatherAudioListener = listener;
        weatherHelper.requestWeatherAudio(appContext, handlerWrapper, new RunnableWithParams<Integer>() {
            @Override
            public void run() {
                // These callbacks read the field when they run, so a second startWeatherAudio
                // before the reply sends this reply to the newer listener.
                weatherAudioListener.onFailReceiveLocation(getParam());
            }
        }, new Runnable() {
            @Override
            public void run() {
                weatherAudioListener.onFailReceiveWeather();
            }
        }, new RunnableWithParams<String>() {
            @Override
            public void run() {
                weatherAudioListener.onErrorFromService(getParam());
            }
        }, new RunnableWithParams<WeatherHelper.WeatherDataHolder>() {
            @Override
            public void run() {
                weatherState.reset();
                weatherState.setWeather(getParam().weather);
                weatherState.prerollAudio = getParam().prerollAudio;
                weatherState.next(0);
                if (weatherState.finished) {
                    weatherAudioListener.onErrorFromService("Fail to start weather sequence");
                } else {
                    //сохраним все состояние, чтобы восстановить его после погоды
                    Object storeData = storeCurrent();
                    weatherAudioListener.setStoredAudioServiceState(storeData);
                    playNextWeatherAudio();
                }
            }
        });
    }

    /**
     * Слушатель окончания alarm intro
     */
    private AlarmIntroHelper.AlarmIntroListener alarmIntroListener = null;

    /**
     * Для запуска плеера аларма
     */
    public void playPlarmIntro(AlarmIntroHelper.AlarmIntroListener listener) {
        // Plays the intro URL in context 7 starting at 0; with no URL, the listener gets onError
        // at once instead.
        String url = alarmIntroHelper.getAlarmIntroUrl(appContext);
        alarmIntroListener = listener;
        if (!TextUtils.isEmpty(url)) {
            mediaServiceFacade.playNative("", url, 0, 7, false);
        } else {
            continueAlarmIntro(true);
        }
    }

    /**
     * Проиграть следующий фрагмент погоды
     */
    public void playNextWeatherAudio() {
        // Advances with next(1) and plays the first non-empty URL in context 6; an empty URL is
        // skipped with next(4) and the loop tries again. If the sequence finishes or cannot
        // advance before anything plays, the listener's onAudioStopped runs, which in
        // onPlayPause's listener restores the snapshot.
        boolean s = false;
        boolean canNext;
        do {
            canNext = weatherState.next(1);
            if(!weatherState.finished && canNext) {
                String url = weatherState.currentUrl();
                if (!TextUtils.isEmpty(url)) {
                    mediaServiceFacade.playNative("", url, 0, 6, false);
                    s = true;
                } else {
                    canNext = weatherState.next(4);
                }
            }
        } while (!s && canNext && !weatherState.finished);
        if(!s) {
            weatherAudioListener.onAudioStopped();
        }
    }

    /**
     * Reports the intro outcome to the listener; with no listener, only an error is logged.
     */
    public void continueAlarmIntro(boolean error) {
        if(alarmIntroListener != null) {
            if(error) {
                alarmIntroListener.onError();
            } else {
                alarmIntroListener.onComplete();
            }
        } else {
            log_e("Alarm intro : onAlarmIntroFinished is null");
        }
    }

    /**
     * Остановить аудио погоды
     */
    public void stopWeatherAudio() {
        // Acts only while weather audio is playing or buffering; the weatherHelper request counter
        // is incremented before stopping.
        if (isWeatherAudioPlay()) {
            weatherHelper.incrementRequestCounter();
            mediaServiceFacade.stopNative(0, false);
        }
    }

    public void stopAlarmIntro() {
        if(isAlarmIntoPlay()) {
            mediaServiceFacade.stopNative(0, false);
        }
    }

    /**
     * Вызвать следующий цикл чтения
     */
    public void callNextPlay() {
        // Posting breaks the recursion when playStreamPreRollAudio, loadnAndStartBreakingNews or
        // the finish callbacks call this from inside runNextPlay.
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                runNextPlay();
            }
        });
    }

    /**
     * Запустить проигрывание эпизода
     */
    public void callEpisodePlay() {
    	// Posts the shared playEpisodeRunnable, the same instance the pre-roll callbacks post.
    	handlerWrapper.post(playEpisodeRunnable);
    }

    /**
     * Следующий цикл чтения
     */
    public void runNextPlay() {
        // One step of the stream start sequence, entered again after every asynchronous result.
        // News codes come first: 0 requests if due, 1 waits, 2 plays, 3 becomes 6, 4 waits, 6 is
        // done. Only when news holds nothing does the ad step run with the same codes, and only if
        // no ad video was displayed or news was played. When neither holds playback, it starts the
        // stream list, or for slider stations resumes or picks a podcast app episode.
        log("--NextPlay--");
        boolean isNextPlaynews = false;
        boolean isPreRollAudio = false;
        switch (stateController.getBreakingNewsState()) {
            case 0:
                log("Action: not requested news");
                // Code 0 also clears the news-played flag, so the ad check below starts the new
                // cycle as if no news was played.
                setBreakingNewsPlaying(false);
                //пытаемся запросить
                if(stateController.isItTimeToBreakingNews()) {
                    log("Action: request news times: ( " + (SystemClock.elapsedRealtime() - stateController.getLastRequestBreakingNewsTime()) + " ), delay = " + stateController.getRequestIntervalForBreakingNews());
                    isNextPlaynews = true;
                    stateController.setBreakingNewsState(1);
                    loadnAndStartBreakingNews();
                } else {
                    log("Action: need`t request news - time not ends. Need wait( " + (SystemClock.elapsedRealtime() - stateController.getLastRequestBreakingNewsTime()) + " ), delay = " + stateController.getRequestIntervalForBreakingNews());
                }
                break;
            case 1:
                isNextPlaynews = false;
                log("Action: news in process");
                break;
            case 2:
                isNextPlaynews = true;
                log("Action: news received - play news");
                playBreakingNews();
                break;
            case 3:
                isNextPlaynews = false;
                log("Action: fail to receive news");
                // A failed news fetch is turned into 6 and falls through to the ad step in the
                // same pass.
                stateController.setBreakingNewsState(6);
                //пропускаем
                break;
            case 4:
                isNextPlaynews = true;
                log("Action: news playing");
                break;
            case 6:
                isNextPlaynews = false;
                log("Action: finish with news");
                //пропускаем
                break;
        }
        log("NextPlay: Breaking news - ok");
        if (!isNextPlaynews) {
            log("NextPlay: breaking news - WAS");
            // The ad step runs when no ad video has been displayed, or when one has and news was
            // played; a displayed video without played news skips the ad and goes straight to
            // playback.
            boolean isVideoDisplayed = stateController.isAdVideoDisplayed();
            boolean newsWasAndAdvNot = isVideoDisplayed && stateController.isBreakingNewsPlayed();
            boolean noWasAnything = !isVideoDisplayed;
            if(!StationLoaderHelper.isFirstStart(appContext)) {
            }
            if (newsWasAndAdvNot || noWasAnything) {
                log("NextPlay: Pre roll audio");
                switch (stateController.getPreRollAudioState()) {
                    case 0:
                        // When the ad is not yet due, the step counts as done for this pass, so
                        // playback starts without an ad.
                        isPreRollAudio = true;
                        log("Action: audio ad - not requested");
                        if(stateController.isItTimeToPreRollVIdeo()) {
                            log("Action: audio ad - request times( " + (SystemClock.elapsedRealtime() - stateController.getLastRequestPreRollVideoTime()) + " ), delay = " + stateController.getRequestIntervalForPreRollAudio());
                            isPreRollAudio = true;
                            stateController.setPreRollAudioState(1);
                            requestPreRollAudio();
                        } else {
                            isPreRollAudio = false;
                            log("Action: need`t ad audio - time not ends. Need wait( " + (SystemClock.elapsedRealtime() - stateController.getLastRequestPreRollVideoTime()) + " ), delay = " + stateController.getRequestIntervalForPreRollAudio());
                        }
                        break;
                    case 1:
                        log("Action: audio ad - in process");
                        isPreRollAudio = false;
                        break;
                    case 2:
                        log("Action: audio ad - received - play");
                        isPreRollAudio = true;
                        playStreamPreRollAudio();
                        break;
                    case 3:
                        log("Action: audio ad - fail to receive");
                        // A failed ad fetch is marked done and playback starts in the same pass.
                        stateController.setPreRollAudioState(6);
                        //пропускаем
                        break;
                    case 4:
                        isPreRollAudio = true;
                        log("Action: audio ad is playing");
                        break;
                    case 6:
                        isPreRollAudio = false;
                        log("Action: audio ad - finished");
                        break;
                }
            }
            if (isPreRollAudio) {
                log("NextPlay: Pre roll audio - not used!");
            } else {
                log("NextPlay: Pre roll audio - was");
                // Stream stations, type 0, copy the URL list and play the copy once the service is
                // ready, so later changes to streamUrlList do not reach the service.
                if(mediaServiceFacade != null) {
                    log("Action: play radio or podcasts!");
                    if(stationType == 0) {
                        //СТРИМИНГ, проверки
                        if(streamUrlList == null) {
                            log("runNextPlay: streamUrlList == null");
                        } else {
                            log("runNextPlay: streamUrlList.size() = " + streamUrlList.size());
                        }
                        // An empty URL list stops both native and stream playback and broadcasts
                        // errorNotifyStop, which the receiver turns into a toast, a UI update and
                        // the stream alert call.
                        if (streamUrlList == null || streamUrlList.isEmpty()) {
                            log("Radio url is mepty!");
                            updateUi(10, 30);
                            mediaServiceFacade.stopNative(false);
                            mediaServiceFacade.stop(false);
                            nielsenHelper.stop();
                            LocalBroadcastManager
                                    .getInstance(appContext)
                                    .sendBroadcast(new Intent("com.mirabex.tunekast3.errorNotifyStop"));
                        } else {
                            if (mediaServiceFacade != null) {
                                log("NextPlay: was all, facade!=null, urls not empty - call play after sync.");
                                mediaServiceFacade.isReadyAsync(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mediaServiceFacade != null) {
                                            log("NextPlay: START PLAY STREAM");
                                            ArrayList<String> urls = new ArrayList<>(streamUrlList.size());
                                            urls.addAll(streamUrlList);
                                            mediaServiceFacade.play(urls, 0, true);
                                        } else {
                                            log("NextPlay: can`t start stream - facade == null");
                                        }

                                    }
                                }, handlerWrapper);
                            }
                        }
                    } else {
                        if(sliderMaster == null) {
                            log("runNextPlay: sliderMaster == null");
                        } else {
                            log("runNextPlay: sliderMaster.size() = " + sliderMaster.getSliderMasterItems().size());
                        }
                        // Slider stations with no slider or no cells go through the same stop and
                        // error broadcast as an empty URL list.
                        if (sliderMaster == null || sliderMaster.getSliderMasterItems().size() <= 0) {
                            log("Podcasts url is mepty!");
                            updateUi(10, 30);
                            mediaServiceFacade.stopNative(false);
                            mediaServiceFacade.stop(false);
                            nielsenHelper.stop();
                            LocalBroadcastManager
                                    .getInstance(appContext)
                                    .sendBroadcast(new Intent("com.mirabex.tunekast3.errorNotifyStop"));
                        } else {
                            if (mediaServiceFacade != null) {
                                log("NextPlay: was all, facade!=null, urls not empty - call play after sync.");
                                mediaServiceFacade.isReadyAsync(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Если podcast app уже с эпизодом - продолжаем его, иначе берем первый из слайдера
                                        if (getRawAudioServiceContext() == 9 && !TextUtils.isEmpty(episodeInfo.getEpisodeUrl())) {
                                        	playEpisode();
                                        } else {
                                            // Otherwise any episode still loaded in the service is
                                            // stopped first. On the first start after initialize,
                                            // or after a podcast app stop, the saved episode id is
                                            // looked up; else the first audio cell is used. The
                                            // chosen item plays in context 9 with no pre-roll.
                                            stopEpisode();
                                            DownloadItem item = null;
                                            if(podcastAppNeedRestore) {
                                                item = createPodcastListFromSlider(lastPodcastAppEpisodeId);
                                            } else {
                                                item = createPodcastListFromSlider(null);
                                            }
                                            if (item != null) playDownloadItem(item, null, 9);
                                        }
                                    }
                                }, handlerWrapper);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Prefixes "slider" to the cell id, or to the URL-encoded cell URL when the id is empty; a
     * cell id of 42 gives slider42.
     */
    public static String sliderIdToPodcastSliderId(SliderMasterItem item) {
        return TextUtils.isEmpty(item.getSliderCellId()) ? "slider" + URLEncoder.encode(item.getCellAtnUrl()) : "slider" + item.getSliderCellId();
    }

    /**
     * Expects an id made by sliderIdToPodcastSliderId and removes its six-character "slider"
     * prefix, so slider42 gives 42.
     */
    public static String podcastSliderIdToSliderId(String id) {
        return id.substring(6);
    }

    /**
     * Clears the playlist and restages every slider cell whose type is audio, ignoring case.
     * Returns the cell whose id matches exactId, or the first audio cell when there is no match or
     * no exactId, and null when the slider has no audio cells. For example, with cells A, B, C and
     * exactId equal to B's id, all three are staged and B is returned.
     */
    private DownloadItem createPodcastListFromSlider(String exactId) {
        clearEpisodesPlaylist();
        DownloadItem loadPodacst = null;
        DownloadItem anyPodcast = null;
        boolean needExact = !TextUtils.isEmpty(exactId);
        synchronized (episodesPlaylistCandidate) {
            episodesPlaylistCandidate.clear();
            for(SliderMasterItem item : sliderMaster.getSliderMasterItems()) {
                if ("audio".equalsIgnoreCase(item.getCellAtnType())) {
                    DownloadItem p = AudioServiceController.sliderItemToDownloadItem(item);
                    episodesPlaylistCandidate.add(p);
                    //podcast for loading
                    if (loadPodacst == null) {
                        if (needExact) {
                            if(anyPodcast == null) anyPodcast = p;
                            if (exactId.equalsIgnoreCase(p.getId())) {
                                loadPodacst = p;
                                needExact = false;
                            }
                        } else {
                            loadPodacst = p;
                        }
                    }
                }
            }
        }
        if(loadPodacst == null) loadPodacst = anyPodcast;
        return loadPodacst;
    }


    /**
     * Загрузить сообщение BREAKING_NEWS и потом вызвать следущий цикл чтения
     */
    private void loadnAndStartBreakingNews() {
        // Same pattern as requestPreRollAudio: a new request id, replies that post news code 2 or
        // 3 and re-enter runNextPlay, and stale replies dropped. Successful data is handled in the
        // OnDataReady object, to which the callback's onReady forwards.
        log("loadnAndStartBreakingNews");
        boolean breakingNewsUrlnNotNull = StringUtils.isNotEmpty(breakingNewsUrl);
        if (breakingNewsUrlnNotNull) {
            log("breakign news url:" + breakingNewsUrl);
            updateUi(10, 50);
            synchronized (this) {
                final int requestId = setNextCurrentRequestId();
                final OnDataReady<BreakingNews> readyBreakingNews = new OnDataReady<BreakingNews>() {
                    @Override
                    public void onReady(final BreakingNews data) {
                        log("receive breaking news: " + data);
                        synchronized (AudioServiceController.this) {
                            if (requestId == getCurrentRequestId()) {
                                if (data != null) {
                                    breakingNews = data;
                                    // The interval arrives in seconds; the item index restarts at
                                    // 0, so the new list plays from its first item.
                                    stateController.setUpdateIntervalForBreakingNews(data.getInterval() * 1000);
                                    currentBreakingNews = 0;
                                    handlerWrapper.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            log("receive breaking news: call next play");
                                            stateController.setBreakingNewsState(2);
                                            runNextPlay();
                                        }
                                    });
                                } else {
                                    log_e("Breaking news: receive null");
                                    handlerWrapper.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            stateController.setBreakingNewsState(3);
                                            runNextPlay();
                                        }
                                    });
                                }
                            }
                        }
                    }
                };
                mirabexHttpUtils.getBreakingNews(breakingNewsUrl, handlerWrapper, new DataCallback<BreakingNews>() {
                    @Override
                    public void onTimeout(SocketTimeoutException e) {
                        log_e("Breaking news url timout " + e);
                        synchronized (AudioServiceController.this) {
                            if (requestId == getCurrentRequestId()) {
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stateController.setBreakingNewsState(3);
                                        runNextPlay();
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onReady(BreakingNews data) {
                        readyBreakingNews.onReady(data);
                    }

                    @Override
                    public void onError(Exception e) {
                        log_e("Breaking news url error " + e);
                        synchronized (AudioServiceController.this) {
                            if (requestId == getCurrentRequestId()) {
                                handlerWrapper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stateController.setBreakingNewsState(3);
                                        runNextPlay();
                                    }
                                });
                            }
                        }
                    }
                });
            }
        } else {
            // Without a URL the step is marked failed with code 3, and the posted runNextPlay
            // turns it into 6 and moves on to the ad step.
            log("breaking news url is null");
            stateController.setBreakingNewsState(3);
            callNextPlay();
        }
    }

    /**
     * Отметить, проигрывались ли новости
     */
    public void setBreakingNewsPlaying(boolean newsPlaying) {
        stateController.setBreakingNewsPlayed(newsPlaying);
    }

    /**
     * Запустить проигрывание новостей
     */
    public void playBreakingNews() {
        // Sets code 4, then scans from currentBreakingNews for the first item with a non-empty
        // audio URL, plays it in context 4 and broadcasts its JSON on METADATA_RECEIVED. The index
        // ends one past the played item, so the next call continues after it: with items [no URL,
        // URL, URL] and index 0, item 1 plays and the index becomes 2.
        log("playBreakingNews");
        if (mediaServiceFacade != null) {
            boolean isAllCompleted = false, isSuccessfull = false;
            BreakingNewsItem newsItem = null;
            stateController.setBreakingNewsState(4);
            while (!isAllCompleted) {
                if (breakingNews == null
                        || currentBreakingNews >= breakingNews.itemsCount()) {
                    //новостей больше нет
                    isAllCompleted = true;
                } else {
                    newsItem = breakingNews.itemAt(currentBreakingNews);
                    if (newsItem != null
                            && !TextUtils.isEmpty(newsItem.getAudioUrl())) {
                        isAllCompleted = true;
                        isSuccessfull = true;
                        log("play breaking news item: " + newsItem.getAudioUrl());
                        mediaServiceFacade.playNative(defaultPlayContext, newsItem.getAudioUrl(), 0, 4, true);
                        Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
                        intent.putExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_BREAKING_NEWS);
                        intent.putExtra("BREAING_NEWS_DATA", newsItem.getJsonData(appContext));
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                    }
                }
                currentBreakingNews++;
            }
            // When nothing is playable the step finishes at once and runNextPlay runs directly;
            // the time is stored only if news data existed, so without data the news interval is
            // not restarted.
            if (isSuccessfull) {
                log("Play breaking news index=" + (currentBreakingNews - 1) + ", audio url=" + newsItem.getAudioUrl());
            } else {
                if(breakingNews == null) {
                    log("no breaking news");
                    onBreakingNewsFinishPlaying(-1, false, true);
                } else {
                    onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, true);
                }
            }
        }
    }

    /**
     * Старт таймера, который каждую секунду отправляет бродкаст для обновления картинки новостей
     * */
    private synchronized void startTimerForPeriodicallyBreakingNewsUIUpdate() {
        // Replaces any running timer, then, after a one-second delay and every second after that,
        // posts a UI refresh for the item at currentBreakingNews - 1, the item playBreakingNews
        // last started. Once stateController reports no news in progress the timer is cancelled,
        // but that tick still sends its update.
        log("startTimerForPeriodicallyBreakingNewsUIUpdate");
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        log("startTimerForPeriodicallyBreakingNewsUIUpdate#2");
        timerForPeriodicallyBreakingNewsUIUpdate =  new Timer("timerForPeriodicallyBreakingNewsUIUpdate");
        timerForPeriodicallyBreakingNewsUIUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        log("updating breaking news UI");
                        if (stateController != null && !stateController.isProcessingBreakingNews()) {
                            log("currently not breaking news - stopping timer");
                            stopTimerForPeriodicallyBreakingNewsUIUpdate();
                        }
                        BreakingNewsItem breakingNewsItem = null;
                        // Keeps the lookup inside the list; an index of 0 means no item has been
                        // started yet.
                        if(breakingNews != null && breakingNews.itemsCount() >  currentBreakingNews - 1 && currentBreakingNews - 1 >= 0) {
                            breakingNewsItem = breakingNews.itemAt(currentBreakingNews - 1);
                        } else {
                            log("breakingNews = null or (currentBreakingNews-1) >= breakingNews.itemsCount or (currentBreakingNews-1) < 0");
                        }
                        if (breakingNewsItem != null && !TextUtils.isEmpty(breakingNewsItem.getAudioUrl())) {
                            Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
                            intent.putExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_BREAKING_NEWS);
                            intent.putExtra("BREAING_NEWS_DATA", breakingNewsItem.getJsonData(getAppContext()));
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                            log("sending breaking news update UI");
                        } else {
                            log("breakingNewsItem = null or item.audioUrl is empty");
                        }
                    }
                });
            }
        }, BREAKING_NEWS_UI_UPDATE_PERIOD, BREAKING_NEWS_UI_UPDATE_PERIOD);
    }

    /**
     * Остановить обновления UI по таймеру
     */
    public synchronized void stopTimerForPeriodicallyBreakingNewsUIUpdate() {
        // Cancelling drops pending ticks, and a later call finds null and does nothing.
        log("stopTimerForPeriodicallyBreakingNewsUIUpdate");
        if(timerForPeriodicallyBreakingNewsUIUpdate != null) {
            timerForPeriodicallyBreakingNewsUIUpdate.cancel();
            timerForPeriodicallyBreakingNewsUIUpdate = null;
            log("stopped TimerForPeriodicallyBreakingNewsUIUpdate");
        }
    }

    /**
     * Приостановить/остановить работу радио
     */
    public void pauseRadio() {
        // With no news or ad step in progress, audio in the pre-roll, news or weather contexts is
        // paused, and a news or ad code of 4 moves to 6; the stream itself is fully stopped and
        // the resume state cleared. While a news or ad step is in progress, the pending request is
        // invalidated and native playback stopped instead.
        log("pauseRadio");
        if (!stateController.isProcessingBreakingNews() && !stateController.isProcessingPreRollAudio()) {
            if (mediaServiceFacade != null) {
                if(isRadioPlaying()) {
                    log("pauseRadio: radio is playing");
                    if (isPlayingNotRadio()) {
                        log("pauseRadio: radio not stopping.");
                        mediaServiceFacade.pauseNative(false);
                        //обновим контекст
                        if (stateController.getBreakingNewsState() == 4) {
                            stateController.setBreakingNewsState(6);
                        }
                        if (stateController.getPreRollAudioState() == 4) {
                            stateController.setPreRollAudioState(6);
                        }
                    } else {
                        stateController.clearOnResume();
                        mediaServiceFacade.stop(0, false);
                    }
                }
            }
        } else {
            log("stopping (episode / radio / ad) radio.");
            // Resetting the id drops the reply of a request still in flight, so it cannot restart
            // playback after the stop.
            resetCurrentRequestId();
            updateUi(10, 30);
            streamInterrupt = false;
            mediaServiceFacade.stopNative(0, false);
        }
    }

    public int getEpisodePreRollState() {
        return episodeInfo.getPrerollRequest();
    }

    public EpisodeInfo getEpisodeInfo() {
        return episodeInfo;
    }

    public EpisodeInfo getPreviousEpisodeInfo() {
        return previousEpisodeInfo;
    }

    /**
     * True once the episode pre-roll step is over either way: COMPLETE, or ERROR before
     * playEpisode has turned it into COMPLETE.
     */
    public boolean isEpisodeAdComplete() {
        int prerollState = episodeInfo.getPrerollRequest();
        return prerollState == EpisodeInfo.PREROLL_REQUEST_COMPLETE || prerollState == EpisodeInfo.PREROLL_REQUEST_ERROR;
    }

    public MediaServiceFacade getMediaServiceFacade() {
        return mediaServiceFacade;
    }

    /**
     * Posted to re-enter playEpisode after each change of the episode pre-roll code.
     */
    private Runnable playEpisodeRunnable = new Runnable() {
        @Override
        public void run() {
            playEpisode();
        }
    };

    /**
     * Заиграть эпизод
     */
    public void playEpisode() {
        // A second state machine, re-entered through playEpisodeRunnable. NOT_REQUESTED stops
        // other audio and requests the pre-roll, or marks it COMPLETE when there is no URL;
        // PROCESS waits; ERROR and COMPLETE play the episode; SUCCESS plays the ad and moves to
        // STARTED; STARTED plays the episode when playEpisode is next called. A paused service
        // holding the same episode id is simply resumed.
        log("playEpisode");
        if (StringUtils.isNotEmpty(episodeInfo.getEpisodeUrl())) {
            log("playEpisode: url = " + episodeInfo.getEpisodeUrl());
            if (mediaServiceFacade != null) {
                stateController.clearOnResume();
                //смотрим, не нужно ли просто продолжить старый эпизод?
                if (isEpisodeSame() && isPaused()) {
                    log("playEpisode: resume native");
                    mediaServiceFacade.resumeNative(false);
                } else {
                    //Пришли новые плейлисты
                    synchronized (episodesPlaylistCandidate) {
                        if (episodesPlaylistCandidate.size() > 0) {
                            addEpisodesToPlayList(episodesPlaylistCandidate);
                            episodesPlaylistCandidate.clear();
                        }
                    }
                    switch (episodeInfo.getPrerollRequest()) {
                        //ничего не делали
                        case EpisodeInfo.PREROLL_NOT_REQUESTED:
                            String url = episodeInfo.getPrerollUrl();
                            //для начала остановим что то, буферизируемое
                            if (isRadioPlaying()) {
                                // A playing radio context is stopped through stop, and an episode
                                // in context 1 through stopNative, both with argument 2; other
                                // contexts are not stopped here.
                                mediaServiceFacade.stop(2, false);
                                nielsenHelper.stop();
                            } else if (mediaServiceFacade.getContext() == 1) {
                                mediaServiceFacade.stopNative(2, false);
                            }
                            // The id is recorded in the service before anything plays, so
                            // isEpisodeSame matches it on the next call.
                            mediaServiceFacade.setEpisodeAudioUrl(episodeInfo.getEpisodeId());
                            updateUi(20, 30);
                            updateUi(20, 802);
                            if (TextUtils.isEmpty(url)) {
                                log("playEpisode: request preroll fail - url is null, start episode audio");
                                episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_COMPLETE);
                                // Even without a pre-roll URL, playback goes through a posted
                                // second pass that lands in COMPLETE.
                                handlerWrapper.post(playEpisodeRunnable);
                            } else {
                                episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_PROCESS);
                                // Each callback sets the result code and posts playEpisode, which
                                // then acts on that code.
                                prerollAudioHelper.requestPrerollAudio(url, handlerWrapper, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        log("playEpisode: request preroll fail, start episode audio");
                                                        episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_ERROR);
                                                        handlerWrapper.post(playEpisodeRunnable);
                                                    }
                                                }, new RunnableWithParams<PrerollAudio>() {
                                                    @Override
                                                    public void run() {
                                                        log("playEpisode: receive preroll audio, start preroll");
                                                        episodeInfo.setPrerollAudio(getParam());
                                                        episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_SUCCESS);
                                                        handlerWrapper.post(playEpisodeRunnable);
                                                    }
                                                }
                                );
                                updateUi(20, 50);
                            }
                            break;
                        case EpisodeInfo.PREROLL_REQUEST_PROCESS:
                            log("playEpisode: wait for preroll request");
                            break;
                        case EpisodeInfo.PREROLL_REQUEST_ERROR:
                            log("playEpisode: fail, to get preroll - play episode");
                            //не удалось получить Аудио!
                            episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_COMPLETE);
                            doPlayEpisode();
                            updateUi(20, 30);
                            updateUi(20, 803);
                            break;
                        case EpisodeInfo.PREROLL_REQUEST_SUCCESS:
                            log("playEpisode: received preroll - start preroll");
                            episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_STARTED);
                            // STARTED is set before the ad starts, so the next playEpisode call
                            // plays the episode itself. The ad plays in the episode's own play
                            // context, and its first non-empty tracking URL is called once.
                            String audioUrl = episodeInfo.getPrerollAudio().getAudioUrl();
                            if (TextUtils.isEmpty(audioUrl)) {
                                log("playEpisode: preroll url empty - play episode");
                                episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_COMPLETE);
                                doPlayEpisode();
                                updateUi(20, 30);
                                updateUi(20, 803);
                            } else {
                                //проигрывание аудио preroll контента
                                mediaServiceFacade.playNative("", audioUrl, 0, episodeInfo.playContext, false);
                                String prerollTrackingUrl = episodeInfo.getPrerollAudio().getFirstNotEmptyTrackingUrl();
                                if (!TextUtils.isEmpty(prerollTrackingUrl)) {
                                    callPrerollTrackUrl(prerollTrackingUrl);
                                }
                            }
                            break;
                        case EpisodeInfo.PREROLL_REQUEST_STARTED:
                            log("playEpisode: preroll complete - play preroll");
                            doPlayEpisode();
                            updateUi(20, 30);
                            updateUi(20, 802);
                            break;
                        case EpisodeInfo.PREROLL_REQUEST_COMPLETE:
                            log("playEpisode: preroll complete - play episode");
                            doPlayEpisode();
                            updateUi(20, 30);
                            updateUi(20, 803);
                            break;
                    }
                }
            }
        } else {
            log("playEpisode: url is empty!");
        }
    }

    /**
     * Запуск эпизода после окончания преролла
     */
    private void doPlayEpisode() {
        //Сохраняем в историю
        historyController.setCurrentPlayingEpisodeId(episodeInfo.getEpisodeId());
        // Registers the episode as current in the history and starts from its saved position,
        // where -1 means none and becomes 0. Podcast app items in context 9 ignore the history
        // position: they start at the saved preference position once after initialize or a stop,
        // otherwise at 0, and start the periodic position saver.
        int position = historyController.getEpsiodePosition(episodeInfo.getEpisodeId());
        if (position == -1) {
            position = 0;
        }
        // May replace episodeInfo with test data, so every field below is read after this call.
        episodeInfo = testingHelper.prepareTestData(6130, episodeInfo);
        //Для podcast app восстанавливаем позицию и обновляем UI
        if (episodeInfo.playContext == 9) {	
            if (podcastAppNeedRestore) {
                podcastAppNeedRestore = false;
                position = lastPodcastAppPosition;
            } else {
                position = 0;
            }
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_SLIDER_ID", episodeInfo.episodeId);
            updateUi(25, 1000, bundle);
            mediaServiceFacade.setEpisodeAudioUrl(episodeInfo.getEpisodeId());
            mediaServiceFacade.playNative("", episodeInfo.getEpisodeUrl(), position, episodeInfo.playContext, false);
            startStorePodacstAppPositionTimer();
        } else {
            mediaServiceFacade.playNative("", episodeInfo.getEpisodeUrl(), position, episodeInfo.playContext, false);
        }
    }

    /**
     * -1 means no position, and nothing is saved.
     */
    public void saveLastEpisodePosition(int position) {
        if(position != -1) {
            historyController.savePositionForCurrentEpisode(position);
        }
    }

    /**
     * Пауза эпизода
     */
    public void pauseEpisode() {
        // Acts only when the service holds this episode: playing pauses, buffering stops, and a
        // paused or stopped service is left as it is. The resume state is cleared whenever the
        // facade exists, even for a different episode.
        log("pauseEpisode");
        if (mediaServiceFacade != null) {
            if (isEpisodeSame()) {
                log("pauseEpisode: same episode");
                if (isPlaying()) {
                    //поставим на паузу.
                    log("pauseEpisode: pause episode");
                    mediaServiceFacade.pauseNative(false);
                } else if (isBuffering()) {
                    //при буферизации останавливаем
                    log("pauseEpisode: stop episode");
                    mediaServiceFacade.stopNative(false);
                }
            } else {
                log("pauseEpisode: not same episodes");
            }
            stateController.clearOnResume();
        }
    }

    /**
     * Сохранить текущий эпизод podcast app и, при необходимости, его позицию
     */
    public synchronized void storePodcastAppCurrentPosition(boolean storePosition) {
        // Also called from the position timer thread and synchronized on this object. The
        // in-memory position and id are updated every time, but preferences are written only for a
        // non-empty id, and storePosition false saves just the id; commit writes synchronously.
        lastPodcastAppPosition = mediaServiceFacade.getNativePosition();
        lastPodcastAppEpisodeId = currentEpisode == null ? null : currentEpisode.getId();
        if(!TextUtils.isEmpty(lastPodcastAppEpisodeId)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(AudioServiceController.SHARED_PODCAST_APP_LAST_ID, lastPodcastAppEpisodeId);
            if(storePosition) {
                editor.putInt(AudioServiceController.SHARED_PODCAST_APP_LAST_POSITION, lastPodcastAppPosition);
            }
            editor.commit();
        }
    }

    /**
     * Restarts the timer: every 10 s on the timer thread it saves the position while context 9 is
     * playing, skips ticks where the state is not 1, and cancels itself from inside its task once
     * the context is no longer 9.
     */
    public void startStorePodacstAppPositionTimer() {
        synchronized (this) {
            stopStorePodacstAppPositionTimer();
            storePodacstAppPositionTimer = new Timer("StorePositionTimer");
            storePodacstAppPositionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    int context = getRawAudioServiceContext();
                    int state = getRawAudioServiceState();
                    if (context == 9) {
                        if(state == 1) {
                            storePodcastAppCurrentPosition(true);
                        }
                    } else {
                        stopStorePodacstAppPositionTimer();
                    }
                }
            }, STORE_PODCAST_APP_POSITION_PERIOD, STORE_PODCAST_APP_POSITION_PERIOD);
        }
    }

    public void stopStorePodacstAppPositionTimer() {
        synchronized (this) {
            if(storePodacstAppPositionTimer != null) {
                storePodacstAppPositionTimer.cancel();
                storePodacstAppPositionTimer = null;
            }
        }
    }

    /**
     * Остановить эпизод
     */
    public void stopEpisode() {
        // Stops only contexts 1 and 9, and only when the service is not stopped; other contexts
        // keep playing. Both paths clear episodeInfo through changeEpisodeUrl and clear the
        // service's episode id, so isEpisodeSame becomes false; the podcast app path first saves
        // the position and sets the restore flag so the next start resumes there.
        log("stopEpisode");
        int state = getRawAudioServiceState();
        int context = getRawAudioServiceContext();
        if(state != 0) {
            if (context == 1) {
                log("do stop episode");
                mediaServiceFacade.stopNative(0, false);
                changeEpisodeUrl("", "", "", episodeInfo.playContext);
                mediaServiceFacade.setEpisodeAudioUrl("");
                stateController.clearOnResume();
            } else if (context == 9) {
                log("do stop podcast app");
                storePodcastAppCurrentPosition(true);
                podcastAppNeedRestore = true;
                mediaServiceFacade.stopNative(0, false);
                changeEpisodeUrl("", "", "", episodeInfo.playContext);
                mediaServiceFacade.setEpisodeAudioUrl("");
                stateController.clearOnResume();
            }
        }
    }

    /**
     * Возвращает <CODE>true</CODE> для радио прерываемого воспроизведением видео
     * @return <CODE>true</CODE> - радио возобновляется
     */
    public boolean isRadioInterrupted() {
        return streamInterrupt;
    }

    /**
     * Текущий контекст - радио (стрим, преролл или новости)?
     */
    public boolean isRadio() {
        // Radio means contexts 0, 2 and 4, whatever the play state.
        boolean isStream = mediaServiceFacade != null ? (mediaServiceFacade.getContext() == 0) : false;
        boolean isAd = mediaServiceFacade != null ? (mediaServiceFacade.getContext() == 2) : false;
        boolean isNews = mediaServiceFacade != null ? (mediaServiceFacade.getContext() == 4) : false;
        return isStream || isAd || isNews;
    }

    /**
     * Играет ли радио?
     */
    public boolean isRadioPlaying() {
        // Also true while a news or ad step is in progress with the service idle, for example
        // while its request is pending, so pauseRadio, updateViewAfterResume and playEpisode treat
        // that time as radio.
        if (mediaServiceFacade != null) {
            boolean isContextOk = false;
            boolean isStream = mediaServiceFacade.getContext() == 0;
            boolean isAd = mediaServiceFacade.getContext() == 2;
            boolean isNews = mediaServiceFacade.getContext() == 4;
            isContextOk = isStream || isAd || isNews;
            log("========================= isPlaying=" + isPlaying() + " isBuffering=" + isBuffering() +
                    " adBeforeStream=" + isAd + "breakingNews" + isNews + " stream=" + isStream );
            return (isPlaying() || isBuffering()) && isContextOk
                    || stateController.isProcessingBreakingNews()
                    || stateController.isProcessingPreRollAudio();
        }
        return false;
    }

    /**
     * Радио остановлено или на паузе?
     */
    public boolean isRadioStopped() {
        // Unlike isRadioPlaying, this ignores news or ad steps in progress.
        if (mediaServiceFacade != null) {
            boolean isContextOk = false;
            boolean isStream = mediaServiceFacade.getContext() == 0;
            boolean isAd = mediaServiceFacade.getContext() == 2;
            boolean isNews = mediaServiceFacade.getContext() == 4;
            isContextOk = isStream || isAd || isNews;
            return (isPaused() || isStopped()) && isContextOk;
        }
        return false;
    }

    /**
     * Эпизод играет или буферизируется
     * */
    public boolean isEpisodePlaying() {
        // Contexts 1 and 9 both count as episodes in this and the next two checks.
        if (mediaServiceFacade != null) {
            boolean isContextOk = mediaServiceFacade.getContext() == 1 ||
                    mediaServiceFacade.getContext() == 9;
            return (isPlaying() || isBuffering()) && isContextOk;
        }
        return false;
    }

    /**
     * Эпизод играет, буферизируется или на паузе
     * */
    public boolean isEpisodePlayOrPaused() {
        if (mediaServiceFacade != null) {
            boolean isContextOk = mediaServiceFacade.getContext() == 1 ||
                    mediaServiceFacade.getContext() == 9;
            return (isPlaying() || isBuffering() || isPaused()) && isContextOk;
        }
        return false;
    }

    /**
     * Эпизод остановлен или на паузе?
     */
    public boolean isEpisodeStopped() {
        if (mediaServiceFacade != null) {
            boolean isContextOk = mediaServiceFacade.getContext() == 1 ||
                    mediaServiceFacade.getContext() == 9;
            return (isPaused() || isStopped()) && isContextOk;
        }
        return false;
    }

    /**
     * Получить url аудио
     */
    public String getEpisodeAudioUrl() {
        if (mediaServiceFacade != null) return mediaServiceFacade.getEpisodeAudioUrl();
        return null;
    }

    /**
     * Совпадает ли текущий эпизод с эпизодом в аудио сервисе
     */
    public boolean isEpisodeSame() {
        // Compares the id stored in the service with episodeInfo's id, ignoring case; an empty or
        // null id on either side gives false, so two missing ids never count as the same.
        boolean sames = false;
        String episodeId1 = "";
        if (mediaServiceFacade != null) {
            episodeId1 = mediaServiceFacade.getEpisodeAudioUrl();
        }
        String episodeId2 = "";
        episodeId2 = episodeInfo.getEpisodeId();
        boolean bothFilled = !TextUtils.isEmpty(episodeId1) && !TextUtils.isEmpty(episodeId2);
        if(bothFilled && episodeInfo.getEpisodeId().equalsIgnoreCase(episodeId1)) {
            sames = true;
        }
        return sames;
    }

    /**
     * Получить url аудио
     */
    public String getCurrentServiceUrl() {
        return mediaServiceFacade != null ? mediaServiceFacade.getUrl() : "";
    }

    /**
     * Получить продолжительность аудио после получения, если не получено, то 0
     */
    public int getEpisodeDuration() {
        int duration = 0;
        if (mediaServiceFacade != null) {
            duration = mediaServiceFacade.getNativeDuration();
        }
        return duration;
    }

    /**
     * Получить текущее время проигрывания аудио
     */
    public int getEpisodePosition() {
        int episodePosition = 0;
        if (mediaServiceFacade != null) {
            episodePosition = mediaServiceFacade.getNativePosition();
        }
        return episodePosition;
    }

    /**
     * Переместить позицию воспроизведения эпизода
     */
    public void seekPlayingPosition(int position) {
        log("Seeking #1 to " + position);
        if (mediaServiceFacade != null) {
            log("Seeking #2 to " + position);
            mediaServiceFacade.seekNative(position);
        }
    }

    /**
     * Возвращает максимальный уровень громкости
     */
    public int getMaxVolume() {
        int volume = 0;
        if (audioManager != null) {
            volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        return volume;
    }

    /**
     * Возвращает текущий уровень громкости
     */
    public int getVolume() {
        int volume = 0;
        if (audioManager != null) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return volume;
    }

    /**
     * Установить уровень громкости
     */
    public void setVolume(int volume) {
        // A flags value of 0 changes the music volume without showing the system volume UI or
        // playing a sound.
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }

    /**
     * @return <CODE>true</CODE> - стрим на паузе, что обычно бывает из-за воспроизведения видео
     */
    public boolean isStreamInterrupt() {
        return streamInterrupt;
    }

    /**
     * Играет ли аудио погоды?
     */
    public boolean isWeatherAudioPlay() {
        if (mediaServiceFacade != null) {
            boolean isAudioFiles = mediaServiceFacade.getContext() == 6;
            return (isPlaying() || isBuffering()) && isAudioFiles;
        }
        return false;
    }

    /**
     * Играет ли alarm intro?
     */
    public boolean isAlarmIntoPlay() {
        if (mediaServiceFacade != null) {
            boolean isAudioFiles = mediaServiceFacade.getContext() == 7;
            return (isPlaying() || isBuffering()) && isAudioFiles;
        }
        return false;
    }

    /**
     * Аудио погоды на паузе?
     */
    public boolean isWeatherAudioPaused() {
        if (mediaServiceFacade != null) {
            boolean isAudioFiles = mediaServiceFacade.getContext() == 6;
            return isPaused() && isAudioFiles;
        }
        return false;
    }

    /**
     * Подготовить плеер будильника: файл берется из папки alarms, иначе из assets
     */
    public void prepareAlarm(String alarmFileName, final Runnable onPrepareComplete) {
        // Replaces any earlier player, then uses alarms/ plus the name under the app's external
        // files directory, falling back to the asset of the same name. If neither opens, the
        // player is released and set to null, so later play calls do nothing. Preparation is
        // asynchronous on the alarm stream, and onPrepareComplete runs from onPrepared.
        if (additionalMediaPLayer != null) {
            additionalMediaPLayer.release();
        }
        additionalMediaPLayer = new MediaPlayer();
        isMediaPlayerPrepeared = false;
        AssetFileDescriptor assetsFile = null;
        String alarm_path = appContext.getExternalFilesDir(null).getAbsolutePath() + "/alarms/";
        File file = new File(alarm_path, alarmFileName);
        if (!file.exists()) {
            try {
                assetsFile = appContext.getAssets().openFd(alarmFileName);
            } catch (IOException e) {
                log_e("prepare alarm : can`t open file from assets.", e);
                additionalMediaPLayer.release();
                additionalMediaPLayer = null;
                return;
            }
        }
        additionalMediaPLayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        additionalMediaPLayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                isMediaPlayerPrepeared = true;
                if (onPrepareComplete != null) {
                    onPrepareComplete.run();
                }
            }
        });
        additionalMediaPLayer.setLooping(false);
        try {
            if (file.exists()) {
                additionalMediaPLayer.setDataSource(file.getPath());
            } else {
                additionalMediaPLayer.setDataSource(assetsFile.getFileDescriptor(), assetsFile.getStartOffset(), assetsFile.getLength());
            }
            additionalMediaPLayer.prepareAsync();
        } catch (Exception e) {
            log_e("prepare alarm : can`t open play from assets.", e);
            additionalMediaPLayer.release();
            additionalMediaPLayer = null;
        } finally {
            // The asset descriptor is closed once setDataSource has returned, which MediaPlayer
            // allows for descriptors passed to it.
            if (assetsFile != null) {
                try {
                    assetsFile.close();
                } catch (IOException e) {
                    log_e("prepare alarm : can`t close asset file.", e);
                }
            }
        }
    }

    public void setAlarmVolume(float value) {
        // value is a fraction of the alarm stream maximum, truncated: 0.5 with a maximum of 7
        // gives 3.
        int volume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) * value);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
    }

    /**
     * Creates the alarms folder and copies the two bundled sounds into it, skipping files that
     * already exist, so a copy is kept until it is deleted.
     */
    private void checkAndCopyAudioFilesFromAssets() {
        String alarm_path = appContext.getExternalFilesDir(null).getAbsolutePath() + "/alarms/";
        File dir = new File(alarm_path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        {
            File file = new File(alarm_path, "beep.mp3");
            InputStream stream = null;
            try {
                stream = appContext.getResources().getAssets().open("beep.mp3");
                AudioServiceController.saveStreamToFile(true, stream, file);
            } catch (Exception e) {
                LogFactory.get().e(AudioServiceController.class, "Fail to open beep.mp3", e);
            }
        }
        {
            File file = new File(alarm_path, "command_not_available.mp3");
            InputStream stream = null;
            try {
                stream = appContext.getResources().getAssets().open("command_not_available.mp3");
                AudioServiceController.saveStreamToFile(true, stream, file);
            } catch (Exception e) {
                LogFactory.get().e(AudioServiceController.class, "Fail to open command_not_available.mp3", e);
            }
        }
    }

    /**
     * Copies the stream to the file in 1 KB chunks and closes both. With onlyIFNotExists and an
     * existing file it only closes the stream and reports success; a failure to open or copy
     * returns false.
     */
    public static boolean saveStreamToFile(boolean onlyIFNotExists, InputStream stream, File file) {
        boolean success;
        FileOutputStream out = null;
        try {
            if(!onlyIFNotExists || !file.exists()) {
                out = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int l = 0;
                try {
                    while ((l = stream.read(buffer)) != -1) {
                        out.write(buffer, 0, l);
                    }
                    success = true;
                } catch (Exception e) {
                    LogFactory.get().e(AudioServiceController.class, "Save file error", e);
                    success = false;
                } finally {
                    out.close();
                    stream.close();
                }
            } else {
                success = true;
                stream.close();
            }
        } catch (Exception e) {
            LogFactory.get().e(AudioServiceController.class, "Create / open file error", e);
            success = false;
        }
        return success;
    }

    /**
     * A prepared looping player has looping turned off, is stopped and re-prepared, and the call
     * is retried after 200 ms through waitAndRun; a prepared non-looping player restarts from the
     * beginning. An unprepared player is retried every 200 ms until onPrepared runs.
     */
    public void playAlarmOnce() {
        isMediaPLayerLoop = false;
        if (isMediaPlayerPrepeared) {
            if (additionalMediaPLayer.isLooping()) {
                additionalMediaPLayer.setLooping(false);
                stopPlayAlarm();
                handlerWrapper.postDelayed(waitAndRun, 200L);
            } else {
                additionalMediaPLayer.seekTo(0);
                additionalMediaPLayer.start();
            }
        } else if (additionalMediaPLayer != null) {
            handlerWrapper.postDelayed(waitAndRun, 200L);
        }
    }

    /**
     * Mirror of playAlarmOnce for looping; an already looping prepared player just starts or
     * continues without seeking back.
     */
    public void playAlarmLoop() {
        isMediaPLayerLoop = true;
        if (isMediaPlayerPrepeared) {
            if (!additionalMediaPLayer.isLooping()) {
                additionalMediaPLayer.setLooping(true);
                stopPlayAlarm();
                handlerWrapper.postDelayed(waitAndRun, 200L);
            } else {
                additionalMediaPLayer.start();
            }
        } else if (additionalMediaPLayer != null) {
            handlerWrapper.postDelayed(waitAndRun, 200L);
        }
    }

    /**
     * A stopped MediaPlayer must be prepared again before it can start, so the prepared flag stays
     * false until onPrepared sets it.
     */
    public void stopPlayAlarm() {
        if (isMediaPlayerPrepeared) {
            isMediaPlayerPrepeared = false;
            if (additionalMediaPLayer != null) {
                additionalMediaPLayer.stop();
                additionalMediaPLayer.prepareAsync();
            }
        } else {
            isMediaPlayerStoping = false;
        }
    }

    /**
     * Returns without effect when the facade, id or URL is missing. When traffic is not the
     * current context, the current audio is snapshotted into trafficHelper first; the same item
     * requested again while stopped or paused is stopped natively and then played from 0 in
     * context 8.
     */
    public void playTraffic(boolean isPlayAllTraffic, String trafficId, String trafficUrl) {
        if (mediaServiceFacade == null || TextUtils.isEmpty(trafficId) || TextUtils.isEmpty(trafficUrl)) return;

        trafficHelper.setPlayAll(isPlayAllTraffic);

        int serviceContext = mediaServiceFacade.getContext();
        int serviceState = mediaServiceFacade.getState();

        boolean isTrafficContext = serviceContext == 8;
        boolean isStateStop = serviceState == 0 || serviceState == 3;

        String currentId;
        if (isTrafficContext) {
            currentId = trafficHelper.getCurrentTrafficId();
            if (trafficId.equalsIgnoreCase(currentId)) {
                //here current traffic is playing
                if (isStateStop) {
                    mediaServiceFacade.stopNative(0, false);
                }
                mediaServiceFacade.playNative("", trafficUrl, 0, 8, false);
            } else {

                trafficHelper.setCurrentTrafficId(trafficId);
                //start playing here
                mediaServiceFacade.playNative("", trafficUrl, 0, 8, false);
            }

        } else {
            //записываем
            Object o = storeCurrent();
            trafficHelper.setServiceState(o);
            trafficHelper.setCurrentTrafficId(trafficId);
            mediaServiceFacade.playNative("", trafficUrl, 0, 8, false);
        }
    }

    public boolean isPlayTraffic() {
        if (mediaServiceFacade != null) {
            int serviceContext = mediaServiceFacade.getContext();
            int serviceState = mediaServiceFacade.getState();
            boolean isTrafficContext = serviceContext == 8;
            boolean isStateStop = serviceState == 0 || serviceState == 3;
            if (isTrafficContext && !isStateStop) {
                return true;
            }
        }
        return false;
    }

    public boolean isPlayTrafficWithId(String id) {
        if (mediaServiceFacade != null && !TextUtils.isEmpty(id)) {
            int serviceContext = mediaServiceFacade.getContext();
            int serviceState = mediaServiceFacade.getState();
            boolean isTrafficContext = serviceContext == 8;
            boolean isStateStop = serviceState == 0 || serviceState == 3;
            String currentId = trafficHelper.getCurrentTrafficId();
            if (isTrafficContext && !isStateStop && id.equalsIgnoreCase(currentId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only while traffic is playing or buffering; dontReject chooses 2 instead of 0 as the
     * stopNative argument.
     */
    public void stopTraffic(boolean dontReject) {
        if (mediaServiceFacade != null) {
            int serviceContext = mediaServiceFacade.getContext();
            int serviceState = mediaServiceFacade.getState();
            boolean isTrafficContext = serviceContext == 8;
            boolean isStatePlay = serviceState == 1 || serviceState == 2;
            if (isTrafficContext && isStatePlay) {
                if (dontReject) {
                    mediaServiceFacade.stopNative(2, false);
                } else {
                    mediaServiceFacade.stopNative(0, false);
                }
            }
        }
    }

    public TrafficHelper getTrafficHelper() {
        return trafficHelper;
    }

    /**
     * Uses float division and truncation: 5 of a maximum of 15 gives 33.
     */
    public int getVolumePercent() {
        int percent = 0;
        if (audioManager != null) {
            float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            percent = (int) (current / max * 100f);
        }
        return percent;
    }

    public void isReadyAsync(Runnable run, HandlerWrapper handlerWrapper) {
        mediaServiceFacade.isReadyAsync(run, handlerWrapper);
    }

    /**
     * Releases the alarm player; if it was not prepared yet, the stopping flag makes a retry
     * already posted by playAlarmOnce or playAlarmLoop return without playing.
     */
    public void shutdownAlarm() {
        if (additionalMediaPLayer != null) {
            if (isMediaPlayerPrepeared) {
                additionalMediaPLayer.stop();
            } else {
                isMediaPlayerStoping = true;
            }
            additionalMediaPLayer.release();
            additionalMediaPLayer = null;
            isMediaPlayerPrepeared = false;
        }
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    public boolean isServiceReady() {
        return mediaServiceFacade.isReady();
    }

    public Context getAppContext() {
        return appContext;
    }

    public void setStreamInterrupt(boolean streamInterrupt) {
        this.streamInterrupt = streamInterrupt;
    }

    public StateController getStateController() {
        return stateController;
    }

    public String getPrerollAudioUrl() {
        return prerollAudioUrl;
    }

    /**
     * Stops by context, only while playing or buffering: radio contexts pause, context 1 pauses,
     * weather and traffic stop, and the podcast app is stopped with its position saved; a paused
     * service is left alone.
     */
    public void stopAnyAudio() {
        int state = getRawAudioServiceState();
        if (state == 1 || state == 2) {
            int context = getRawAudioServiceContext();
            switch (context) {
                case 0:
                case 2:
                case 4:
                    pauseRadio();
                    break;
                case 1:
                    pauseEpisode();
                    break;
                case 6:
                    stopWeatherAudio();
                    break;
                case 8:
                    trafficHelper.updateRequestGenerator();
                    stopTraffic(false);
                    break;
                case 9:
                    stopEpisode();
                    break;
                default:
                    log_e("Stop-any-audio, unknown context : " + context + ", playState : " + state);
                    break;
            }
        }
    }

    /**
     * Toggles by context: playing or buffering pauses or stops the current kind, and stopped or
     * paused starts it again. Weather restarts with a listener that restores the snapshot when the
     * audio stops; traffic resumes the play-all item if one is set, otherwise the item for the
     * current traffic id from the traffic master.
     */
    public void onPlayPause() {
        int context = getRawAudioServiceContext();
        int state = getRawAudioServiceState();
        switch (context) {
            case 0:
            case 2:
            case 4:
                if (state == 1 ||
                        state == 2) {
                    pauseRadio();
                } else if (state == 0 ||
                        state == 3) {
                    playRadio();
                } else {
                    log_e("Play-Pause, Stream, unknown playState : " + state);
                }
                break;
            case 1:
            case 9:
                if (state == 1 ||
                        state == 2) {
                    pauseEpisode();
                } else if (state == 0 ||
                        state == 3) {
                    playEpisode();
                } else {
                    log_e("Play-Pause, File, unknown playState : " + state);
                }
                break;
            case 6:
                if (state == 1 ||
                        state == 2) {
                    stopWeatherAudio();
                } else if (state == 0 ||
                        state == 3) {
                    startWeatherAudio(new WeatherAudioListener() {
                        // Filled by startWeatherAudio through setStoredAudioServiceState before
                        // the first clip plays.
                        private Object audioServiceStoreData;

                        @Override
                        public void onFailReceiveLocation(int possibleCause) {
                            log_e("Play-Pause : weather, get location error");
                        }

                        @Override
                        public void onFailReceiveWeather() {
                            log_e("Play-Pause : weather, get data error");
                        }

                        @Override
                        public void onAudioStopped() {
                            restoreCurrent(audioServiceStoreData);
                        }

                        @Override
                        public void onErrorFromService(String message) {
                            log_e("Play-Pause : weather, get data error : " + message);
                        }

                        @Override
                        public void setStoredAudioServiceState(Object o) {
                            this.audioServiceStoreData = o;
                        }
                    });
                } else {
                    log_e("Play-Pause, Weather, unknown playState : " + state);
                }
                break;
            case 8:
                if (state == 1 ||
                        state == 2) {
                    trafficHelper.updateRequestGenerator();
                    stopTraffic(false);
                } else if (state == 0 ||
                        state == 3) {
                    //for play we can get : trafficItem, or play all item, or traffic id
                    boolean isStarted = false;
                    if (trafficHelper.getCurrentPlayAllPlaying() != null) {
                        isStarted = true;
                        playTraffic(true, trafficHelper.getCurrentPlayAllPlaying().getId(), trafficHelper.getCurrentPlayAllPlaying().getAudioUrl());
                    } else if (!TextUtils.isEmpty(trafficHelper.getCurrentTrafficId()) && trafficHelper.getTrafficMaster() != null) {
                        TrafficItem trafficData = trafficHelper.getTrafficMaster().getTrafficItem(trafficHelper.getCurrentTrafficId());
                        if (trafficData != null && !TextUtils.isEmpty(trafficData.getAudioUrl())) {
                            isStarted = true;
                            playTraffic(false, trafficData.getId(), trafficData.getAudioUrl());
                        }
                    }
                    if (!isStarted) {
                        log_e("Play-Pause, Traffic, there is no Traffic item to play : " + state);
                    }
                } else {
                    log_e("Play-Pause, Traffic, unknown playState : " + state);
                }
                break;
            default:
                log_e("Play-Pause, unknown context : " + context + ", playState : " + state);
                break;
        }
    }

    /**
     * Hands the URL list to the service once it is ready; unlike runNextPlay, the list is not
     * copied first.
     */
    public void prepareStream(HandlerWrapper handlerWrapper, final List<String> urls) {
        mediaServiceFacade.isReadyAsync(new Runnable() {
            @Override
            public void run() {
                mediaServiceFacade.prepareStream(urls);
            }
        }, handlerWrapper);
    }

    public boolean isPrerollAudio() {
        return getRawAudioServiceContext() == 2;
    }

    public TestingHelper getTestingHelper() {
        return testingHelper;
    }

    public WeatherState getWeatherState() {
        return weatherState;
    }

    /**
     * Carries the station setup from configure to initialize: one constructor is for stream
     * stations with a URL list and no slider, the other for slider stations with an empty URL
     * list.
     */
    public static class ControllerInitializer {
        private int stationType;
        private List<String> streamUrlList;
        private String prerollAudioUrl;
        private String breakingNewsUrl;
        private String streamAlertUrl;
        private SliderMaster sliderMaster;
        public int getStationType() { return stationType; }
        public SliderMaster getSliderMaster() { return sliderMaster; }
        public String getBreakingNewsUrl() { return breakingNewsUrl; }
        public String getPrerollAudioUrl() { return prerollAudioUrl; }
        public String getStreamAlertUrl() { return streamAlertUrl; }
        public List<String> getStreamUrlList() { return streamUrlList; }
        public ControllerInitializer(int stationType, List<String> streamUrlList, String prerollAudioUrl, String breakingNewsUrl, String streamAlertUrl) {
            this.stationType = stationType;
            this.streamUrlList = streamUrlList;
            this.prerollAudioUrl = prerollAudioUrl;
            this.breakingNewsUrl = breakingNewsUrl;
            this.streamAlertUrl = streamAlertUrl;
            this.sliderMaster = null;
        }
        public ControllerInitializer(int stationType, SliderMaster sliderMaster, String prerollAudioUrl, String breakingNewsUrl, String streamAlertUrl) {
            this.stationType = stationType;
            this.streamUrlList = new ArrayList<>();
            this.prerollAudioUrl = prerollAudioUrl;
            this.breakingNewsUrl = breakingNewsUrl;
            this.streamAlertUrl = streamAlertUrl;
            this.sliderMaster = sliderMaster;
        }
    }

    /**
     * Separate platform MediaPlayer for alarm sounds on the alarm stream, apart from the media
     * service; prepareAlarm creates it, and shutdownAlarm or dispose releases it.
     */
    private MediaPlayer additionalMediaPLayer;

    /**
     * Обработчик аудио событий UI, передает их в UiManager
     */
    private BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 marks a missing extra; the whole extras bundle, the two ints included, is passed
            // on to UiManager.
            int category = intent.getIntExtra(EXTRA_CATEGORY, -1);
            int action = intent.getIntExtra(EXTRA_ACTION, -1);
            uiManager.receiveMessage(category, action, intent.getExtras());
        }
    };

    /**
     * Pre-roll codes move from NOT_REQUESTED to PROCESS, then to ERROR or SUCCESS; SUCCESS becomes
     * STARTED while the ad plays. ERROR and an empty ad URL are set to COMPLETE before the episode
     * plays, while STARTED plays the episode without changing the code.
     */
    public static class EpisodeInfo {
        public static final int PREROLL_NOT_REQUESTED = 0;
        public static final int PREROLL_REQUEST_PROCESS = 1;
        public static final int PREROLL_REQUEST_ERROR = 2;
        public static final int PREROLL_REQUEST_SUCCESS = 3;
        public static final int PREROLL_REQUEST_STARTED = 4;
        public static final int PREROLL_REQUEST_COMPLETE = 5;

        private String episodeUrl;
        private int prerollRequest = PREROLL_NOT_REQUESTED;
        private PrerollAudio prerollAudio;
        private String prerollUrl;
        private int playContext;
        private String episodeId;

        public String getEpisodeUrl() {
            return episodeUrl;
        }
        public String getEpisodeId() {
            return episodeId;
        }

        public void setEpisodeId(String episodeId) {
            this.episodeId = episodeId;
        }

        /**
         * Resets progress to NOT_REQUESTED and drops any received ad, so the next playEpisode
         * requests the pre-roll again.
         */
        public void changePrerollStateAndUrl(String prerollUrl) {
            this.prerollUrl = prerollUrl;
            prerollRequest = EpisodeInfo.PREROLL_NOT_REQUESTED;
            prerollAudio = null;
        }

        private void changeEpisode(String episodeUrl) {
            this.episodeUrl = episodeUrl;
        }

        public PrerollAudio getPrerollAudio() {
            return prerollAudio;
        }

        public void setPrerollAudio(PrerollAudio prerollAudio) {
            this.prerollAudio = prerollAudio;
        }

        public String getPrerollUrl() {
            return prerollUrl;
        }

        public int getPrerollRequest() {
            return prerollRequest;
        }

        public void setPrerollRequest(int prerollRequest) {
            this.prerollRequest = prerollRequest;
        }

        /**
         * Field-by-field copy; the PrerollAudio object is shared, not duplicated.
         */
        public void copy(EpisodeInfo episodeInfo) {
            this.episodeId = episodeInfo.episodeId;
            this.episodeUrl = episodeInfo.episodeUrl;
            this.prerollRequest = episodeInfo.prerollRequest;
            this.prerollAudio = episodeInfo.prerollAudio;
            this.prerollUrl = episodeInfo.prerollUrl;
            this.playContext = episodeInfo.playContext;
        }
    }
    
    /**
     * Slider data for stations of any type but 0, set by initialize; runNextPlay and
     * createPodcastListFromSlider read its audio cells.
     */
    private SliderMaster sliderMaster = null;
    /**
     * 0 selects stream playback; initialize sets it from the initializer.
     */
    private int stationType = 0;

    /**
     * Item last started by playDownloadItem or set by a caller; its id locates the position for
     * next/previous and is saved as the podcast app's last episode id.
     */
    private DownloadItem currentEpisode = null;
    private String currentUiState = null;
}
