/*
 * Loads the podcast at extra nxt_scrn_url through mirabexHttpUtils and copies its items into a
 * list. That list goes to showItems of ListScreenActivity, which takes each row's text from
 * getItemTitle and getItemDescription. The audio-or-video flag is read once in onCreate into
 * isVideo. A tap copies that flag, the podcast's two descriptions and its episode-list url into
 * the intent that opens PodcastEpisodeActivity. PodcastActivityState is a plain serializable
 * holder of four values, with getters and setters and no logic.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;

import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.utils.RunnableWithParams;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The station's podcasts (extras nxt_scrn_url, nxt_scrn_title, isVideo), one a row. A tap opens
 * the podcast's episodes in PodcastEpisodeActivity.
 */
public class PodcastActivity extends ListScreenActivity<PodcastItem> {

    /**
     * What an episode list screen keeps across its recreation: the podcast url, audio or video,
     * the subtitle under the podcast name and the search in effect.
     */
    public static class PodcastActivityState implements Serializable {

        /**
         * A fixed serialVersionUID stops Java serialization from deriving one from the class
         * shape, so state written before a recompile still reads back.
         */
        private static final long serialVersionUID = 4675317029911547713L;

        private String url;
        private boolean video;
        private String subtitle;
        private String searchText;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public boolean isVideo() {
            return video;
        }

        public void setVideo(boolean video) {
            this.video = video;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public String getSearchText() {
            return searchText;
        }

        public void setSearchText(String searchText) {
            this.searchText = searchText;
        }
    }

    /**
     * Read from extra isVideo in onCreate, false when the extra is absent, and passed unchanged to
     * every episode screen opened from here.
     */
    private boolean isVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getIntent().getStringExtra("nxt_scrn_title"));
        isVideo = getIntent().getBooleanExtra("isVideo", false);

        // When the podcast has loaded, the callback built by createCallback runs run() with the
        // loaded Podcast available as getParam().
        mirabexHttpUtils.getPodcast(getIntent().getStringExtra("nxt_scrn_url"), handlerWrapper, createCallback(new RunnableWithParams<Podcast>() {
            @Override
            public void run() {
                Podcast podcast = getParam();
                // Podcast exposes its items only by size and index, so they are copied one by one
                // into a fresh list; a podcast of size 0 gives an empty list.
                ArrayList<PodcastItem> items = new ArrayList<PodcastItem>();
                for (int i = 0; i < podcast.getSize(); i++) {
                    items.add(podcast.getPodcastItem(i));
                }
                showItems(items, true);
            }
        }));
    }

    @Override
    protected String getItemTitle(PodcastItem item) {
        return item.getPodcastName();
    }

    @Override
    protected String getItemDescription(PodcastItem item) {
        return item.getPodcastDescription();
    }

    @Override
    protected void onItemClick(PodcastItem item) {
        // Extras are looked up by exact key, so these key strings must stay exactly as they are,
        // spelling included. The explicit class and package keep the intent inside this app.
        Intent podcast = new Intent();
        podcast.putExtra("isVideo", isVideo);
        podcast.putExtra("EXTRA_PODCAST_ADDITONAL_DESCRIPTION", item.getPodcastAdditionalDescription());
        podcast.putExtra("EXTRA_PODCAST_DESCRIPTION", item.getPodcastDescription());
        podcast.putExtra(PodcastEpisodeActivity.SHARED_NEXT_SCREEN_URL, item.getNxtScrnUrl());
        podcast.setClass(this, PodcastEpisodeActivity.class);
        podcast.setPackage(getPackageName());
        MirabexAppUtils.openActivity(this, PodcastEpisodeActivity.class, podcast);
    }
}
