/*
 * Reloads the rows from the PodcastDownloader on every resume, clearing the old ones. A tap hands
 * the chosen item to EpisodeActivity as serialized text, with next and previous episode switching
 * turned off.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;

import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.google.inject.Inject;

/**
 * The episodes downloaded to the device (extra nxt_scrn_title), one a row. A tap plays the
 * episode from its file in EpisodeActivity.
 */
public class DownloadsActivity extends ListScreenActivity<DownloadItem> {

    @Inject
    private PodcastDownloader podcastDownloader;

    @Inject
    private ParserFactory parserFactory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getIntent().getStringExtra("nxt_scrn_title"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Downloads may end or be removed while this screen is away.
        showItems(podcastDownloader.getDownloads(), true);
    }

    @Override
    protected String getItemTitle(DownloadItem item) {
        // A download without its episode shows an empty title instead.
        return item.getEpisode() != null ? item.getEpisode().getEpisodeTitle() : "";
    }

    @Override
    protected String getItemDescription(DownloadItem item) {
        return item.getPodcastName();
    }

    @Override
    protected void onItemClick(DownloadItem item) {
        Intent intent = new Intent();
        intent.putExtra(EpisodeActivity.EXTRA_USE_DOWNLOADS, true);
        intent.putExtra(EpisodeActivity.EXTRA_DISABLE_NEXT_PREV_EPISODE, true);
        DownloadItemParser parser = (DownloadItemParser) parserFactory.getParser(DownloadItem.class);
        // The item travels in the DownloadItemParser's serialized form under the key
        // "DownloadItem", the class's simple name, so the receiving screen must read that key.
        intent.putExtra(DownloadItem.class.getSimpleName(), parser.serialize(item, null).toString());
        intent.setClass(this, EpisodeActivity.class);
        intent.setPackage(getPackageName());
        // openActivity also makes a running copy of EpisodeActivity finish.
        MirabexAppUtils.openActivity(this, EpisodeActivity.class, intent);
    }
}
