/*
 * Loads the first playlist page from nxt_scrn_url, sets its url, title and station name from the
 * intent, and shows its rows. Each time the last row is drawn and the cells are not at their end,
 * the next page is fetched from the cells' next-items url, merged into the held playlist and
 * appended. loadingNextPage keeps to one such request at a time.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.PlaylistItem;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.utils.RunnableWithParams;

import java.util.ArrayList;

/**
 * The station's playlist (extras nxt_scrn_url, nxt_scrn_title, station_name), one song a row.
 * While the list is not at its end, showing the last row loads the next page (nxt_lst_url). A tap
 * on a song with a next screen opens its song info.
 */
public class PlaylistActivity extends ListScreenActivity<PlaylistItem> {

    private Playlist playlist;
    private boolean loadingNextPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getIntent().getStringExtra("nxt_scrn_title"));

        final String url = getIntent().getStringExtra("nxt_scrn_url");
        mirabexHttpUtils.getPlaylist(url, handlerWrapper, createCallback(new RunnableWithParams<Playlist>() {
            @Override
            public void run() {
                // createCallback runs this only for a non-null answer while the screen is open, so
                // getParam() holds a loaded page here.
                playlist = getParam();
                playlist.setUrl(url);
                playlist.setTitle(getIntent().getStringExtra("nxt_scrn_title"));
                playlist.setStationName(getIntent().getStringExtra("station_name"));
                showItems(itemsOf(playlist), true);
                GoogleAnalytics.sendScreenName(PlaylistActivity.this, playlist.getPageName());
            }
        }));
    }

    /**
     * Reads indices from 0 until getPlayListItemAtIndex returns null; with three songs, indices 0
     * to 2 are added and index 3 ends the loop.
     */
    private static ArrayList<PlaylistItem> itemsOf(Playlist playlist) {
        ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>();
        PlaylistItem item;
        for (int i = 0; (item = playlist.getPlayListItemAtIndex(i)) != null; i++) {
            items.add(item);
        }
        return items;
    }

    @Override
    protected void onRowShown(int position) {
        // Only the last row triggers a load: with 20 rows, drawing position 19 does and position
        // 18 does not. The flag stops a second request while that row is redrawn.
        if (playlist == null || loadingNextPage || position != listAdapter.getCount() - 1
                || playlist.getCells().isEol()) {
            return;
        }
        loadingNextPage = true;
        mirabexHttpUtils.getPlaylist(playlist.getCells().getNextItemsUrl(), handlerWrapper, createCallback(new RunnableWithParams<Playlist>() {
            @Override
            public void run() {
                Playlist nextPage = getParam();
                playlist.addCells(nextPage);
                // The next url and the end flag come from the newest page, so the next check at
                // the last row follows on from it.
                playlist.getCells().setNextItemsUrl(nextPage.getCells().getNextItemsUrl());
                playlist.getCells().setEol(nextPage.getCells().getEol());
                loadingNextPage = false;
                // Only the new page's rows are appended, since the earlier ones are already in the
                // adapter.
                showItems(itemsOf(nextPage), false);
            }
        }));
    }

    @Override
    protected String getItemTitle(PlaylistItem item) {
        return item.getLine1();
    }

    @Override
    protected String getItemDescription(PlaylistItem item) {
        return item.getLine2();
    }

    @Override
    protected void onItemClick(PlaylistItem item) {
        // A song without a next screen url ignores the tap.
        if (TextUtils.isEmpty(item.getNextScreenUrl())) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("nxt_scrn_url", item.getNextScreenUrl());
        intent.setClass(this, SongInfoActivity.class);
        intent.setPackage(getPackageName());
        MirabexAppUtils.openActivity(this, SongInfoActivity.class, intent);
    }
}
