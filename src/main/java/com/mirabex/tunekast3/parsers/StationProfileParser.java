/*
 * Builds a StationProfile from a JSON text by reading each known key with a default, so absent
 * keys become empty strings, zero or other fixed values instead of errors. Both public entry
 * points go through parseInternal, and a flag picks where the list of stream addresses comes from.
 * When the flag is true, the stream address is built from the source address plus query-style
 * parameters, and a ".pls" playlist may be downloaded and read line by line. When the flag is
 * false, the list is copied from the JSON "stream_urls" array. The injected TestingHelper sees the
 * raw text, the JSON object and the finished profile, and its return values replace each of them.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationProfileParser implements ParserWithParams<StationProfile> {

    /**
     * Injected by field injection and dereferenced unconditionally at the start of every parse, so
     * an instance built without the injector fails on its first call.
     */
    @Inject
    private TestingHelper helper;

    @Override
    public StationProfile parse(String dataString) {
        // Takes the full path: stream addresses are resolved and playlists are fetched.
        return parseInternal(dataString, true);
    }

    @Override
    public StationProfile parseWithParams(String dataString, Object params) {
        StationProfile result;
        // Only a Boolean changes the mode; null or any other type falls back to true, the same as
        // parse. The null check is already covered by instanceof.
        if (params != null && params instanceof Boolean) {
            boolean parseAndLoadStreamUrls = (Boolean) params;
            result = parseInternal(dataString, parseAndLoadStreamUrls);
        } else {
            result = parseInternal(dataString, true);
        }
        return result;
    }

    private StationProfile parseInternal(String dataString, boolean parseAndLoadStreamUrls) {
        StationProfile result = null;
        // The text actually parsed is the one the helper returns, not dataString itself, and the
        // same replacement text is later stored on the profile.
        String newData = helper.prepareTestData(1100, dataString, parseAndLoadStreamUrls);

        helper.test(1100, newData);

        // Empty or null text skips all parsing, and the method returns null.
        if (!TextUtils.isEmpty(newData)) {
            try {
                // The profile is created before the JSON is read. A JSONException thrown at any
                // later step is caught below, and the partly filled profile is returned with
                // load-complete never set, not null.
                result = new StationProfile();
                JSONObject rootJSONObject = new JSONObject(newData);
                JSONObject dataJSONObject = rootJSONObject;
                // Every field below is read from the object the helper returns, not from
                // rootJSONObject.
                JSONObject forTestDataJSONObject = helper.prepareTestData(1101, dataJSONObject, newData, parseAndLoadStreamUrls);

                // The raw JSON is kept on the profile alongside the parsed fields.
                result.setJsonData(newData);
                //Parse display station name
                result.setDisplayStationName(forTestDataJSONObject.optString("display_station_name", ""));

                //Parse website url
                result.setWebSiteUrl(forTestDataJSONObject.optString("website_url", ""));

                //Parse station type, only 0 and 3 are accepted
                int stationType = forTestDataJSONObject.optInt("station_type", 0);
                // Any other value, including a missing key, is stored as 0.
                if (stationType != 0 && stationType != 3) {
                    stationType = 0;
                }

                result.setStationType(stationType);

                //Parse stream type
                result.setStreamType(forTestDataJSONObject.optString("stream_type", ""));

                //Parse station id
                result.setStationId(forTestDataJSONObject.optString("station_id", ""));

                //Parse stream params
                result.setStreamParameters(forTestDataJSONObject.optString("stream_params", ""));

                //Parse stream url src
                result.setStreamUrlSrc(forTestDataJSONObject.optString("stream_src_url", ""));

                // This must run after the source address and parameters are set, because it reads
                // them back through the getters. For parameters "?a=2&b=3" it passes the pairs
                // (a,2) and then (b,3) to replaceParameter on the source address.
                result.setStreamUrl(parseAndApplyStreamParams(result.getStreamUrlSrc(), result.getStreamParameters()));

                //Parse rss url
                result.setRssUrl(forTestDataJSONObject.optString("rss_url", ""));

                //Parse splash screen ulr
                result.setSplashScreenUlr(forTestDataJSONObject.optString("splash_scrn_url", ""));

                //Parse splash screen md5
                result.setSplashScreenMd5(forTestDataJSONObject.optString("splash_scrn_md5", ""));

                //Parse splash duration
                result.setSplashDuration(forTestDataJSONObject.optString("splash_duration", ""));

                //Parse logo url
                result.setLogoUrl(forTestDataJSONObject.optString("logo_url", ""));

                //Parse logo md5
                result.setLogoMd5(forTestDataJSONObject.optString("logo_md5", ""));

                //Parse icon url
                result.setIconUrl(forTestDataJSONObject.optString("icon_url", ""));

                //Parse icon md5
                result.setIconMd5(forTestDataJSONObject.optString("icon_md5", ""));

                //Parse no cover ulr
                result.setNoCoverUrl(forTestDataJSONObject.optString("no_cover_url", ""));

                //Parse no cover md5
                result.setNoCoverMd5(forTestDataJSONObject.optString("no_cover_md5", ""));

                //Parse list background url
                result.setListBackgroundUrl(forTestDataJSONObject.optString("list_bg_url", ""));

                //Parse list background md5
                result.setListBackgroundMd5(forTestDataJSONObject.optString("list_bg_md5", ""));

                //Parse main background url
                result.setMainBackgroundUrl(forTestDataJSONObject.optString("main_bg_url", ""));

                //Parse main background md5
                result.setMainBackgroundMd5(forTestDataJSONObject.optString("main_bg_md5", ""));

                //Parse application version
                result.setAppVersion(forTestDataJSONObject.optString("app_ver", ""));

                //Parse sharing url
                result.setAppSharingUrl(forTestDataJSONObject.optString("app_sharing_url", ""));

                //Parse applcation version url
                result.setAppVersionUrl(forTestDataJSONObject.optString("app_ver_url", ""));

                //Parse application version control
                result.setAppVersionCtrl(forTestDataJSONObject.optString("app_ver_ctrl", "0"));

                //Parse application version text
                result.setAppVersionText(forTestDataJSONObject.optString("app_ver_text", ""));

                //Parse log url
                result.setAppLogUrl(forTestDataJSONObject.optString("app_log_url", ""));

                //Parse ad preroll video site id
                result.setAdPrerollVideoSiteId(forTestDataJSONObject.optString("ad_pre_roll_video_site_id", ""));

                //Parse ad preroll video partner id
                result.setAdPrerollVideoPartnerId(forTestDataJSONObject.optString("ad_pre_roll_video_partner_id", ""));

                //Parse ad preroll video parameters
                result.setAdPrerollVideoParameters(forTestDataJSONObject.optString("ad_pre_roll_video_parameters", ""));

                //Parse ad preroll video width
                result.setAdPrerollVideoWidth(forTestDataJSONObject.optString("ad_pre_roll_video_width", ""));

                //Parse ad preroll video height
                result.setAdPrerollVideoHeight(forTestDataJSONObject.optString("ad_pre_roll_video_height", ""));

                //Parse ad preroll video restarts in the background
                result.setAdPrerollVideoRestartInBackground(forTestDataJSONObject.optLong("ad_pre_roll_video_restart", 0));

                //Parse interstitial ad delay
                result.setAdInerstitialDelay(forTestDataJSONObject.optInt("ad_interstitial_delay", 0));

                //Parse ad interstitial skip
                String adInterstitialSkip = forTestDataJSONObject.optString("ad_interstitial_skip", "");
                // Only "1" or "true", in any letter case, give true. A missing key, "0", "yes" and
                // any other text give false.
                result.setAdInerstitialSkip("1".equalsIgnoreCase(adInterstitialSkip) || "true".equalsIgnoreCase(adInterstitialSkip));

                //Parse ad interstitial background skip
                String adInterstitialBackgroundSkip = forTestDataJSONObject.optString("ad_interstitial_bg_skip", "");
                // Uses the same "1"/"true" rule as the interstitial skip flag above.
                result.setAdInerstitialBackgroundSkip("1".equalsIgnoreCase(adInterstitialBackgroundSkip) || "true".equalsIgnoreCase(adInterstitialBackgroundSkip));

                //Parse preroll audio url
                result.setPrerollAudioUrl(forTestDataJSONObject.optString("pre_roll_audio_url", ""));

                //Parse preroll video before preroll audio, enabled when the value is 0
                int preroll_video_before_preroll_audio_optional = forTestDataJSONObject.optInt("pre_roll_video_pre_roll_audio", 0);
                // The flag is inverted: a value of 0 or a missing key enables the feature, and any
                // other number disables it.
                result.setPrerollVideoPrerollAudioEnabled(preroll_video_before_preroll_audio_optional == 0);

                //Parse Navigation control url
                result.setNavigationControlUrl(forTestDataJSONObject.optString("nav_cntrl_url", ""));

                //Parse Navigation control MD5
                result.setNavigationControlMd5(forTestDataJSONObject.optString("nav_cntrl_md5", ""));

                //Parse promo url
                result.setPromoUrl(forTestDataJSONObject.optString("promo_url", ""));

                //Parse current track url
                result.setCurrentUrl(forTestDataJSONObject.optString("get_curr_url", ""));

                //Parse page master url
                result.setPageMasterUrl(forTestDataJSONObject.optString("page_url", ""));

                //Parse headline url
                result.setHdLineUrl(forTestDataJSONObject.optString("hdline_url", ""));

                //Parse slider url
                result.setSliderUrl(forTestDataJSONObject.optString("slider_url", ""));

                //Parse alert url
                result.setAlertUrl(forTestDataJSONObject.optString("alert_url", ""));

                //Parse alarm intro
                result.setAlarmIntro(forTestDataJSONObject.optString("alarm_intro", ""));

                //Parse next screen url
                result.setNextScreenUrl(forTestDataJSONObject.optString("nxt_scrn_url", ""));

                //Parse station list  url
                result.setStationListUrl(forTestDataJSONObject.optString("station_list_url", ""));

                //Parse menu open
                result.setMenuOpen(forTestDataJSONObject.optString("menu_open", ""));

                //Parse ad wifi check
                result.setAdWifiCheck(forTestDataJSONObject.optString("ad_wifi_check", ""));

                //Parse analytics code
                result.setAnalyticsCode(forTestDataJSONObject.optString("analytics_code", ""));

                //Parse sample rate
                result.setSampleRate(forTestDataJSONObject.optInt("sample_rate", -1));

                //Parse channels count
                result.setChannelCount(forTestDataJSONObject.optInt("channel_count", -1));

                //Parse alarm url
                result.setAlarmUrl(forTestDataJSONObject.optString("alarm_url", ""));

                //Parse group name
                result.setGroupName(forTestDataJSONObject.optString("group_name", ""));

                //Parse full multistation menu
                result.setFullMultistationMenu(forTestDataJSONObject.optInt("ms_full_menu", 0) == 1);

                //Parse call sign
                result.setCallSign(forTestDataJSONObject.optString("call_sign", ""));

                //Parse multistation call sign
                result.setMultistationCallSign(forTestDataJSONObject.optString("multi_master_call_sign", ""));

                //Parse registration url
                result.setRegistrationUrl(forTestDataJSONObject.optString("registration_url", ""));

                //Parse traffic url
                result.setTrafficUrl(forTestDataJSONObject.optString("traffic_url", ""));

                //Parse traffic image enabled md5
                result.setTrafficAlertEnabledImgMd5(forTestDataJSONObject.optString("traffic_alert_img_en_md5", ""));

                //Parse traffic image enabled url
                result.setTrafficAlertEnabledImgUrl(forTestDataJSONObject.optString("traffic_alert_img_en_url", ""));

                //Parse traffic image pressed md5
                result.setTrafficAlertPressedImgMd5(forTestDataJSONObject.optString("traffic_alert_img_pressed_md5", ""));

                //Parse traffic image pressed url
                result.setTrafficAlertPressedImgUrl(forTestDataJSONObject.optString("traffic_alert_img_pressed_url", ""));

                //Parse weather url
                result.setWeatherUrl(forTestDataJSONObject.optString("weather_url", ""));

                //Parse weather audio url
                result.setWeatherAudioUrl(forTestDataJSONObject.optString("weather_audio_url", ""));

                // The four weather alert image fields follow the same URL/MD5 pairing as the
                // traffic alert images above, with empty defaults.
                result.setWeatherAlertEnabledImgUrl(forTestDataJSONObject.optString("weather_alert_img_en_url", ""));
                result.setWeatherAlertEnabledImgMd5(forTestDataJSONObject.optString("weather_alert_img_en_md5", ""));
                result.setWeatherAlertPressedImgUrl(forTestDataJSONObject.optString("weather_alert_img_pressed_url", ""));
                result.setWeatherAlertPressedImgMd5(forTestDataJSONObject.optString("weather_alert_img_pressed_md5", ""));

                //Parse dynamic ad sync
                result.setAdSync(forTestDataJSONObject.optInt("ad_sync", 0));

                //Parse dynamic ad sync poll interval
                result.setAdSyncPoll(forTestDataJSONObject.optLong("ad_sync_poll", 0));

                //Parse dynamic ad sync url
                result.setAdSyncUrl(forTestDataJSONObject.optString("ad_sync_url", ""));

                //Parse podcast search url
                result.setPodcastSearchUrl(forTestDataJSONObject.optString("audio_podcast_shows_search", ""));

                //Parse breaking news url
                result.setBreakingNewsUrl(forTestDataJSONObject.optString("breaking_audio_url", ""));

                //Parse stream alert url
                result.setStreamAlertUrl(forTestDataJSONObject.optString("stream_alert_url", ""));

                //Parse RSS Headlines number. 0 - means show all
                int rssHeadlines = forTestDataJSONObject.optInt("rss_headlines", 0);
                // A value of 0, which is also the value for a missing key, means no limit, so it
                // is stored as Integer.MAX_VALUE. Any other number, including a negative one, is
                // kept as given.
                if (rssHeadlines == 0) {
                    rssHeadlines = Integer.MAX_VALUE;
                }
                result.setRssHeadlines(rssHeadlines);

                //Parse Audiomessage duration (seconds to milliseconds)
                int audioMessageDurationSeconds = forTestDataJSONObject.optInt("audio_message_duration", 0);
                // Converts seconds to milliseconds; for example, 30 becomes 30000. A missing key
                // gives 0.
                long audioMessageDuration = audioMessageDurationSeconds * 1000;
                result.setAudioMessageDuration(audioMessageDuration);

                //Parse audio message url
                result.setAudioMessageUrl(forTestDataJSONObject.optString("audio_message_url", ""));

                LogFactory.get().i(StationProfileParser.class, "loadStreamUrls = " + parseAndLoadStreamUrls);
                // The stream address tested here is the one with the parameters already applied at
                // the stream URL step above, not the raw source address.
                if (parseAndLoadStreamUrls) {
                    String streamurl = result.getStreamUrl();
                    if (StringUtils.isNotEmpty(streamurl)) {
                        // The match is a plain substring test, so ".pls" anywhere in the address,
                        // including the query string, selects playlist loading.
                        if (streamurl.indexOf(".pls") != -1) {
                            LogFactory.get().i(StationProfileParser.class, "loading playlist");
                            // This downloads the playlist synchronously on the calling thread. The
                            // stream parameters are applied again to each playlist entry. A failed
                            // download adds an empty or partial list rather than throwing.
                            result.addStreamUrls(parseStreamUrls(streamurl, result.getStreamParameters()));
                        } else {
                            LogFactory.get().i(StationProfileParser.class, "only one url");

                            // A non-playlist address becomes a one-element list, so callers always
                            // read addresses from the list, whichever branch ran.
                            List<String> streamUrls = new ArrayList<String>();
                            streamUrls.add(streamurl);
                            result.addStreamUrls(streamUrls);
                        }
                    }
                } else {
                    // Without network loading, the addresses are trusted as listed in the JSON. No
                    // stream parameters are applied to them, and a missing array leaves the list
                    // untouched.
                    JSONArray stream_urls = forTestDataJSONObject.optJSONArray("stream_urls");
                    if(stream_urls != null) {
                        List<String> streamUrls = new ArrayList<String>();
                        for(int i = 0 ; i < stream_urls.length() ; i++) {
                            // getString can throw JSONException for an unusable element. That
                            // exception is caught by the outer handler and ends parsing before
                            // load-complete is set.
                            String surl = stream_urls.getString(i);
                            streamUrls.add(surl);
                        }
                        result.addStreamUrls(streamUrls);
                    } else {
                        LogFactory.get().i(StationProfileParser.class, "stream_urls == null");
                    }
                }

                LogFactory.get().i(StationProfileParser.class, "stationProfile.getStreamUrls().size() = " + result.getStreamUrls().size());
                // Load-complete is reached only when every step above finished without a
                // JSONException.
                result.setLoadComplete(true);

                // The helper may return a different profile, and the method returns that one.
                result = helper.prepareTestData(2050, result, newData, parseAndLoadStreamUrls, forTestDataJSONObject);
                helper.test(2050, result, newData, parseAndLoadStreamUrls, forTestDataJSONObject);
            } catch (JSONException e) {
                LogFactory.get().e(StationProfileParser.class, "Fail to parse", e);
            }
        }
        // The runtime is asked for garbage collection after every call, including calls with empty
        // input.
        System.gc();
        return result;
    }

    private String parseAndApplyStreamParams(String url, String paramStr) {
        // The whitespace is trimmed first, then one leading "?" is dropped. For example, "
        // ?a=1&b=2 " splits into "a=1" and "b=2". An empty string gives one empty piece, which the
        // loop then skips.
        String[] params = paramStr.trim().startsWith("?") ? paramStr.trim().substring(1).split("&") : paramStr.trim().split("&");
        for (String p : params) {
            // String.split drops trailing empty parts, so "a=" yields one part and "a=b=c" yields
            // three. Both are skipped by the length check.
            String[] pp = p.split("=");
            // Because the test uses "or", a pair with an empty name such as "=x" still passes and
            // is applied with an empty key.
            if (pp.length == 2 && (StringUtils.isNotEmpty(pp[0]) || StringUtils.isNotEmpty(pp[1]))) {
                url = MirabexHttpUtils.replaceParameter(url, pp[0], pp[1]);
            }
        }
        return url;
    }

    /**
     * Returns the collected entries and never throws. Any failure while opening, reading or
     * closing is logged, and whatever was gathered before the failure is returned.
     */
    private List<String> parseStreamUrls(String streamurl, String additionalParams) {
        List<String> entries = new ArrayList<String>();

        try {
            LogFactory.get().i(StationProfileParser.class, "Load and parse stream urls from : " + streamurl);

            BufferedReader buff = null;
            String buffStr;
            try {
                URL url = new URL(streamurl);
                // Decoded with the platform default charset; each line is examined on its own.
                buff = new BufferedReader(new InputStreamReader(url.openStream()));
                while ((buffStr = buff.readLine()) != null) {
                    // Taking at most four characters keeps substring from failing on lines shorter
                    // than "File".
                    String prefix = buffStr.substring(0, Math.min(4, buffStr.length()));
                    // Playlist entries look like FileN=<url>, key case is ignored
                    if ("File".equalsIgnoreCase(prefix) && buffStr.indexOf("=") > -1) {
                        String result = buffStr.substring(buffStr.indexOf('=') + 1).trim();
                        entries.add(parseAndApplyStreamParams(result, additionalParams));
                    }
                }
            } catch (Exception e) {
                // An error while opening or reading lands here. The entries already added are
                // kept, and the finally block still closes the reader.
                LogFactory.get().e(StationProfileParser.class, "Error in load .pls file", e);
            } finally {
                if (buff != null) {
                    buff.close();
                }
            }
        } catch (Exception e) {
            // Reached only when close() itself throws, because the inner catch handles everything
            // else.
            LogFactory.get().e(StationProfileParser.class, "Error in playlist parsing", e);
        }

        return entries;
    }

}
