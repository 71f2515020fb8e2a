package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.YoutubeChannel;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.utils.RunnableWithParams;

import java.util.List;

import roboguice.RoboGuice;

/**
 * The latest videos of the YouTube channel whose id is in extra nxt_scrn_url, one a row. A tap
 * plays the video in YoutubeEpisodeActivity.
 */
public class YoutubeChannelActivity extends ListScreenActivity<Episode> {

    /**
     * YouTube Data API search for a channel's videos: base, channel id, developer key. Config
     * "youtubeApiUrl" replaces the base (the stand-in service).
     */
    private static final String YOUTUBE_API_URL = "https://www.googleapis.com/youtube/v3/";
    private static final String CHANNEL_VIDEOS_QUERY = "search?part=snippet&type=video&order=date&maxResults=50&channelId=%s&key=%s";

    /**
     * The channel id of a channel page url (youtube.com/channel/ID), or "" for any other url.
     */
    public static String getChannelId(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        Uri uri = Uri.parse(url.trim());
        List<String> segments = uri.getPathSegments();
        String host = uri.getHost();
        if (host != null && host.toLowerCase().endsWith("youtube.com")
                && segments.size() >= 2 && "channel".equals(segments.get(0))) {
            return segments.get(1);
        }
        return "";
    }

    /**
     * The developer key of the YouTube API (config "youtubeDeveloperKey"), or null when none is set.
     */
    public static String loadYoutubeDeveloperKey(Context context) {
        String key = RoboGuice.getInjector(context.getApplicationContext()).getInstance(Config.class).getProperty("youtubeDeveloperKey");
        return TextUtils.isEmpty(key) ? null : key;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getIntent().getStringExtra("nxt_scrn_title"));

        String apiUrl = RoboGuice.getInjector(getApplicationContext()).getInstance(Config.class).getProperty("youtubeApiUrl");
        if (TextUtils.isEmpty(apiUrl)) {
            apiUrl = YOUTUBE_API_URL;
        }
        String url = apiUrl + String.format(CHANNEL_VIDEOS_QUERY, Uri.encode(getIntent().getStringExtra("nxt_scrn_url")),
                Uri.encode(loadYoutubeDeveloperKey(this)));

        mirabexHttpUtils.getYoutubeChannel(url, handlerWrapper, createCallback(new RunnableWithParams<YoutubeChannel>() {
            @Override
            public void run() {
                showItems(getParam().getVideos(), true);
            }
        }));
    }

    @Override
    protected String getItemTitle(Episode item) {
        return item.getEpisodeTitle();
    }

    @Override
    protected String getItemDescription(Episode item) {
        return item.getEpisodeDescription();
    }

    @Override
    protected void onItemClick(Episode item) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_VIDEO_ID", item.getId());
        intent.putExtra(YoutubeEpisodeActivity.EXTRA_NEED_TO_SHOW_AD_VIDEO, true);
        intent.setClass(this, YoutubeEpisodeActivity.class);
        intent.setPackage(getPackageName());
        MirabexAppUtils.openActivity(this, YoutubeEpisodeActivity.class, intent);
    }
}
