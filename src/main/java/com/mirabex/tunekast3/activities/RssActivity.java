/*
 * Loads the RSS channel of extra SHARED_RSS_URL and lists its items, with the title as each row's
 * heading and the source as its description. SHARED_RSS_HEADLINES is passed as the last argument
 * of getRssChannel, or 0 when that extra is absent. A tap picks its target from the item: a
 * YouTube item with a guid opens YoutubeEpisodeActivity with the guid as video id, and any other
 * item with a link opens WebControlsActivity.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.utils.RunnableWithParams;

/**
 * The headlines of the RSS feed in extra SHARED_RSS_URL (at most SHARED_RSS_HEADLINES), one a
 * row. A tap opens the story's page, or its video when the item is a YouTube video, as the RSS
 * cells of the main screen do.
 */
public class RssActivity extends ListScreenActivity<RssItem> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getIntent().getStringExtra("SHARED_RSS_TITLE"));

        mirabexHttpUtils.getRssChannel(getIntent().getStringExtra("SHARED_RSS_URL"), handlerWrapper, createCallback(new RunnableWithParams<RssChannel>() {
            @Override
            public void run() {
                showItems(getParam().getItems(), true);
            }
        }), getIntent().getIntExtra("SHARED_RSS_HEADLINES", 0));
    }

    @Override
    protected String getItemTitle(RssItem item) {
        return item.getTitle();
    }

    @Override
    protected String getItemDescription(RssItem item) {
        return item.getSource();
    }

    @Override
    protected void onItemClick(RssItem item) {
        Intent intent = new Intent();
        // The package is set before branching so whichever screen is chosen resolves inside this
        // app.
        intent.setPackage(getPackageName());
        // The source is compared ignoring case, so "YouTube" matches too. A YouTube item with an
        // empty guid falls through to the link branch, and an item with neither guid nor link does
        // nothing on tap.
        if ("youtube".equalsIgnoreCase(item.getSource()) && !TextUtils.isEmpty(item.getGuid())) {
            intent.putExtra("EXTRA_VIDEO_ID", item.getGuid());
            intent.putExtra(YoutubeEpisodeActivity.EXTRA_NEED_TO_SHOW_AD_VIDEO, true);
            intent.setClass(this, YoutubeEpisodeActivity.class);
            MirabexAppUtils.openActivity(this, YoutubeEpisodeActivity.class, intent);
        } else if (!TextUtils.isEmpty(item.getLink())) {
            intent.putExtra("content_url", item.getLink());
            intent.putExtra("content_title", item.getTitle());
            intent.setClass(this, WebControlsActivity.class);
            MirabexAppUtils.openActivity(this, WebControlsActivity.class, intent);
        }
    }
}
