package com.mirabex.tunekast3.utils;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.DisplayMetrics;

import com.mirabex.media.MediaServiceAccessor;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.GeoIpInfo;
import com.mirabex.tunekast3.models.Lyrics;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastCellMaster;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastSearchResult;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TextStation;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.models.WeatherMaster;
import com.mirabex.tunekast3.models.WebViewCellMaster;
import com.mirabex.tunekast3.models.YoutubeChannel;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.Parser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.parsers.RssChannelParser;
import com.mirabex.tunekast3.parsers.UploadAudioResultParser;
import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.axhive.logging.ToFileLoggerNoEncrypt;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Semaphore;

@Singleton
public class MirabexHttpUtils {

    /**
     * Mutable holder that lets the anonymous callback in getDataSync hand its result back to the
     * blocked caller. The field is plain, not volatile; visibility relies on the Semaphore, since
     * a release on the worker thread happens-before the matching acquire on the caller, so the
     * value set before release is seen after acquire.
     */
    public static class LazyArgument<T>{
        private T arg = null;

        public T getArg() {
            return arg;
        }

        public void setArg(T arg) {
            this.arg = arg;
        }
    }

    public static final String UPLOAD_AUDIO_URL = "http://radioadmin.streamhost.example/ws/setAudioMessageMaster.php";
    /**
     * Default station-profile endpoint, chosen by the station-profile URL builders only when no
     * customStationProfileUrl is configured and the dev-station test feature is off; its query
     * string is filled in later by replaceParameter and the common parameter builders.
     */
    public static final String DEFAULT_STATION_PROFILE_URL = "https://ws.streamhost.example/ws/getStationPrflMaster.php";
    /**
     * Dev-station endpoint, chosen instead of the default when
     * TestingHelper.FEATURE_USE_DEV1_STATION is enabled and no custom URL is configured.
     */
    public static final String STATION_PROFILE_DEV1_URL = "http://dev1.streamhost.example/ws/getStationPrflMaster.php";

    /**
     * Number of single space bytes that uploadLogs pushes through the Base64 stream both before
     * and after the log content. 2100 is a multiple of 3, so each run encodes to exactly 2800
     * Base64 characters and leaves no partial triplet in the encoder.
     */
    private static final int ADDITIONAL_LOGS_SPACES = 2100;

    /**
     * Query keys written by replaceParameter in the common parameter builders and in the
     * location-aware fetchers; the key text, not the constant name, is what appears in the URL,
     * for example sid=... for the station id.
     */
    public static final String STATION_ID_PARAMETR = "sid";
    public static final String STATION_GROUP_PARAMETR = "sgrpid";
    public static final String SCREEN_PARAMETR = "scrn";
    public static final String DEVICE_ID_PARAMENT = "did";
    public static final String UNIQUE_ID_PARAMETR = "uid";
    public static final String LATITUDE_PARAMETR = "lat";
    public static final String LONGTITUDE_PARAMETR = "lon";
    public static final String LANGUAGE_PARAMETR = "lang";
    public static final String APP_VER_PARAMETR = "app_ver";
    public static final String LOCAL_TIME_PARAMETR = "lts";
    public static final String RADIO_PARAMETR = "radio";
    public static final String ORDER_BY_PARAMETR = "order_by";

    /**
     * Keys for the carrier, mobile country code, mobile network code, network country ISO and
     * per-instance session id, all filled by setCommonStaticParameters from the cached getters
     * below.
     */
    public static final String CARRIER_WIRELESS_PARAMETR = "car";
    public static final String MOBILE_COUNTRY_CODE_PARAMETR = "mcc";
    public static final String MOBILE_NETWORK_CODE_PARAMETR = "mnc";
    public static final String MOBILE_NETWORK_ISO_PARAMETR = "misocc";
    public static final String SESSTION_ID_PARAMETR = "sess";
    public static final String STREAM_META = "stream_meta";

    /**
     * SharedPreferences key holding the call sign that updateUserAgent last put in front of
     * http.agent, so a later call can find and strip it when the call sign changes.
     */
    public static final String CALL_SIGN_USED_IN_USER_AGENT = "CALL_SIGN_USED_IN_USER_AGENT";

    /**
     * While true, the next setCommonDynamicParameters call adds multi_station and clears the flag,
     * so only one URL carries it until setFirstRequestForMultistation(true) arms it again. It
     * starts true, so the first URL built by a new instance carries it.
     */
    private boolean isFirstRequestForMultistation = true;
    private boolean needAddAdIdToRequest = false;

    /**
     * Cached network operator codes; an empty string means the lookup found nothing and, because
     * the getters test StringUtils.isEmpty, the lookup is retried on the next call.
     */
    private String mcc;
    private String mnc;

    /**
     * Application context from the injector, used for resources, system services, preferences, the
     * external cache dir and app version lookups.
     */
    private Context context;
    /**
     * Lazily filled caches for carrier, session id, network country ISO and unique id; each getter
     * reloads while its field is null or empty.
     */
    private String car;
    private String sess;
    private String misocc;
    private String uid;
    MediaServiceAccessor mediaServiceAccessor;
    /**
     * Its getState value decides whether getRadio reports "1" or "0" in the radio query parameter.
     */
    @Inject
    private MediaServiceFacade mediaServiceFacade;

    @Inject
    private Config config;
    @Inject
    private ParserFactory parserFactory;
    @Inject
    private LocationProvider locationProvider;
    @Inject
    private TestingHelper testingHelper;
    @Inject
    private AdIdProviderHelper adIdProviderHelper;

    @Inject
    public MirabexHttpUtils(Context context){
        this.context = context;
    }

    /**
     * Timeouts in milliseconds (25 s to connect, 40 s between reads) applied by getData,
     * downloadString and getUrlStream; the multipart upload helpers set none, and uploadLogs sets
     * its own ten-minute values.
     */
    private static final int CONNECTION_TIMEOUT = 25000;
    private static final int READ_TIMEOUT = 40000;

    /**
     * Re-arms or disarms the one-shot multi_station parameter; the next setCommonDynamicParameters
     * call reads and clears it.
     */
    public void setFirstRequestForMultistation(boolean isFirst) {
        this.isFirstRequestForMultistation = isFirst;
    }

    /**
     * Stores the flag in needAddAdIdToRequest; setCommonDynamicParameters adds either adid or
     * adid_gen on every call without reading this flag.
     */
    public void setFirstRequestForAdId(boolean isFirst) {
        this.needAddAdIdToRequest = isFirst;
    }

    /**
     * Adds the dynamic parameters, then uses whatever URL testingHelper.prepareTestData returns
     * for its numeric point, and fetches a CurrentMaster asynchronously through getData.
     */
    public void getCurrentMaster(String url, HandlerWrapper handlerWrapper, DataCallback<CurrentMaster> callback){
        String replacedUrl = setCommonDynamicParameters(url);
        replacedUrl = testingHelper.prepareTestData(1131, replacedUrl);
        getData(replacedUrl, CurrentMaster.class, handlerWrapper, callback);
    }

    /**
     * The URL is used exactly as given: no common parameters are added before getData runs.
     */
    public void getAdSync(String url, HandlerWrapper handlerWrapper, DataCallback<AdSyncData> callback){
        getData(url, AdSyncData.class, handlerWrapper, callback);
    }

    /**
     * Appends the dynamic parameters and fetches asynchronously; the result arrives through the
     * callback, posted to handlerWrapper when it is non-null.
     */
    public void getPageMaster(String url, HandlerWrapper handlerWrapper, DataCallback<PageMaster> callback){
        String fixedUrl = setCommonDynamicParameters(url);
        getData(fixedUrl, PageMaster.class, handlerWrapper, callback);
    }

    public void getBreakingNews(String url, HandlerWrapper handlerWrapper, DataCallback<BreakingNews> callback){
        String fixedUrl = setCommonDynamicParameters(url);
        getData(fixedUrl, BreakingNews.class, handlerWrapper, callback);
    }

    /**
     * Like getAdSync, the weather URL is sent unchanged, without the dynamic parameters.
     */
    public void getWratherMaster(String url, HandlerWrapper handlerWrapper, DataCallback<WeatherMaster> callback){
        getData(url, WeatherMaster.class, handlerWrapper, callback);
    }

    public void getSliderMaster(String url, HandlerWrapper handlerWrapper, DataCallback<SliderMaster> callback){
        String fixedUrl = setCommonDynamicParameters(url);
        getData(fixedUrl, SliderMaster.class, handlerWrapper, callback);
    }

    public void getLyrics(String url, HandlerWrapper handlerWrapper, DataCallback<Lyrics> callback){
        String fixedUrl = setCommonDynamicParameters(url);
        getData(fixedUrl, Lyrics.class, handlerWrapper, callback);
    }

    public void getSchedule(String url, HandlerWrapper handlerWrapper, DataCallback<Schedule> callback){
        String fixedUrl = setCommonDynamicParameters(url);
        getData(fixedUrl, Schedule.class, handlerWrapper, callback);
    }

    /**
     * Every call through setCommonDynamicParameters may consume the one-shot multi_station flag,
     * so whichever request is built first after the flag is armed carries it.
     */
    public void getMultistations(String url, HandlerWrapper handlerWrapper, DataCallback<MultistationMaster> callback){
        String fixedUrl = setCommonDynamicParameters(url);
        getData(fixedUrl, MultistationMaster.class, handlerWrapper, callback);
    }

    /**
     * Same request as getMultistations except that data=md5 is forced; replaceParameter removes
     * any existing data value first, so a URL ending in data=full becomes one ending in data=md5.
     */
    public void getMultistationsMD5(String url, HandlerWrapper handlerWrapper, DataCallback<MultistationMaster> callback){
        String fixedUrl = setCommonDynamicParameters(url);
        fixedUrl = replaceParameter(fixedUrl, "data", "md5");
        getData(fixedUrl, MultistationMaster.class, handlerWrapper, callback);
    }

    public void getPrerollAudio(String url, HandlerWrapper handlerWrapper, DataCallback<PrerollAudio> callback){
        String fixedUrl = setCommonDynamicParameters(url);
        getData(fixedUrl, PrerollAudio.class, handlerWrapper, callback);
    }

    /**
     * Explicit coordinates and timestamp are applied after setCommonDynamicParameters, so they
     * replace the location-provider lat/lon and the current-time lts it wrote. A null argument
     * leaves the earlier value in place, because replaceParameter ignores null values; sel is
     * always forced to localTime.
     */
    public void getLocalSchedule(String url, String lon, String lat, String timestamp, HandlerWrapper handlerWrapper, DataCallback<Schedule> callback){
        String fixedUrl = setCommonDynamicParameters(url);
        fixedUrl = replaceParameter(fixedUrl, LONGTITUDE_PARAMETR, lon);
        fixedUrl = replaceParameter(fixedUrl, LATITUDE_PARAMETR, lat);
        fixedUrl = replaceParameter(fixedUrl, LOCAL_TIME_PARAMETR, timestamp);
        fixedUrl = replaceParameter(fixedUrl, "sel", "localTime");
        LogFactory.get().i(MirabexHttpUtils.class, "local schedule = " + fixedUrl);
        getData(fixedUrl, Schedule.class, handlerWrapper, callback);
    }

    /**
     * As in getLocalSchedule, the passed lon/lat override any provider location, and order_by=dist
     * is forced; null coordinates keep whatever the dynamic parameters put there.
     */
    public void getLocalMultistations(String url, String lon, String lat, HandlerWrapper handlerWrapper, DataCallback<MultistationMaster> callback){
        String fixedUrl = setCommonDynamicParameters(url);
        fixedUrl = replaceParameter(fixedUrl, LONGTITUDE_PARAMETR, lon);
        fixedUrl = replaceParameter(fixedUrl, LATITUDE_PARAMETR, lat);
        fixedUrl = replaceParameter(fixedUrl, ORDER_BY_PARAMETR, "dist");
        LogFactory.get().i(MirabexHttpUtils.class, "local multistation url = " + fixedUrl);
        getData(fixedUrl, MultistationMaster.class, handlerWrapper, callback);
    }

    /**
     * Reads the store property once and caches it; if the config returns null the cache stays null
     * and the property is read again on the next call.
     */
    private String getStore(){
        if (storeId == null) {
            storeId = config.getProperty("store");
        }
        return storeId;
    }

    private String storeId = null;

    /**
     * Read on every call, not cached, so a change in Config is picked up by the next
     * station-profile URL.
     */
    private String getCustomStationProfileUrl(){
        return config.getProperty("customStationProfileUrl");
    }

    /**
     * Prefers a URL saved in default SharedPreferences under SHARED_GET_STATION_PROFILE_URL; only
     * when that is empty does it fall back to the configured custom URL, then the dev URL when the
     * test feature is on, then the default. Whichever URL is chosen gets store, the static and the
     * dynamic parameters again, so saved values are replaced rather than duplicated. The method
     * reads the preference but never writes it.
     */
    public String getLastStationProfileUrl(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String stationProfileUrl = sharedPref.getString("SHARED_GET_STATION_PROFILE_URL", "");
        if(TextUtils.isEmpty(stationProfileUrl)){
            if(StringUtils.isNotEmpty(getCustomStationProfileUrl())) {
                stationProfileUrl = getCustomStationProfileUrl();
            } else if(testingHelper.isEnabled(TestingHelper.FEATURE_USE_DEV1_STATION)){
                stationProfileUrl = STATION_PROFILE_DEV1_URL;
            } else {
                stationProfileUrl = DEFAULT_STATION_PROFILE_URL;
            }
        }
        stationProfileUrl = replaceParameter(stationProfileUrl, "store", getStore());
        stationProfileUrl = setCommonStaticParameters(stationProfileUrl);
        stationProfileUrl = setCommonDynamicParameters(stationProfileUrl);
        return stationProfileUrl;
    }

    /**
     * Builds the station-profile URL from configuration alone, ignoring any saved URL: the custom
     * URL wins over the dev or default choice made just above, then store, static and dynamic
     * parameters are applied in that order.
     */
    private String prepareAndGetStationProfileUrl(){
        String stationProfileUrl;
        if(testingHelper.isEnabled(TestingHelper.FEATURE_USE_DEV1_STATION)) {
            stationProfileUrl = STATION_PROFILE_DEV1_URL;
        } else {
            stationProfileUrl = DEFAULT_STATION_PROFILE_URL;
        }
        if(StringUtils.isNotEmpty(getCustomStationProfileUrl())) {
            stationProfileUrl = getCustomStationProfileUrl();
        }
        stationProfileUrl = replaceParameter(stationProfileUrl, "store", getStore());
        stationProfileUrl = setCommonStaticParameters(stationProfileUrl);
        stationProfileUrl = setCommonDynamicParameters(stationProfileUrl);
        return stationProfileUrl;
    }

    /**
     * Blocks the calling thread until getData reports. The callback is posted through
     * handlerWrapper, so calling this on the thread that handlerWrapper posts to would wait
     * forever, because the post that releases the semaphore could never run; with a null
     * handlerWrapper the callback runs on the worker thread. Returns null on error, timeout or
     * interruption.
     */
    public StationProfile getStationProfileSync(HandlerWrapper handlerWrapper){
        String stationProfileUrl = prepareAndGetStationProfileUrl();
        StationProfile stationProfile = getDataSync(stationProfileUrl, StationProfile.class, handlerWrapper);
        return stationProfile;
    }

    /**
     * Synchronous variant for a caller-supplied URL: only store, static and dynamic parameters are
     * applied, with no choice between default, dev and custom endpoints.
     */
    public StationProfile getStationProfileNoInitMasterSync(String url, HandlerWrapper handlerWrapper){
        String stationProfileUrl = replaceParameter(url, "store", getStore());
        stationProfileUrl = setCommonStaticParameters(stationProfileUrl);
        stationProfileUrl = setCommonDynamicParameters(stationProfileUrl);
        StationProfile stationProfile = getDataSync(stationProfileUrl, StationProfile.class, handlerWrapper);
        return stationProfile;
    }

    /**
     * Asynchronous counterpart of getStationProfileSync using the same configuration-based URL.
     */
    public void getStationProfile(HandlerWrapper handlerWrapper, DataCallback<StationProfile> callback){
        String stationProfileUrl = prepareAndGetStationProfileUrl();
        getData(stationProfileUrl, StationProfile.class, handlerWrapper, callback);
    }

    /**
     * Asynchronous counterpart of getStationProfileNoInitMasterSync with the same parameter steps
     * on the given URL.
     */
    public void getStationProfileNoInitMaster(String url, HandlerWrapper handlerWrapper, DataCallback<StationProfile> callback){
        String stationProfileUrl = replaceParameter(url, "store", getStore());
        stationProfileUrl = setCommonStaticParameters(stationProfileUrl);
        stationProfileUrl = setCommonDynamicParameters(stationProfileUrl);
        getData(stationProfileUrl, StationProfile.class, handlerWrapper, callback);
    }

    /**
     * Same pattern as getCurrentMaster with its own test point number: the URL used is whatever
     * testingHelper.prepareTestData returns.
     */
    public void getNavigationControlUrl(String url, HandlerWrapper handlerWrapper, DataCallback<NavigationControl> callback){
        String replacedUrl = setCommonDynamicParameters(url);
        replacedUrl = testingHelper.prepareTestData(1132, replacedUrl);
        getData(replacedUrl, NavigationControl.class, handlerWrapper, callback);
    }

    /**
     * Runs the ticker parser on a new thread; the parser receives the raw URL and the headline
     * count and does its own fetching, so no common parameters are added. The result is posted
     * through handlerWrapper when present, otherwise onReady runs on the worker thread, and
     * onError or onTimeout are never called.
     */
    public void getTicker(final String url, final HandlerWrapper handlerWrapper, final DataCallback<Ticker> callback,
                          final int rssHeadlines){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final Ticker ticker = (Ticker) parserFactory.getParserWithParams(Ticker.class).parseWithParams(url, rssHeadlines);
                if(handlerWrapper != null){
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onReady(ticker);
                        }
                    });
                } else {
                    callback.onReady(ticker);
                }
            }
        };
        // Each call starts its own unpooled thread; overlapping calls run in parallel and may
        // finish in any order.
        new Thread(runnable).start();
    }

    /**
     * Runs on the caller's thread and does network work. It returns null only when getUrlStream
     * could not open the stream; otherwise it returns a channel filled by RssChannelParser with at
     * most the parser's handling of rssHeadlines, and the stream is closed here.
     */
    private RssChannel internalGetRssChannel(String url, int rssHeadlines){
        RssChannel rssChannel = null;
        InputStream stream = getUrlStream(url);
        if(stream != null) {
            RssChannelParser parser = new RssChannelParser();
            rssChannel = new RssChannel();
            parser.parserChannelFromStream(stream, url, rssChannel, rssHeadlines);
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            LogFactory.get().e(MirabexHttpUtils.class,"GetRssChannel: stream is null, url=" + url);
        }
        return rssChannel;
    }

    /**
     * Fetches one feed on a new thread and posts onReady through handlerWrapper, which is used
     * without a null check and so must be non-null.
     */
    public void getRssChannel(final String url, final HandlerWrapper handlerWrapper, final DataCallback<RssChannel> callback,
                              final int rssHeadlines){

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final RssChannel channel = internalGetRssChannel(url, rssHeadlines);
                // Both branches post onReady; on a failed fetch the callback receives null, and
                // onError is never called for this request.
                if(channel != null){
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onReady(channel);
                        }
                    });
                } else {
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onReady(channel);
                        }
                    });
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Fetches each non-empty URL one after another on a single new thread and appends their items
     * in array order into one channel. Feeds that fail to open are skipped, and a null or empty
     * array still yields an empty channel, so the callback always gets a non-null channel;
     * handlerWrapper must be non-null.
     */
    public void getRssFromChannels(final String[] urls, final HandlerWrapper handlerWrapper, final DataCallback<RssChannel> callback,
                                   final int rssHeadlines){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final RssChannel channel = new RssChannel();
                if(urls != null){
                    for(String url: urls){
                        if(!TextUtils.isEmpty(url)){
                            RssChannel temp = internalGetRssChannel(url, rssHeadlines);
                            if(temp != null){
                                channel.getItems().addAll(temp.getItems());
                            }
                        }
                    }
                }
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onReady(channel);
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Adds the dynamic parameters and fetches asynchronously through getData; the playlist and
     * cell fetchers below follow this same two-step pattern with different result classes.
     */
    public void getPlaylist(String url, HandlerWrapper handler, DataCallback<Playlist> callback){
        url = setCommonDynamicParameters(url);
        getData(url, Playlist.class, handler, callback);
    }

    public void getCommonCells(String url, HandlerWrapper handler, DataCallback<CommonCellMaster> callback){
        url = setCommonDynamicParameters(url);
        getData(url, CommonCellMaster.class, handler, callback);
    }

    public void getPodcastCells(String url, HandlerWrapper handler, DataCallback<PodcastCellMaster> callback){
        url = setCommonDynamicParameters(url);
        getData(url, PodcastCellMaster.class, handler, callback);
    }

    public void getWebViewCells(String url, HandlerWrapper handler, DataCallback<WebViewCellMaster> callback){
        url = setCommonDynamicParameters(url);
        getData(url, WebViewCellMaster.class, handler, callback);
    }

    public void getAdItemsCells(String url, HandlerWrapper handler, DataCallback<AdCellMaster> callback){
        url = setCommonDynamicParameters(url);
        getData(url, AdCellMaster.class, handler, callback);
    }

    public void getSongInfo(String url, HandlerWrapper handler, DataCallback<SongInfo> callback){
        url = setCommonDynamicParameters(url);
        getData(url, SongInfo.class, handler, callback);
    }

    public void getPodcast(String url, HandlerWrapper handler, DataCallback<Podcast> callback){
        url = setCommonDynamicParameters(url);
        getData(url, Podcast.class, handler, callback);
    }

    /**
     * The search text uses the one-argument URLEncoder.encode, which relies on the platform
     * default charset, unlike encodeParameter, which asks for UTF-8; it is applied after the
     * dynamic parameters, so it replaces any search_text already in the URL.
     */
    public void serachPodcasts(String url, String searchString, HandlerWrapper handler, DataCallback<PodcastSearchResult> callback){
        url = setCommonDynamicParameters(url);
        url = replaceParameter(url,"search_text", URLEncoder.encode(searchString));
        getData(url, PodcastSearchResult.class, handler, callback);
    }

    /**
     * Same as serachPodcasts but the response is parsed as PodcastEpisode.
     */
    public void serachPodcastsEpisodes(String url, String searchString, HandlerWrapper handler, DataCallback<PodcastEpisode> callback){
        url = setCommonDynamicParameters(url);
        url = replaceParameter(url,"search_text", URLEncoder.encode(searchString));
        getData(url, PodcastEpisode.class, handler, callback);
    }

    public void getPodcastEpisodes(String url, HandlerWrapper handler, DataCallback<PodcastEpisode> callback){
        url = setCommonDynamicParameters(url);
        getData(url, PodcastEpisode.class, handler, callback);
    }

    /**
     * The channel URL is passed through unchanged, without dynamic parameters.
     */
    public void getYoutubeChannel(String url, HandlerWrapper handler, DataCallback<YoutubeChannel> callback){
        getData(url, YoutubeChannel.class, handler, callback);
    }

    public void getTrafficMaster(String url, HandlerWrapper handler, DataCallback<TrafficMaster> callback){
        url = setCommonDynamicParameters(url);
        getData(url, TrafficMaster.class, handler, callback);
    }

    /**
     * msg, c_datetime and email are encoded and added after the dynamic parameters. The timestamp
     * is device local time formatted yyyy-MM-dd HH:mm:ss with Locale.US, so after encoding the
     * space becomes + and each colon %3A. A null email is passed to replaceParameter as null,
     * which leaves any existing email value untouched.
     */
    public void sendText(String url, String text, String email, HandlerWrapper handler, DataCallback<TextStation> callback){
        url = setCommonDynamicParameters(url);
        url = replaceParameter(url,"msg", encodeParameter(text));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String date = format.format(new Date());
        url = replaceParameter(url,"c_datetime", encodeParameter(date));
        url = replaceParameter(url,"email", email != null ? encodeParameter(email) : null);
        getData(url, TextStation.class, handler, callback);
    }

    /**
     * Removes the first name=value pair, if present, and appends &name=value at the end. Example:
     * a?x=1&y=2 with x and 5 gives a?y=2&x=5; with x last, a?y=2&x=1 gives a?y=2&&x=5; a URL
     * without ? such as a gives a?&x=5. The match is on the raw text name=, so it can also hit a
     * longer key ending in the name, such as id= inside sid=. A null URL, empty name or null value
     * returns the input unchanged, and values are not encoded here.
     */
    public static String replaceParameter(String urlScr, String paramName, String paramValue){
        String urlRes = urlScr;
        if(urlScr != null && StringUtils.isNotEmpty(paramName) && paramValue != null){
            if(!urlRes.contains("?")) {
                urlRes += "?";
            }
            String paramReplace = paramName + "=";
            // Searching urlScr while cutting urlRes works because the only difference between them
            // is a ? appended at the very end, so every index found before it is the same in both
            // strings.
            int index = urlScr.indexOf(paramReplace);
            if(index > -1){
                int sub = urlScr.indexOf("&", index);
                if(sub==-1){
                    urlRes = urlRes.substring(0, index);
                } else {
                    urlRes = urlRes.substring(0, index).concat(urlRes.substring(sub + 1));
                }
            }
            urlRes = urlRes.concat("&" + paramName + "=" + paramValue);
        }
        return urlRes;
    }

    /**
     * Reads a whole asset file as text in the platform default charset, 1024 chars per read. Any
     * IOException, including one raised while closing, yields null. Closing the reader also closes
     * the stream, so the second close in finally is a no-op in the usual case.
     */
    public static String loadStringFromFileInAssets(Context context, String fileName){
        String result = null;
        InputStream stream = null;
        try{
            stream = context.getAssets().open(fileName);
            InputStreamReader reader = new InputStreamReader(stream);
            try {
                char[] buf = new char[1024];
                int r = 0;
                StringBuilder sb = new StringBuilder();
                while ((r = reader.read(buf)) != -1) {
                    sb.append(buf, 0, r);
                }
                result = sb.toString();
            } finally {
                reader.close();
            }
        } catch(IOException ioex){
            LogFactory.get().e(MirabexHttpUtils.class, "loadStringFromFileInAssets: Fail to load data!", ioex);
            result = null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    LogFactory.get().e(MirabexHttpUtils.class, "loadStringFromFileInAssets: Fail to load data!", e);
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Same read loop and error handling as the asset loader, but for a filesystem path: a missing
     * or unreadable file returns null after logging.
     */
    public static String loadStringFromFile(String fileName){
        String result = null;
        InputStream stream = null;
        try{
            stream = new FileInputStream(fileName);
            InputStreamReader reader = new InputStreamReader(stream);
            try {
                char[] buf = new char[1024];
                int r = 0;
                StringBuilder sb = new StringBuilder();
                while ((r = reader.read(buf)) != -1) {
                    sb.append(buf, 0, r);
                }
                result = sb.toString();
            } finally {
                reader.close();
            }
        } catch(IOException ioex){
            LogFactory.get().e(MirabexHttpUtils.class, "loadStringFromFile: Fail to load data!", ioex);
            result = null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    LogFactory.get().e(MirabexHttpUtils.class, "loadStringFromFile: Fail to load data!", e);
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * GETs a URL and returns its body as text in the platform default charset, or null on any
     * exception. A 301 or 302 is followed once, by hand, using the Location header; the second
     * connection gets no timeouts set, and other status codes fall through to getInputStream,
     * which throws for error responses and so ends in null.
     */
    public static String downloadString(String url){
        String result = null;
        InputStream stream = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            int status = connection.getResponseCode();
            if(status != HttpURLConnection.HTTP_OK){
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM) {
                    String redirectUrl = connection.getHeaderField("location");
                    connection = (HttpURLConnection) new URL(redirectUrl).openConnection();
                }
            }
            stream = connection.getInputStream();
            InputStreamReader reader = new InputStreamReader(stream);
            try {
                char[] buf = new char[1024];
                int r = 0;
                StringBuilder sb = new StringBuilder();
                while ((r = reader.read(buf)) != -1) {
                    sb.append(buf, 0, r);
                }
                result = sb.toString();
            } finally {
                reader.close();
            }
        } catch (SocketTimeoutException ste){
            LogFactory.get().e(MirabexHttpUtils.class, "download string: Timeout", ste);
            return result;
        } catch(Exception ex){
            LogFactory.get().e(MirabexHttpUtils.class, "download string: Error", ex);
            return result;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    if(e instanceof SocketTimeoutException) {
                        LogFactory.get().e(MirabexHttpUtils.class, "download string: Timeout", e);
                    } else {
                        LogFactory.get().e(MirabexHttpUtils.class, "download string: Error", e);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Opens the response stream with the same single manual redirect rule as downloadString and
     * returns it unread, or null after logging any error. The caller owns the stream and must
     * close it, as internalGetRssChannel does.
     */
    public static InputStream getUrlStream(String url){
        InputStream result = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            int status = connection.getResponseCode();
            if(status != HttpURLConnection.HTTP_OK){
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM) {
                    String redirectUrl = connection.getHeaderField("location");
                    connection = (HttpURLConnection) new URL(redirectUrl).openConnection();
                }
            }
            result = connection.getInputStream();
        } catch (SocketTimeoutException e){
            LogFactory.get().e(MirabexHttpUtils.class, "Get url stream: Timeout, url=" + url, e);
            result = null;
        } catch(Exception ex){
            LogFactory.get().e(MirabexHttpUtils.class, "Get url stream: Error, url=" + url, ex);
            result = null;
        }
        return result;
    }

    /**
     * Wraps the asynchronous getData: the semaphore starts with no permits, and each of the three
     * callbacks stores the data or null and releases one permit, which the acquire below waits
     * for. Null therefore means an error, a timeout, an interruption or a parser that returned
     * null, and the caller cannot tell which.
     */
    public <T> T getDataSync(final String finalUrl, final Class<T> type, final HandlerWrapper handlerWrapper) {
        final LazyArgument<T> result = new LazyArgument<T>();
        final Semaphore semaphore = new Semaphore(0);
        getData(finalUrl, type, handlerWrapper, new DataCallback<T>() {
            @Override
            public void onReady(T data) {
                result.setArg(data);
                semaphore.release();
            }

            @Override
            public void onError(Exception ex) {
                result.setArg(null);
                LogFactory.get().e(MirabexHttpUtils.class,"Get data sync for: " + type.getSimpleName() + " from: " + finalUrl +
                        ", Error ", ex);
                semaphore.release();
            }

            @Override
            public void onTimeout(SocketTimeoutException ex) {
                result.setArg(null);
                LogFactory.get().e(MirabexHttpUtils.class,"Get data sync for: " + type.getSimpleName() + " from: " + finalUrl +
                        ", Timeout ", ex);
                semaphore.release();
            }
        });
        boolean isError = false;
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            // After an interruption the background fetch keeps running; its later callback still
            // writes into result and releases the semaphore, but nothing reads them, so null is
            // returned now.
            isError = true;
            LogFactory.get().e(MirabexHttpUtils.class, "Get data sync for: " + type.getSimpleName() + " from: " + finalUrl +
                    ", Interrupted ", e);
        }

        return (isError) ? null : result.getArg();
    }

    /**
     * Each call starts a new thread that fetches, parses and reports exactly one callback. Test
     * URIs take their body from testingHelper, using the integer point query value; a missing or
     * non-numeric value throws NumberFormatException, which reaches the generic catch and is
     * reported as onError. Real URLs are read fully in the platform default charset, and
     * HttpURLConnection follows same-protocol redirects by itself. When handlerWrapper is null the
     * callbacks run on the worker thread, so an exception thrown inside onReady is caught below
     * and reported again as onError.
     */
    private <T> void getData(final String finalUrl, final Class<T> type, final HandlerWrapper handlerWrapper, final DataCallback<T> callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String url = finalUrl;
                try {
                    StringBuilder sb = new StringBuilder();
                    if(testingHelper.isTestUri(url)){
                        LogFactory.get().i(MirabexHttpUtils.class, "Use internalTest url = " + url);
                        Uri uri = Uri.parse(url);
                        String param = uri.getQueryParameter("point");
                        int point = Integer.parseInt(param);
                        sb = testingHelper.prepareTestData(point, sb, url);
                    } else {
                        // The live URL is first passed through testingHelper with its own point
                        // number and replaced by whatever it returns, before any HTTP downgrade
                        // test.
                        url = testingHelper.prepareTestData(7200, url);
                        // With the HTTP test feature on, only https requests to the dev host are
                        // switched to plain http; every other host keeps its scheme.
                        if(testingHelper.isEnabled(TestingHelper.FEATURE_USE_HTTP_IN_REQUESTS)){
                            if(url.startsWith("https") && url.contains("dev1.streamhost.example")) {
                                url = url.replace("https://", "http://");
                            }
                        }
                        URLConnection connection = new URL(url).openConnection();
                        connection.setConnectTimeout(CONNECTION_TIMEOUT);
                        connection.setReadTimeout(READ_TIMEOUT);
                        // For an HTTP error status getInputStream throws an IOException, for
                        // example FileNotFoundException on 404, which ends in onError, not
                        // onReady.
                        InputStream stream = connection.getInputStream();
                        try {
                            InputStreamReader reader = new InputStreamReader(stream);
                            try {
                                char[] buf = new char[1024];
                                int r = 0;
                                while ((r = reader.read(buf)) != -1) {
                                    sb.append(buf, 0, r);
                                }
                            } catch (Exception ex) {
                                LogFactory.get().e(MirabexHttpUtils.class, "getData read error, url: " + url + ", exception: " + ex.toString(), ex);
                                throw ex;
                            } finally {
                                reader.close();
                            }
                        } catch (Exception ex){
                            LogFactory.get().e(MirabexHttpUtils.class, "getData Connect error, url: " + url + ", exception: " + ex.toString(), ex);
                            throw ex;
                        } finally {
                            stream.close();
                        }
                    }
                    // The parser is chosen from the requested result class; without one the
                    // callback gets onError with a RuntimeException and no parse is attempted.
                    Parser<?> parser = parserFactory.getParser(type);
                    if (parser != null) {
                        // Unchecked cast: the parser registered for type must return an instance
                        // of T, or a ClassCastException will appear later where the caller uses
                        // the value.
                        final T result = (T) parser.parse(sb.toString());
                        if (handlerWrapper != null) {
                            handlerWrapper.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onReady(result);
                                }
                            });
                        } else {
                            callback.onReady(result);
                        }
                    } else {
                        LogFactory.get().e(MirabexHttpUtils.class, "Parser not found for class : " + type + ", url: " + url);
                        if (handlerWrapper != null) {
                            handlerWrapper.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(new RuntimeException("Parser not found for class : " + type));
                                }
                            });
                        } else {
                            callback.onError(new RuntimeException("Parser not found for class : " + type + ", url : " + url));
                        }
                    }
                } catch(final SocketTimeoutException e){
                    // SocketTimeoutException is a subclass of IOException, so this catch must stay
                    // first for timeouts to reach onTimeout rather than onError.
                    LogFactory.get().e(MirabexHttpUtils.class,"GetData Socket error, url : " + url + ", exception : " + e, e);
                    e.printStackTrace();
                    if (handlerWrapper != null) {
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onTimeout(e);
                            }
                        });
                    } else {
                        callback.onTimeout(e);
                    }
                } catch(final IOException ioex){
                    // Other I/O failures, such as refused connections, unknown hosts or HTTP error
                    // statuses, are reported as onError.
                    LogFactory.get().e(MirabexHttpUtils.class,"GetData IO error, url : " + url + ", exception : " + ioex, ioex);
                    ioex.printStackTrace();
                    if (handlerWrapper != null) {
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(ioex);
                            }
                        });
                    } else {
                        callback.onError(ioex);
                    }
                } catch (final Exception ex) {
                    // Anything else, including parser exceptions, bad URL syntax and a bad test
                    // point, is also reported through onError.
                    LogFactory.get().e(MirabexHttpUtils.class,"GetData error, url : " + url + ", exception : " + ex, ex);
                    ex.printStackTrace();
                    if (handlerWrapper != null) {
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(ex);
                            }
                        });
                    } else {
                        callback.onError(ex);
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Adds the station-wide parameters: station and group ids from Config, a screen-size label
     * from MirabexAppUtils.convertToSupportSize, a fixed device type, the unique id, app version
     * and build number, location when known, fixed format and language values, then carrier,
     * network codes and session id. Every value goes through encodeParameter, so a null config
     * property becomes an empty value such as sid= rather than leaving the key out.
     */
    public String setCommonStaticParameters(String str){
        String res = replaceParameter(str, STATION_ID_PARAMETR, encodeParameter(getStationId()));
        res = replaceParameter(res, STATION_GROUP_PARAMETR, encodeParameter(getStationGroupId()));

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        String scrnValue = MirabexAppUtils.convertToSupportSize(metrics.widthPixels, metrics.heightPixels).size;
        res = replaceParameter(res, SCREEN_PARAMETR, encodeParameter(scrnValue));
        res = replaceParameter(res, DEVICE_ID_PARAMENT, encodeParameter("andr"));
        res = replaceParameter(res, UNIQUE_ID_PARAMETR, encodeParameter(getUIDValue()));
        res = replaceParameter(res, APP_VER_PARAMETR, encodeParameter(MirabexAppUtils.getVersionForHttpUtils(context)));
        res = replaceParameter(res, "build_number", encodeParameter(MirabexAppUtils.getAppBuildNumber(context)));
        // Location is added only when the provider has a pair; otherwise any lat or lon already in
        // the URL stays as it was. The pair is fetched again for each coordinate.
        if(locationProvider.getLastestLocationPair() != null){
            res = replaceParameter(res, LATITUDE_PARAMETR, encodeParameter(locationProvider.getLastestLocationPair().getLat()));
            res = replaceParameter(res, LONGTITUDE_PARAMETR, encodeParameter(locationProvider.getLastestLocationPair().getLon()));
        }
        res = replaceParameter(res, "msg_fmt", encodeParameter("json"));
        res = replaceParameter(res, LANGUAGE_PARAMETR, encodeParameter("eng"));
        res = replaceParameter(res, MirabexHttpUtils.CARRIER_WIRELESS_PARAMETR, encodeParameter(getCarValue()));
        res = replaceParameter(res, MirabexHttpUtils.MOBILE_COUNTRY_CODE_PARAMETR, encodeParameter(getMCCValue()));
        res = replaceParameter(res, MirabexHttpUtils.MOBILE_NETWORK_CODE_PARAMETR, encodeParameter(getMNCValue()));
        res = replaceParameter(res, MirabexHttpUtils.MOBILE_NETWORK_ISO_PARAMETR, encodeParameter(getMisoccValue()));
        res = replaceParameter(res, MirabexHttpUtils.SESSTION_ID_PARAMETR, encodeParameter(getSessValue()));
        LogFactory.get().w(getClass(), res);
        return res;
    }

    private String getStationId() {
        return config.getProperty("stationId");
    }

    private String getStationGroupId() {
        return config.getProperty("stationGroupId");
    }

    /**
     * Adds values that change per request: build number, lts as whole seconds since the epoch
     * (1700000000123 ms becomes 1700000000), radio and background state, and location when known.
     * It may also consume the one-shot multi_station flag, and it adds adid when an advertising id
     * exists, otherwise adid_gen from the helper; only one of the two keys is written per call,
     * but a key already in the URL is left in place.
     */
    public String setCommonDynamicParameters(String str){
        String res = replaceParameter(str, "build_number", encodeParameter(MirabexAppUtils.getAppBuildNumber(context)));
        res = replaceParameter(res, LOCAL_TIME_PARAMETR, Long.toString(System.currentTimeMillis() / 1000));
        res = replaceParameter(res, RADIO_PARAMETR, encodeParameter(getRadio()));
        res = replaceParameter(res, "bg", encodeParameter(String.valueOf(MirabexAppUtils.getRadioInBackground())));

        if(locationProvider.getLastestLocationPair() != null){
            res = replaceParameter(res, LATITUDE_PARAMETR, encodeParameter(locationProvider.getLastestLocationPair().getLat()));
            res = replaceParameter(res, LONGTITUDE_PARAMETR, encodeParameter(locationProvider.getLastestLocationPair().getLon()));
        }
        if(isFirstRequestForMultistation){
            isFirstRequestForMultistation = false;
            res = replaceParameter(res, "multi_station", encodeParameter(getIsMultistation()));
        }
        String adid = adIdProviderHelper.getAdId();
        if(TextUtils.isEmpty(adid)) {
            res = replaceParameter(res, "adid_gen", encodeParameter(adIdProviderHelper.getGeneratedId("adid_gen_")));
        } else {
            res = replaceParameter(res, "adid", encodeParameter(adid));
        }
        LogFactory.get().w(getClass(), "" + res);
        return res;
    }

    /**
     * Form-encodes a value as UTF-8, so a space becomes + and é becomes %C3%A9. A null argument
     * makes URLEncoder throw a NullPointerException, which the generic catch logs, so null and any
     * other failure both yield the empty string.
     */
    private String encodeParameter(String parameter){
        String result = "";
        try {
            result = URLEncoder.encode(parameter, "utf-8");
        } catch (UnsupportedEncodingException e) {
            LogFactory.get().e(getClass(), "", e);
        } catch (Exception ex) {
            LogFactory.get().e(getClass(), "encodeParameter problem.", ex);
        }
        return result;
    }

    /**
     * Fetched from MirabexAppUtils and cached; an empty result is fetched again on the next call.
     */
    public String getCarValue(){
        if (StringUtils.isEmpty(car)){
            car = MirabexAppUtils.getCarValue(context);
        }
        return car;
    }

    /**
     * The network operator string is country code followed by network code, so 310260 gives 310
     * here and 260 in getMNCValue. Strings shorter than four characters, or null, store an empty
     * code, which triggers a new lookup next time. The TelephonyManager is fetched on every call,
     * even when the cached value is used.
     */
    public String getMCCValue(){
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (StringUtils.isEmpty(mcc)){
            String netOp = tm.getNetworkOperator();
            if (netOp != null && netOp.length() >= 4){
                mcc = netOp.substring(0, 3);
            } else {
                mcc = "";
            }
        }
        return mcc;
    }

    /**
     * Takes everything after the first three characters, so a three-digit network code is kept
     * whole: 310260 gives 260, and 31001 gives 01.
     */
    public String getMNCValue(){
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (StringUtils.isEmpty(mnc)){
            String netOp = tm.getNetworkOperator();
            if (netOp != null && netOp.length() >= 4){
                mnc = netOp.substring(3);
            } else {
                mnc = "";
            }
        }
        return mnc;
    }

    /**
     * Caches the network country ISO code; a null or empty result leaves the field empty so the
     * next call asks again.
     */
    public String getMisoccValue(){
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (StringUtils.isEmpty(misocc)){
            String netOp = tm.getNetworkCountryIso();
            if (netOp != null){
                misocc = netOp;
            } else {
                misocc = "";
            }
        }
        return misocc;
    }

    /**
     * A random UUID string created on first use and kept for the lifetime of this instance, so
     * every request built by one instance shares the same sess value.
     */
    public String getSessValue(){
        if (StringUtils.isEmpty(sess)){
            UUID uuid = UUID.randomUUID();
            String netOp = uuid.toString();
            if (netOp != null){
                sess = netOp;
            } else {
                sess = "";
            }
        }
        return sess;
    }

    /**
     * The multistation config property, or "0" when it is missing or empty.
     */
    public String getIsMultistation(){
        String multiStationValue = config.getProperty("multistation");
        if(TextUtils.isEmpty(multiStationValue)){
            multiStationValue = "0";
        }
        return multiStationValue;
    }

    /**
     * Uses the telephony device id when READ_PHONE_STATE is granted on API 23 and later, or
     * unconditionally on older releases. When that gives null, a random number from 0 to
     * Integer.MAX_VALUE - 1 is stored once under generated_device_id with a blocking commit and
     * reused afterwards. A device id of "" is not null, so it is returned as is and looked up
     * again on the next call.
     */
    public String getUIDValue(){
        final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (StringUtils.isEmpty(uid)){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    uid = tm.getDeviceId();
                }
            } else {
                uid = tm.getDeviceId();
            }
            if (uid == null){
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                uid = sharedPref.getString("generated_device_id", "");
                if(StringUtils.isEmpty(uid)) {
                    uid = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("generated_device_id", uid);
                    editor.commit();
                }
            }
        }
        return uid;
    }

    /**
     * Returns "1" when the media facade reports state 1 or 2 and "0" otherwise; getState is called
     * up to twice, so the two reads could differ if the state changes in between.
     */
    public String getRadio(){
        String res = "0";
        if(mediaServiceFacade.getState() == 2 ||
           mediaServiceFacade.getState() == 1){
            res = "1";
        }
        return res;
    }

    /**
     * The IP address is appended to the path without encoding, and no common parameters are added.
     */
    public void getGeoIpInfo_freegeoip(String myIpAddress, HandlerWrapper handlerWrapper, DataCallback<GeoIpInfo> callback){
        String url = "https://freegeoip.net/json/" + myIpAddress;
        getData(url, GeoIpInfo.class, handlerWrapper, callback);
    }

    /**
     * A non-empty geoIpUrl config property replaces the built-in endpoint; the result is parsed as
     * GeoIpInfo either way.
     */
    public void getGeoIpInfo_telize(HandlerWrapper handlerWrapper, DataCallback<GeoIpInfo> callback){
        String url = "http://www.telize.com/geoip";
        if (!TextUtils.isEmpty(config.getProperty("geoIpUrl"))) {
            url = config.getProperty("geoIpUrl");
        }
        getData(url, GeoIpInfo.class, handlerWrapper, callback);
    }

    /**
     * Streams a file through android.util.Base64OutputStream with NO_WRAP, so the output is one
     * unbroken line; 3 input bytes become 4 characters, and the 1024-byte buffer boundaries do not
     * matter because the encoder carries leftover bytes across writes. The output file is
     * truncated first. If either file cannot be opened, onFail runs directly and must be non-null;
     * otherwise success or failure is decided after both closes. Callbacks run on the calling
     * thread.
     */
    public void encodeFileToBase64(String pathIn, String pathOut, Runnable onSucess, Runnable onFail){
        FileInputStream inFile = null;
        FileOutputStream outFile = null;
        try {
            inFile = new FileInputStream(pathIn);
            outFile = new FileOutputStream(pathOut, false);
        } catch (FileNotFoundException e) {
            onFail.run();
            return;
        }
        Base64OutputStream outputBase64 = new Base64OutputStream(outFile, android.util.Base64.NO_WRAP);
        boolean hasErrors = false;
        try {
            byte[] buffer = new byte[1024];
            int read = inFile.read(buffer);
            while (read != -1) {
                outputBase64.write(buffer, 0, read);
                read = inFile.read(buffer);
            }

            // Closing the Base64 stream writes the final padded group and closes outFile; without
            // it the last one or two input bytes would be missing from the output.
            outputBase64.close();
        } catch (IOException ioEx) {
            hasErrors = true;
            LogFactory.get().e(MirabexHttpUtils.class, "Encode file to base 64 error", ioEx);
        } finally {
            try {
                inFile.close();
                outFile.close();
            } catch (IOException iex) {
                hasErrors = true;
                LogFactory.get().e(MirabexHttpUtils.class, "Encode file to base 64 error (at close)", iex);
            }
        }

        if(hasErrors) {
            if(onFail != null){
                onFail.run();
            }
        } else {
            if(onSucess != null){
                onSucess.run();
            }
        }
    }

    /**
     * Reverse of encodeFileToBase64: Base64InputStream decodes while reading, and the raw bytes
     * are written to a truncated output file. Open failures call onFail directly, so it must be
     * non-null there; callbacks run on the calling thread.
     */
    public void decodeFileFromBase64(String pathIn, String pathOut, Runnable onSucess, Runnable onFail){
        FileInputStream inFile = null;
        FileOutputStream outFile = null;
        try {
            inFile = new FileInputStream(pathIn);
            outFile = new FileOutputStream(pathOut, false);
        } catch (FileNotFoundException e) {
            onFail.run();
            return;
        }
        Base64InputStream inputBase64 = new Base64InputStream(inFile, Base64.NO_WRAP);
        boolean hasErrors = false;
        try {
            byte[] buffer = new byte[1024];
            int read = inputBase64.read(buffer);
            while (read != -1) {
                outFile.write(buffer, 0, read);
                read = inputBase64.read(buffer);
            }

            inputBase64.close();
        } catch (IOException ioEx) {
            hasErrors = true;
            LogFactory.get().e(MirabexHttpUtils.class, "Encode file to base 64 error", ioEx);
        } finally {
            try {
                outFile.close();
                inFile.close();
            } catch (IOException iex) {
                hasErrors = true;
                LogFactory.get().e(MirabexHttpUtils.class, "Encode file to base 64 error (at close)", iex);
            }
        }

        if(hasErrors) {
            if(onFail != null){
                onFail.run();
            }
        } else {
            if(onSucess != null){
                onSucess.run();
            }
        }
    }
    
    /**
     * Runs on a thread named UploadAudioThread: the recorded file is Base64-encoded to
     * pathFileOut, and only after that succeeds is the encoded file posted, so network work never
     * starts on an encoding failure. uploadFile runs its HTTP request inline on this same thread.
     * Outcomes are posted through handlerWrapper: onSuccess when the server result reports
     * success, onNetworkError on a failure result or transport error, onFileError when encoding
     * fails.
     */
    public void uploadRecordedAudio(final HandlerWrapper handlerWrapper,
                                    final UserInfo userInfo,
                                    final String url,
                                    final String pathFileIn,
                                    final String pathFileOut,
                                    final Runnable onSuccess,
                                    final Runnable onFileError,
                                    final Runnable onNetworkError){
        Runnable uploadTask = new Runnable() {
            @Override
            public void run() {
                File fileIn = new File(pathFileIn);
                final File fileOut = new File(pathFileOut);
                encodeFileToBase64(fileIn.getAbsolutePath(), fileOut.getAbsolutePath(), new Runnable() {
                    @Override
                    public void run() {
                        // Form fields in order: name, email and phone when userInfo is present,
                        // the three tag fields only when non-empty, then a fixed audio_fmt of aac;
                        // uploadFileTo adds the audio field after these.
                        ArrayList<Pair<String, String>> postObjects = new ArrayList<Pair<String, String>>();
                        if(userInfo != null) {
                            postObjects.add(new Pair<String, String>("fname", userInfo.getFirstName()));
                            postObjects.add(new Pair<String, String>("lname", userInfo.getLastName()));
                            postObjects.add(new Pair<String, String>("email", userInfo.getEmail()));
                            postObjects.add(new Pair<String, String>("phone", userInfo.getTelephone()));
                            if(!TextUtils.isEmpty(userInfo.getTagType())) {
                                postObjects.add(new Pair<String, String>("tag_type", userInfo.getTagType()));
                            }
                            if(!TextUtils.isEmpty(userInfo.getTagTime())) {
                                postObjects.add(new Pair<String, String>("tag_time", userInfo.getTagTime()));
                            }
                            if(!TextUtils.isEmpty(userInfo.getTag())) {
                                postObjects.add(new Pair<String, String>("tag", userInfo.getTag()));
                            }
                        }
                        postObjects.add(new Pair<String, String>("audio_fmt", "aac"));

                        uploadFile(url, postObjects, fileOut, handlerWrapper,
                                new RunnableWithParams<UploadAudioResultParser.UploadAudioResult>() {
                                    @Override
                                    public void run() {
                                        UploadAudioResultParser.UploadAudioResult result = getParam();
                                        if(result.isSuccess()){
                                            // Success and failure are both posted, so they run on
                                            // the handler's thread rather than on the upload
                                            // thread.
                                            handlerWrapper.post(onSuccess);
                                        } else {
                                            LogFactory.get().e(MirabexHttpUtils.class, "Failt to upload audio, error: " + result.getResultDescription());
                                            handlerWrapper.post(onNetworkError);
                                        }
                                    }
                                }, onNetworkError);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        handlerWrapper.post(onFileError);
                    }
                });
            }
        };
        Thread thread = new Thread(uploadTask, "UploadAudioThread");
        thread.start();
    }

    /**
     * Uses fixed files in the external cache dir: the recording is read from record_for_upload.m4a
     * and its Base64 form written to record_for_upload.base64, so a recorder must have written the
     * first file before this is called.
     */
    public void uploadRecordedAudio(final HandlerWrapper handlerWrapper,
                                    final UserInfo userInfo,
                                    final String url,
                                    final Runnable onSuccess,
                                    final Runnable onFileError,
                                    final Runnable onNetworkError){
        uploadRecordedAudio(handlerWrapper, userInfo,
                            url, new File(context.getExternalCacheDir(), "record_for_upload.m4a").getAbsolutePath(), new File(context.getExternalCacheDir(), "record_for_upload.base64").getAbsolutePath(), onSuccess, onFileError, onNetworkError);
    }

    /**
     * Reads a file as UTF-8 text. A missing file returns null straight away, and an IOException
     * while reading also gives null; errors while closing are ignored and do not change the
     * result.
     */
    public static String readFileData(String filePath){
        String result = null;
        InputStream stream = null;
        try{
            stream = new FileInputStream(filePath);
        } catch(FileNotFoundException fnfex){
            return result;
        }
        try {
            InputStreamReader reader = new InputStreamReader(stream, Charset.forName("utf-8"));
            try {
                char[] buf = new char[1024];
                int r = 0;
                StringBuilder sb = new StringBuilder();
                while ((r = reader.read(buf)) != -1) {
                    sb.append(buf, 0, r);
                }
                result = sb.toString();
            } finally {
                reader.close();
            }
        } catch(IOException ioex){
            result = null;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * Runs entirely on the calling thread and blocks on the network; both callbacks also run on
     * this thread. The URL gets static and dynamic parameters, then the fields are sent as a
     * multipart form. After a 200 the body is read and passed to onSuccess, while a non-200 or any
     * exception calls onError; an exception while reading a 200 response is only logged, so
     * neither callback runs.
     */
    public void uploadString(String destinationPage, ArrayList<Pair<String, String>> postParameters, RunnableWithParams<String> onSuccess, Runnable onError){
        String url = destinationPage;
        url = setCommonStaticParameters(url);
        url = setCommonDynamicParameters(url);

        try {
            URL urlToRequest = new URL(url);
            try {
                HttpURLConnection conn = (HttpURLConnection)urlToRequest.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");

                // Boundary is a fixed prefix plus the current time in milliseconds, for example
                // Asrf plus 1000 gives Asrf1000; the text is not escaped, so a field value
                // containing the boundary would break the form.
                String boundary = "Asrf" + Calendar.getInstance().getTimeInMillis();
                String lineEnd = "\r\n";

                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
                OutputStream stream = conn.getOutputStream();
                StringBuilder sb = new StringBuilder();
                if(postParameters != null && postParameters.size() > 0) {
                    // Layout for fields a=1 and b=2 with boundary B: --B, CRLF, the disposition
                    // for a, a blank line, 1, CRLF, --B, CRLF, the disposition for b, a blank
                    // line, 2, then the closing CRLF --B-- CRLF added below. With no fields the
                    // body is just CRLF --B-- CRLF.
                    sb.append("--" + boundary + lineEnd);
                    for (int i = 0; i < postParameters.size() - 1; i++) {
                        Pair<String, String> pair = postParameters.get(i);
                        sb.append("Content-Disposition: form-data; name=\"")
                                .append(pair.getLeftValue()).append("\"").append(lineEnd).append(lineEnd)
                                .append(pair.getRightValue()).append(lineEnd)
                                .append("--" + boundary + lineEnd);
                    }
                    // The last field is written without its trailing CRLF because the closing line
                    // below begins with one.
                    Pair<String, String> pair = postParameters.get(postParameters.size() - 1);
                    sb.append("Content-Disposition: form-data; name=\"")
                            .append(pair.getLeftValue()).append("\"").append(lineEnd).append(lineEnd)
                            .append(pair.getRightValue());
                }

                sb.append(lineEnd).append("--" + boundary + "--").append(lineEnd);

                String data = sb.toString();
                // The body uses the platform default charset, and no Content-Length is set, so
                // HttpURLConnection buffers the whole body until the response is requested.
                byte[] buf = data.getBytes();
                stream.write(buf);
                stream.flush();

                // Asking for the response code is what sends the buffered request and waits for
                // the server's reply.
                int response = conn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    try {
                        try {
                            InputStreamReader reader = new InputStreamReader(inputStream);
                            try {
                                char[] buffer = new char[1024];
                                int r = 0;
                                StringBuilder sb1 = new StringBuilder();
                                while ((r = reader.read(buffer)) != -1) {
                                    sb1.append(buffer, 0, r);
                                }
                                String responce = sb1.toString();
                                onSuccess.setParam(responce);
                                onSuccess.run();
                            }  catch(Exception iex){
                                LogFactory.get().e(MirabexHttpUtils.class, "Upload data problem: read error", iex);
                            } finally {
                                reader.close();
                            }

                        } catch (Exception iex){
                            LogFactory.get().e(MirabexHttpUtils.class, "Upload data problem: open input stream", iex);
                        }
                    } finally {
                        inputStream.close();
                    }
                } else {
                    LogFactory.get().e(MirabexHttpUtils.class, "Upload data problem: Http responce !=OK, = " + conn.getResponseCode());
                    onError.run();
                }

            } catch (Exception exc) {
                LogFactory.get().e(MirabexHttpUtils.class, "Upload data problem", exc);
                onError.run();
            }
        } catch (Exception ex) {
            LogFactory.get().e(MirabexHttpUtils.class, "Upload data problem", ex);
            onError.run();
        }
    }

    /**
     * Copies the given fields, appends the audio data as one more field under audioParamName, and
     * sends the form through uploadString on the calling thread. The response is parsed as
     * UploadAudioResult and posted to onResult; transport errors post onError. Parse failures are
     * not caught here and propagate out of uploadString's success callback.
     */
    public void uploadAudio(String url, ArrayList<Pair<String, String>> postParameters,
                               String dataForUpload,
                               String audioParamName,
                               final HandlerWrapper handlerWrapper,
                               final RunnableWithParams<UploadAudioResultParser.UploadAudioResult> onResult,
                               final Runnable onError){
        ArrayList<Pair<String, String>> paramsWithData = new ArrayList<Pair<String, String>>(postParameters);
        paramsWithData.add(new Pair<String, String>(audioParamName, dataForUpload));

        RunnableWithParams uploadAudioLable = new RunnableWithParams<String>() {
            @Override
            public void run() {
                Parser<?> parser = parserFactory.getParser(UploadAudioResultParser.UploadAudioResult.class);
                UploadAudioResultParser.UploadAudioResult result =
						(UploadAudioResultParser.UploadAudioResult)parser.parse(getParam());
                onResult.setParam(result);
                handlerWrapper.post(onResult);
            }
        };

        uploadString(url, paramsWithData, uploadAudioLable,
                new Runnable() {
                    @Override
                    public void run() {
                        handlerWrapper.post(onError);
                    }
                });
    }

    /**
     * Wraps uploadFileTo so the raw response text is parsed into an UploadAudioResult before being
     * posted to onResult; any exception while parsing, including one from a missing parser, posts
     * onError instead.
     */
    public void uploadFile(String url, ArrayList<Pair<String, String>> postParameters,
                               File file,
                               final HandlerWrapper handlerWrapper,
                               final RunnableWithParams<UploadAudioResultParser.UploadAudioResult> onResult,
                               final Runnable onError){
        RunnableWithParams uploadAudioLable = new RunnableWithParams<String>() {
            @Override
            public void run() {
                try {
                    Parser<?> parser = parserFactory.getParser(UploadAudioResultParser.UploadAudioResult.class);
                    UploadAudioResultParser.UploadAudioResult result =
                            (UploadAudioResultParser.UploadAudioResult) parser.parse(getParam());
                    onResult.setParam(result);
                    handlerWrapper.post(onResult);
                } catch (Exception ex){
                    LogFactory.get().e(MirabexHttpUtils.class, "Fail to parse result: " + getParam());
                    handlerWrapper.post(onError);
                }
            }
        };

        uploadFileTo(url, postParameters, file, handlerWrapper, uploadAudioLable, onError);
    }

    /**
     * Runs on the calling thread and blocks on the network, while its callbacks are posted through
     * handlerWrapper, which must be non-null. The form holds each given field followed by a
     * boundary, then an audio field with the file's text from readFileData, then the closing
     * boundary. The whole file is held in memory as one string before sending.
     */
    public void uploadFileTo(String url, ArrayList<Pair<String, String>> postParameters,
                               File file,
                               final HandlerWrapper handlerWrapper,
                             final RunnableWithParams<String> onResult,
                               final Runnable onError){
        url = setCommonStaticParameters(url);
        url = setCommonDynamicParameters(url);

        try {
            URL urlToRequest = new URL(url);
            try {
                HttpURLConnection conn = (HttpURLConnection)urlToRequest.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");

                String boundary = "Asrf" + Calendar.getInstance().getTimeInMillis();
                String lineEnd = "\r\n";

                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
                OutputStream stream = conn.getOutputStream();
                StringBuilder sb = new StringBuilder();
                sb.append("--" + boundary + lineEnd);

                for (Pair<String, String> pair : postParameters) {
                    sb.append("Content-Disposition: form-data; name=\"").append(pair.getLeftValue()).append("\"").append(lineEnd);
                    sb.append(lineEnd);
                    sb.append(pair.getRightValue());
                    sb.append(lineEnd);
                    sb.append("--" + boundary + lineEnd);
                }

                // readFileData returns null when the file is missing or unreadable, and
                // StringBuilder.append then writes the four characters null as the audio value.
                String audioData = readFileData(file.getAbsolutePath());
                sb.append("Content-Disposition: form-data; name=\"audio\"").append(lineEnd);
                sb.append(lineEnd);
                sb.append(audioData);
                sb.append(lineEnd).append("--" + boundary + "--").append(lineEnd);

                String postData = sb.toString();
                byte[] buf = postData.getBytes();
                stream.write(buf);
                stream.flush();
                // Clearing sb lets the check after reading tell whether a response buffer was ever
                // attached.
                sb = null;

                int response = conn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    try {
                        try {
                            InputStreamReader reader = new InputStreamReader(inputStream);
                            StringBuilder sb1 = new StringBuilder();
                            // whatever was read is passed on, even after a read error
                            sb = sb1;
                            try {
                                char[] buffer = new char[1024];
                                int r = 0;
                                while ((r = reader.read(buffer)) != -1) {
                                    sb1.append(buffer, 0, r);
                                }
                            }  catch(Exception iex){
                                LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: read error", iex);
                            } finally {
                                reader.close();
                            }

                        } catch (Exception iex){
                            LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: open input stream", iex);
                        }
                    } finally {
                        inputStream.close();
                    }
                    // sb is non-null once the reader and buffer have been created, so partial text
                    // read before an error is still posted to onResult.
                    if(sb != null){
                        onResult.setParam(sb.toString());
                        handlerWrapper.post(onResult);
                    } else {
                        LogFactory.get().e(MirabexHttpUtils.class, "Fail to read post data");
                        handlerWrapper.post(onError);
                    }
                } else {
                    LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: Http responce !=OK, = " + conn.getResponseCode());
                    handlerWrapper.post(onError);
                }

            } catch (Exception exc) {
                LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem", exc);
                handlerWrapper.post(onError);
            }
        } catch (Exception ex) {
            LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem", ex);
            handlerWrapper.post(onError);
        }
    }

    /**
     * Rewrites the http.agent system property so it starts with the current call sign; it does
     * nothing when the property is empty. An empty callSign falls back to SHARED_LAST_CALL_SIGN.
     * Example: saved call sign KAAA, agent KAAA/base/x, new callSign KBBB; the split on / drops
     * every segment containing KAAA, giving base/x, then KBBB/ is prefixed, giving KBBB/base/x,
     * and KBBB is saved.
     */
    public static void updateUserAgent(Context context, String callSign){
        String oldUserAgent = System.getProperty("http.agent");
        if(!TextUtils.isEmpty(oldUserAgent)){
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String lastUsedCallSignInUserAgent = sharedPrefs.getString(CALL_SIGN_USED_IN_USER_AGENT, null);
            String lastCallSign;
            if(StringUtils.isEmpty(callSign)) {
                lastCallSign = sharedPrefs.getString("SHARED_LAST_CALL_SIGN", null);
            } else {
                lastCallSign = callSign;
            }
            // The old sign is removed only when it was saved and still appears in the agent and it
            // differs, ignoring case, from the sign now wanted.
            boolean needRemoveLastCallsign = !TextUtils.isEmpty(lastUsedCallSignInUserAgent) &&
                    oldUserAgent.contains(lastUsedCallSignInUserAgent);
            if(needRemoveLastCallsign) {
                if (!TextUtils.isEmpty(lastCallSign) &&
                        lastUsedCallSignInUserAgent.equalsIgnoreCase(lastCallSign)) {
                    needRemoveLastCallsign = false; //no need to remove it, the same call sign is used
                }
            }
            if(needRemoveLastCallsign){
                    // Every segment containing the old sign is dropped, not just the first, and a
                    // segment that merely contains it as a substring is dropped too.
                    String[] splitValue = oldUserAgent.split("/");
                    StringBuilder sb = new StringBuilder();
                    if (splitValue != null && splitValue.length > 0) {
                        for (int i = 0; i < splitValue.length - 1; i++) {
                            if (!splitValue[i].contains(lastUsedCallSignInUserAgent)) {
                                sb.append(splitValue[i]).append("/");
                            }
                        }
                        if (!splitValue[splitValue.length - 1].contains(lastUsedCallSignInUserAgent)) {
                            sb.append(splitValue[splitValue.length - 1]);
                        }
                    }

                    oldUserAgent = sb.toString();
            }
            // Prefixing and saving happen only when the wanted sign differs from the saved one, so
            // a repeated call with the same sign neither prefixes it again nor rewrites the
            // preference.
            boolean needAddCurrentCallSign = !TextUtils.isEmpty(lastCallSign) &&
                    (!lastCallSign.equals(lastUsedCallSignInUserAgent));
            if(needAddCurrentCallSign) {
                oldUserAgent = lastCallSign + "/" + oldUserAgent;
                sharedPrefs.edit().putString(CALL_SIGN_USED_IN_USER_AGENT, lastCallSign).commit();
            }
            System.setProperty("http.agent", oldUserAgent);
        }
    }

    public static boolean sendEmailWithFiles(Context context, String recipients[], String subject,
                                             String message, List<File> attachedFiles) {

        if (attachedFiles != null && attachedFiles.size() > 0) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (File file : attachedFiles) {
                Uri uriFromFile = Uri.fromFile(file);
                uris.add(uriFromFile);
            }

            return sendEmail(context, recipients, subject, message, uris);
        }
        return sendEmail(context, recipients, subject, message, null);
    }

    /**
     * Builds an ACTION_SEND_MULTIPLE intent of type message/rfc822 and opens a chooser. Returns
     * true once the chooser was started, and false when there are no recipients or no activity can
     * handle the intent. Attachments are copied into an ArrayList when needed because
     * putParcelableArrayListExtra accepts only ArrayList.
     */
    public static boolean sendEmail(Context context, String recipients[], String subject,
                                    String message, List<Uri> uriAttachments) {
        boolean isSend = false;
        if (recipients != null && recipients.length > 0) {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, recipients);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            if (uriAttachments != null && uriAttachments.size() > 0) {
                if(!(uriAttachments instanceof  ArrayList)) {
                    uriAttachments = new ArrayList<Uri>(uriAttachments);
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) uriAttachments);
            }
            try {
                context.startActivity(Intent.createChooser(intent, "Send mail..."));
                isSend = true;
            } catch (ActivityNotFoundException ex) {
            }
        }
        return isSend;
    }

    /**
     * On a new thread, posts a multipart form whose log_type field is logsFrom and whose log_file
     * field is Base64 written straight into the connection output, so log files are never held
     * whole in memory. Content order: spaces, each file from the file logger with a name header,
     * or else the save-last buffer, or else a failure line; then recent ad logs when present; then
     * spaces again. A 200 response is parsed as UploadAudioResult and posted to onResult; other
     * statuses and exceptions post onError.
     */
    public void uploadLogs(final HandlerWrapper handlerWrapper, final String uploadUrl, final String logsFrom,
                           final RunnableWithParams<UploadAudioResultParser.UploadAudioResult> onResult,
                           final Runnable onError){
        Runnable uploadTask = new Runnable() {
            @Override
            public void run() {
                String url = uploadUrl;
                url = setCommonStaticParameters(url);
                url = setCommonDynamicParameters(url);

                try {
                    URL urlToRequest = new URL(url);
                    try {
                        HttpURLConnection conn = (HttpURLConnection)urlToRequest.openConnection();
                        // Ten minutes, 1000 * 60 * 10 = 600000 ms, for both connecting and
                        // reading, far above the 25 s and 40 s used by getData.
                        conn.setConnectTimeout(1000 * 60 * 10);
                        conn.setReadTimeout(1000 * 60 * 10);
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");

                        String boundary = "Asrf" + Calendar.getInstance().getTimeInMillis();
                        String lineEnd = "\r\n";

                        conn.setRequestProperty("Connection", "Keep-Alive");
                        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
                        OutputStream stream = conn.getOutputStream();
                        StringBuilder sb = new StringBuilder();
                        sb.append("--");
                        sb.append(boundary);
                        sb.append(lineEnd);
                        sb.append("Content-Disposition: form-data; name=\"log_type\"");
                        sb.append(lineEnd);
                        sb.append(lineEnd);

                        sb.append(logsFrom);
                        sb.append(lineEnd);
                        sb.append("--");
                        sb.append(boundary);
                        sb.append(lineEnd);
                        sb.append("Content-Disposition: form-data; name=\"log_file\"");
                        sb.append(lineEnd);
                        sb.append(lineEnd);
                        // The form headers are written raw before the Base64 stream is wrapped
                        // around the same output, so only the log content is encoded.
                        stream.write(sb.toString().getBytes());

                        // Closes the active logger before the log files are listed and read.
                        LogFactory.get().close();
                        final Base64OutputStream encodedstream = new Base64OutputStream(stream, Base64.NO_WRAP);
                        boolean isWriteSomething = false;

                        // Files are collected only when the SAVE_TO_FILE_NO_ENCRYPT logger exists
                        // and is a ToFileLoggerNoEncrypt; otherwise the list stays empty and the
                        // fallback below runs.
                        Log log = LogFactory.getBy(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT);
                        List<File> logFiles = new ArrayList<File>();
                        if(log != null && log instanceof ToFileLoggerNoEncrypt){
                            logFiles.addAll(((ToFileLoggerNoEncrypt) log).listLogFiles());
                        }
                        final byte[] spaceBuf = " ".getBytes();
                        for(int i = 0; i < ADDITIONAL_LOGS_SPACES; ++i){
                            encodedstream.write(spaceBuf);
                        }
                        encodedstream.flush();

                        if(logFiles.size() > 0){
                            byte[] buf = new byte[1024];
                            for(File file: logFiles){
                                // Each file is preceded by its name between dashes, so the decoded
                                // upload shows where one file ends and the next begins.
                                String startLabel = "\n\n ---" + file.getName() + "--- " + "\n";
                                encodedstream.write(startLabel.getBytes());
                                FileInputStream fileInputStream = null;
                                try {
                                    fileInputStream = new FileInputStream(file);
                                    int read = fileInputStream.read(buf);
                                    while(read != -1){
                                        encodedstream.write(buf, 0, read);
                                        read = fileInputStream.read(buf);
                                    }
                                    // Set after each complete file read; a file that fails part
                                    // way is skipped for this flag, but bytes already written stay
                                    // in the upload.
                                    isWriteSomething = true;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        fileInputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // Falls back to the in-memory SAVE_LAST buffer only when no file was
                        // copied; the 20 in its label is fixed text, not a measured size.
                        if(!isWriteSomething){
                            log = LogFactory.getBy(LogFactory.LogNames.SAVE_LAST);
                            if(log != null && log instanceof SaveLastLogger){
                                String lastLogs = ((SaveLastLogger)log).getLastLogs();
                                if(!TextUtils.isEmpty(lastLogs)){
                                    String startLabel = "\n\n --- Dump last logs " +
                                            Long.toString(20L) +
                                            "kb --- \n";
                                    encodedstream.write(startLabel.getBytes());
                                    encodedstream.write(lastLogs.getBytes());
                                    isWriteSomething = true;
                                }
                            }
                        }

                        // When neither source produced content, a fixed message is encoded
                        // instead, so the log_file field is never empty.
                        if(!isWriteSomething){
                            encodedstream.write("Fail to collect logs logs.".getBytes());
                        }

                        // Ad logs from the SPECIAL_AD logger are appended whenever present,
                        // whatever happened with the main logs.
                        log = LogFactory.getBy(LogFactory.LogNames.SPECIAL_AD);
                        if(log != null && log instanceof SaveLastLogger) {
                            String lastAdsLogs = ((SaveLastLogger) log).getLastLogs();
                            if(!TextUtils.isEmpty(lastAdsLogs)) {
                                String startLabel = "\n\n --- last ads logs " +
                                        Long.toString(20L) +
                                        "kb --- \n";
                                encodedstream.write(startLabel.getBytes());
                                encodedstream.write(lastAdsLogs.getBytes());
                            }
                        }
                        // flush on the Base64 stream passes on only complete groups; leftover
                        // bytes are held until close writes them with padding.
                        encodedstream.flush();
                        for(int i = 0; i < ADDITIONAL_LOGS_SPACES; ++i){
                            encodedstream.write(spaceBuf);
                        }
                        encodedstream.flush();

                        // The closing boundary is written to the raw stream, bypassing the
                        // encoder, before the Base64 stream is closed.
                        stream.write((lineEnd+"--" + boundary + "--" + lineEnd).getBytes());
                        stream.flush();
                        encodedstream.close();
                        // Requesting the response code sends the buffered form and waits for the
                        // server; read or parse errors after a 200 are only logged, and neither
                        // callback runs.
                        int response = conn.getResponseCode();
                        if (response == HttpURLConnection.HTTP_OK) {
                            InputStream inputStream = conn.getInputStream();
                            try {
                                try {
                                    InputStreamReader reader = new InputStreamReader(inputStream);
                                    try {
                                        char[] buffer = new char[1024];
                                        int r = 0;
                                        StringBuilder sb1 = new StringBuilder();
                                        while ((r = reader.read(buffer)) != -1) {
                                            sb1.append(buffer, 0, r);
                                        }
                                        String responce = sb1.toString();
                                        Parser<?> parser = parserFactory.getParser(UploadAudioResultParser.UploadAudioResult.class);
                                        UploadAudioResultParser.UploadAudioResult result =
                                                (UploadAudioResultParser.UploadAudioResult)parser.parse(responce);
                                        onResult.setParam(result);
                                        handlerWrapper.post(onResult);
                                    }  catch(Exception iex){
                                        LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: read error", iex);
                                    } finally {
                                        reader.close();
                                    }

                                } catch (Exception iex){
                                    LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: open input stream", iex);
                                }
                            } finally {
                                inputStream.close();
                            }
                        } else {
                            LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: Http responce !=OK, = " + conn.getResponseCode());
                            handlerWrapper.post(onError);
                        }

                    } catch (Exception exc) {
                        LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem", exc);
                        handlerWrapper.post(onError);
                    }
                } catch (Exception ex) {
                    LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem", ex);
                    handlerWrapper.post(onError);
                }
            }
        };
        Thread thread = new Thread(uploadTask, "UploadAudioThread");
        thread.start();
    }

}
