/*
 * Receives broadcasts for one activity and, on that activity's UI thread, reads an action type, a
 * URL and optional display text from the intent extras, then opens the screen that matches the
 * type. Most web types hand the URL to a shared UriContentController that is reconfigured in each
 * branch. The audio types build an Episode inside a DownloadItem and pass it on as JSON made by
 * the injected ParserFactory. The video types forward pre-roll settings as extras, and the other
 * types start an activity directly. A missing type or URL, or an unmatched type, opens nothing.
 */
package com.mirabex.tunekast3.activities.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.activities.SongInfoActivity;
import com.mirabex.tunekast3.activities.VideoActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;
import com.mirabex.tunekast3.activities.YoutubeEpisodeActivity;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.parsers.AdInterstitialDataParser;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DownloadsAudioIdGenerator;
import com.axhive.utils.StringUtils;

import roboguice.RoboGuice;

/**
 * Opens the screen matching the action type carried by the received intent.
 */
public class SliderOrCurrentMasterBroadcastReceiver extends BroadcastReceiver {

    /**
     * Serves both as the thread target for runOnUiThread and as the context that starts every
     * screen, so the receiver keeps it for as long as the receiver exists.
     */
    private Activity activity;
    /**
     * One instance is shared across all broadcasts, and each web branch except web4 configures it
     * before resolving the URL.
     */
    private UriContentController uriController;
    /**
     * Taken from the RoboGuice injector on the application context and used only by the audio
     * branch, to get the parsers for pre-roll data and DownloadItem JSON.
     */
    private ParserFactory parserFactory;

    /**
     * The controller starts out pointed at WebControlsActivity with the "content_url" key, and the
     * web branches replace those settings per broadcast.
     */
    public SliderOrCurrentMasterBroadcastReceiver(Activity activity) {
        this.activity = activity;
        Context context = activity.getApplicationContext();
        parserFactory = RoboGuice.getInjector(context).getInstance(ParserFactory.class);
        uriController = new UriContentController(true, true,
                false, WebControlsActivity.class, "content_url", null, null);
    }

    @Override
    public void onReceive(final Context context, final Intent actionIntent) {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so the screen launches below always come from the activity's UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike the text extras below, the type and URL get no "" default, so the check
                // further down can reject a broadcast that lacks either one.
                final String actionType = actionIntent.getStringExtra("action_type");
                String actionUrl = actionIntent.getStringExtra("action_url");
                String line_name = actionIntent.getStringExtra("line1");
                // Each optional text extra that is null or empty becomes "", so the setters and
                // extras below never receive null.
                if (StringUtils.isEmpty(line_name)) {
                    line_name = "";
                }
                // These keys are matched literally and must be spelled the same way by whatever
                // sends the broadcast.
                String line_additionalName = actionIntent.getStringExtra("LINE_ADDITONAL_NAME");
                if (StringUtils.isEmpty(line_additionalName)) {
                    line_additionalName = "";
                }
                String line_additionalDescription = actionIntent.getStringExtra("LINE_ADDITONAL_DESCRIPTION");
                if (StringUtils.isEmpty(line_additionalDescription)) {
                    line_additionalDescription = "";
                }
                String line_description = actionIntent.getStringExtra("line2");
                if (StringUtils.isEmpty(line_description)) {
                    line_description = "";
                }
                String podcastId = actionIntent.getStringExtra("podcast_id");
                if (StringUtils.isEmpty(podcastId)) {
                    podcastId = "";
                }
                String imageUrl = actionIntent.getStringExtra("img_url");
                if (StringUtils.isEmpty(imageUrl)) {
                    imageUrl = "";
                }
                String imageMd5 = actionIntent.getStringExtra("img_md5");
                if (StringUtils.isEmpty(imageMd5)) {
                    imageMd5 = "";
                }

                // If the type or the URL is missing or empty, the method returns before any screen
                // opens.
                if (!StringUtils.isNotEmpty(actionType)
                        || !StringUtils.isNotEmpty(actionUrl)) {
                    return;
                }

                // Filled only by the branches that launch an activity themselves; the
                // controller-based web branches leave it unused.
                final Intent intent = new Intent();
                // The matching is case-sensitive everywhere except web4, which uses
                // equalsIgnoreCase, so "WEB4" is handled but "WEB" falls through and opens
                // nothing.
                if (actionType.equals("web")) {
                    uriController.resloverHttp(true)
                            .webActiviy(WebInfoActivity.class, "content_url");
                    uriController.resloverUrl(actionUrl, activity);
                } else if (actionType.equals("web1")
                        || actionType.equals("webview")) {
                    uriController.resloverHttp(true)
                            .webActiviy(WebControlsActivity.class, "content_url");
                    uriController.resloverUrl(actionUrl, activity);
                } else if (actionType.equals("web2")) {
                    // web2 sends the second text line (line2) as the page title under
                    // "content_title".
                    uriController.resloverHttp(true)
                            .setWebActiviy(WebContentActivity.class
                                    , "content_url"
                                    , "content_title"
                                    , line_description);
                    uriController.resloverUrl(actionUrl, activity);
                } else if (actionType.equals("web3")) {
                    // web3 turns HTTP resolution off and falls back to the system browser only
                    // when resloverUrl returns false.
                    uriController.resloverHttp(false);
                    if (!uriController.resloverUrl(actionUrl, activity)) {
                        //try to open in browser
                        if (!actionUrl.startsWith("http://") && !actionUrl.startsWith("https://")) {
                            actionUrl = "http://" + actionUrl;
                        }
                        MirabexAppUtils.openBrowser(activity, actionUrl);
                    }
                } else if (actionType.equalsIgnoreCase("web4")) {
                    //Open in app browser
                    intent.setClass(activity, WebControlsActivity.class);
                    // Setting the package keeps the explicit intent inside this app.
                    intent.setPackage(activity.getPackageName());
                    intent.putExtra("content_title", line_description);
                    intent.putExtra("content_url", actionUrl);
                    MirabexAppUtils.openActivity(activity, WebControlsActivity.class, intent);
                } else if (actionType.equals("song_info")
                        || actionType.equals("normal")) {
                    // song_info and normal send the action URL to SongInfoActivity under the
                    // "nxt_scrn_url" key.
                    intent.putExtra("nxt_scrn_url", actionUrl);
                    intent.setClass(activity, SongInfoActivity.class);
                    intent.setPackage(activity.getPackageName());
                    MirabexAppUtils.openActivity(activity, SongInfoActivity.class, intent);
                } else if (actionType.equals("external")) {
                    // An implicit VIEW intent lets any installed app handle the URI, and the catch
                    // below keeps a URI with no handler from crashing the receiver.
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(actionUrl));
                    try {
                        activity.startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        // No installed app can view this URI, so nothing opens.
                    }
                } else if (actionType.equals("play_audio") || actionType.equals("audio")) {
                    Episode episode = new Episode();

                    episode.setEpisodeTitle(line_name);
                    episode.setEpisodeDescription(line_description);
                    episode.setAudioUrl(actionUrl);

                    // When the sender supplies no item_id, the ID is derived from the audio URL,
                    // so the episode always carries a non-empty ID.
                    String itemId = actionIntent.getStringExtra("item_id");
                    if (TextUtils.isEmpty(itemId)) {
                        itemId = DownloadsAudioIdGenerator.generateIdFrom(actionUrl);
                    }
                    episode.setId(itemId);

                    intent.setClass(activity, EpisodeActivity.class);
                    intent.setPackage(activity.getPackageName());

                    DownloadItem downloadItem = new DownloadItem();
                    downloadItem.setPodcastId(podcastId);
                    downloadItem.setEpisode(episode);
                    downloadItem.setPodcastImgUrl(imageUrl);
                    downloadItem.setPodcastImgMd5(imageMd5);
                    // The image size and track name are not in the broadcast, so they are set to
                    // empty strings rather than left unset.
                    downloadItem.setPodcastImgHeight("");
                    downloadItem.setPodcastImgWidth("");
                    downloadItem.setPodcastName(line_additionalName);
                    downloadItem.setPodcastDescription(line_additionalDescription);
                    downloadItem.setTrackName("");

                    // Pre-roll parameters are parsed into AdInterstitialData only when present;
                    // otherwise the item carries no interstitial data.
                    String podcastPreRollParams = actionIntent.getStringExtra("EXTRA_PODCAST_PRE_ROLL_VIDEO_PARAMS");
                    if (!TextUtils.isEmpty(podcastPreRollParams)) {
                        AdInterstitialDataParser preRollParser = (AdInterstitialDataParser) parserFactory.getParser(AdInterstitialData.class);
                        AdInterstitialData preRollData = preRollParser.parse(podcastPreRollParams);
                        downloadItem.setAdInterstitialData(preRollData);
                    }

                    downloadItem.setPodcastPreRollAudioUrl(actionIntent.getStringExtra("EXTRA_PODCAST_PRE_ROLL_AUDIO_URL"));
                    // Without the extras, the pre-roll state defaults to -1 and the interval to 0.
                    downloadItem.setPodcastPreRollAudioVideoState(actionIntent.getIntExtra("EXTRA_PODCAST_PRE_ROLL_STATE", -1));
                    downloadItem.setPodcastPreRollVideoPeriod(actionIntent.getIntExtra("EXTRA_PODCAST_PRE_ROLL_VIDEO_INTERVAL", 0));

                    // Marks the episode as coming from a broadcast link rather than from saved
                    // downloads.
                    intent.putExtra("EXTRA_USE_DOWNLOADS", false);

                    DownloadItemParser parser = (DownloadItemParser) parserFactory.getParser(DownloadItem.class);
                    // The DownloadItem travels as a JSON string under its simple class name,
                    // "DownloadItem", so EpisodeActivity must read it back with the same key.
                    String json = parser.serialize(downloadItem, null).toString();

                    intent.putExtra(DownloadItem.class.getSimpleName(), json);
                    MirabexAppUtils.openActivity(activity, EpisodeActivity.class, intent); //start episode activity
                } else if (actionType.equals("video") || actionType.equals("media")) {
                    //START activity for video
                    intent.putExtra("uri", actionUrl);
                    intent.putExtra("finish_on_completion", true);

                    // Unlike the audio branch, the video branch forwards the raw pre-roll string
                    // without parsing it.
                    String podcastPreRollParams = actionIntent.getStringExtra("EXTRA_PODCAST_PRE_ROLL_VIDEO_PARAMS");
                    if (!TextUtils.isEmpty(podcastPreRollParams)) {
                        intent.putExtra("PREROLL_VIDEO_PARAMETERS", podcastPreRollParams);
                    }

                    // The pre-roll type and reset timeout are added only when the state extra is
                    // present; the interval then defaults to 0 if it is absent.
                    if (actionIntent.hasExtra("EXTRA_PODCAST_PRE_ROLL_STATE")) {
                        intent.putExtra("PREROLL_VIDEO_TYPE", actionIntent.getIntExtra("EXTRA_PODCAST_PRE_ROLL_STATE", -1));
                        intent.putExtra("PREROLL_VIDEO_RESET_TIMEOUT", actionIntent.getIntExtra("EXTRA_PODCAST_PRE_ROLL_VIDEO_INTERVAL", 0));
                    }

                    intent.setClass(activity, VideoActivity.class);
                    intent.setPackage(activity.getPackageName());
                    MirabexAppUtils.openActivity(activity, VideoActivity.class, intent);
                } else if (actionType.equals("video_episode")) {
                    // video_episode takes its video ID from action_guid, yet it is reached only
                    // when action_url is non-empty, even though this branch never reads the URL.
                    final String guid = actionIntent.getStringExtra("action_guid");
                    intent.putExtra("EXTRA_VIDEO_ID", guid);
                    intent.putExtra("EXTRA_NEED_TO_SHOW_AD_VIDEO", true);
                    intent.setClass(activity, YoutubeEpisodeActivity.class);
                    intent.setPackage(activity.getPackageName());
                    MirabexAppUtils.openActivity(activity, YoutubeEpisodeActivity.class, intent);
                }

            }
        });
    }
}
