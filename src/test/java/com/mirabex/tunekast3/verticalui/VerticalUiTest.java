package com.mirabex.tunekast3.verticalui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.verticalui.BlockFactory.BlockContentTypes;
import com.mirabex.tunekast3.verticalui.BlockFactory.LineTypes;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stationserver.StationServer;

/**
 * The main screen's block list built from the data set's page master, which names every block
 * type: each block shows the items its URL serves, and a tap on each kind of cell reaches the
 * main screen's receivers, which open the cell's target.
 */
@RunWith(RobolectricTestRunner.class)
public class VerticalUiTest {

    /**
     * Shared by all tests in the class; started in startServer and stopped in stopServer.
     */
    private static StationServer server;
    /**
     * Rebuilt for each test by openMainScreen, with the list and adapter read from it.
     */
    private MainActivity main;
    private RecyclerView list;
    private MainScreenRecyclerAdapter adapter;

    @BeforeClass
    public static void startServer() throws Exception {
        server = MainScreenHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openMainScreen() throws Exception {
        main = MainScreenHost.open(server);
        list = (RecyclerView) main.findViewById(R.id.verticalRecycler);
        adapter = (MainScreenRecyclerAdapter) list.getAdapter();
        // Lines with no data or no page item are skipped, and so is the current-playing block;
        // every other block must reach state 2 with a model before the wait ends.
        MainScreenHost.waitFor(() -> {
            for (VerticalUiLine line : adapter.getAllLines()) {
                VereticalUiBlockData data = line.getData();
                if (data != null && data.getPageItem() != null && !(data instanceof CurrentPlayingBlockData)
                        && (data.getState() != 2 || data.getModel() == null)) {
                    return false;
                }
            }
            // The current-playing block needs the manager's last loaded result, which the first
            // and second tests read.
            return main.getCurrentPlayingManager().getLastLoaded() != null;
        });
    }

    @Test
    public void everyBlockShowsTheItemsOfItsData() throws Exception {
        // Texts are gathered from every row of the block, so the block's title, item, share and
        // more rows all count.
        assertTexts(BlockContentTypes.MAIN_PLAYLIST, "Morning Light", "City Rain", "Long Road South", "Tweet", "More");
        assertTexts(BlockContentTypes.WHATS_PLAYING, "What's playing on our stations", "KZEN FM", "KZEN Talk");
        assertTexts(BlockContentTypes.PODCAST, "Latest Episodes", "Monday: the harbor festival", "Tuesday: city rain");
        assertTexts(BlockContentTypes.RSS, "News", "City council approves new park", "Food festival this weekend");
        assertTexts(BlockContentTypes.RSS_WEATHER, "Weather", "Sunny today, high 20");
        assertTexts(BlockContentTypes.RSS_TRAFFIC, "Traffic", "Downtown: traffic is light");
        assertTexts(BlockContentTypes.RSS_TEXT, "Headlines", "City council approves new park");
        assertTexts(BlockContentTypes.RSS_TEXT_IMAGE, "Sports", "Local team wins the final", "Marathon route announced");
        assertTexts(BlockContentTypes.WEB_CONTENT, "Studio session", "Post");
        assertTexts(BlockContentTypes.EXTERNAL, "On the web", "KZEN FM on the web");
        assertTexts(BlockContentTypes.MEDIA, "Videos", "Studio session (video)");

        // the now-playing picture is the current track's
        View current = row(BlockContentTypes.CURRENT_PLAYING, LineTypes.TYPE_CURRENT_MASTER);
        CurrentMasterFactory.CurrentPlayingDisplayableItem track =
                main.getCurrentPlayingManager().getLastLoaded().getCurrentMasterItem(0);
        // cell() takes the row's first child, or that child's own first child when it is a
        // container, which here is expected to be the current-playing cell.
        ImageView picture = ((VerticalViewCurrentPlayingCell) cell(current)).getImageView();
        assertEquals(track.playDisplayableGetCellImageMd5(), picture.getTag(R.id.vertical_ui_image_md5));

        // the ad cell requests its banner with the cell's site id and shows it
        final VerticalViewAdCell ad = (VerticalViewAdCell) cell(row(BlockContentTypes.AD, LineTypes.TYPE_AD_CELL));
        // The banner stub posts its answer through a main-looper Handler, so isAdLoaded can only
        // turn true once waitFor idles the looper.
        MainScreenHost.waitFor(() -> ad.isAdLoaded());
        assertEquals("kzen-page-banner", ad.getAdCellItem().getAdDisplaySiteId());
        assertEquals(Boolean.TRUE, ad.getAdMarvelView().getTag(R.id.ad_marvel_view_has_ad_to_show));
        assertTrue(texts(ad.getAdMarvelView()).contains("Ad"));
    }

    @Test
    public void aTapOnEachKindOfCellReachesItsReceiver() throws Exception {
        String base = server.getBaseUrl();
        String track = main.getCurrentPlayingManager().getLastLoaded().getCurrentMasterItem(0).playDisplayableGetCellAtmUrl();
        assertEquals(track, tap(BlockContentTypes.CURRENT_PLAYING, LineTypes.TYPE_CURRENT_MASTER, "SongInfoActivity").getStringExtra("nxt_scrn_url"));
        assertEquals(base + "/songs/101.json", tap(BlockContentTypes.MAIN_PLAYLIST, LineTypes.TYPE_PLAYLIST_CELL, "SongInfoActivity").getStringExtra("nxt_scrn_url"));
        assertEquals(base + "/playlist", tap(BlockContentTypes.MAIN_PLAYLIST, LineTypes.TYPE_COMMON_MORE, "PlaylistActivity").getStringExtra("nxt_scrn_url"));
        assertTrue(tap(BlockContentTypes.PODCAST, LineTypes.TYPE_PLAYLIST_CELL, "EpisodeActivity").getStringExtra("DownloadItem").contains("preroll.json"));
        assertNotNull(tap(BlockContentTypes.RSS, LineTypes.TYPE_RSS_CELL, "WebControlsActivity").getStringExtra("content_url"));
        assertEquals(main.getStationProfile().getTrafficUrl(), tap(BlockContentTypes.RSS_TRAFFIC, LineTypes.TYPE_RSS_CELL, "TrafficActivity").getStringExtra("nxt_scrn_url"));
        assertNotNull(tap(BlockContentTypes.RSS_TEXT, LineTypes.TYPE_TEXT_RSS_CELL, "WebControlsActivity").getStringExtra("content_url"));
        assertNotNull(tap(BlockContentTypes.RSS_TEXT_IMAGE, LineTypes.TYPE_RSS_TEXT_IMAGE_CELL, "WebControlsActivity").getStringExtra("content_url"));
        assertEquals(base + "/html/feature1.html", tap(BlockContentTypes.WEB_CONTENT, LineTypes.TYPE_WEBVIEW_CELL, "WebContentActivity").getStringExtra("content_url"));
        assertEquals(base + "/media/video1.mp4", tap(BlockContentTypes.MEDIA, LineTypes.TYPE_WEBVIEW_CELL, "VideoActivity").getStringExtra("uri"));
        // No activity name is checked here; the ACTION_VIEW intent is compared by its action and
        // data instead.
        Intent external = tap(BlockContentTypes.EXTERNAL, LineTypes.TYPE_WEBVIEW_CELL, null);
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(base + "/html/website.html", external.getDataString());
    }

    @Test
    public void anUpdatePostedBeforeTheCurrentPlayingBlockIsClearedIsDropped() {
        // The loop keeps the last current-playing block if there is more than one.
        CurrentPlayingBlockData block = null;
        for (VerticalUiLine line : adapter.getAllLines()) {
            if (line.getData() instanceof CurrentPlayingBlockData) {
                block = (CurrentPlayingBlockData) line.getData();
            }
        }
        assertNotNull(block);

        // Nothing runs the main looper between notifyUpdate and clear. Any work notifyUpdate posts
        // therefore runs only at idle(), after clear, and the state must still be 0 afterwards.
        block.notifyUpdate();
        block.clear();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, block.getState());
    }

    /**
     * Builds and binds the first row of the block type and line type, as the list does.
     */
    private View row(int blockType, int lineType) {
        // Both the block type and the line type are read back from the position's view type
        // through BlockFactory.
        for (int position = 0; position < adapter.getItemCount(); position++) {
            int type = adapter.getItemViewType(position);
            if (BlockFactory.getItemTypeFromLocalId(type) == blockType && BlockFactory.getLineTypeFromLocalId(type) == lineType) {
                // The holder is created and bound by hand for that position. The looper is then
                // idled so that work posted while binding has run before the view is returned.
                VerticalUiViewHolder holder = adapter.createViewHolder(list, type);
                adapter.bindViewHolder(holder, position);
                shadowOf(Looper.getMainLooper()).idle();
                return holder.itemView;
            }
        }
        throw new AssertionError("no row of block " + blockType + ", line " + lineType);
    }

    /**
     * The first cell of a content row; title, more and share rows are their own cell.
     */
    private static View cell(View row) {
        // When a row's first child is a container other than a VerticalItemView, the cell is that
        // container's first child. Any other first child, such as a title TextView, is returned
        // itself.
        View child = ((ViewGroup) row).getChildAt(0);
        return child instanceof ViewGroup && !(child instanceof VerticalItemView) ? ((ViewGroup) child).getChildAt(0) : child;
    }

    private Intent tap(int blockType, int lineType, String activity) {
        View row = row(blockType, lineType);
        (lineType == LineTypes.TYPE_COMMON_MORE ? row : cell(row)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each tap sees only what its own
        // click started.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull("nothing opened for block " + blockType + ", line " + lineType, started);
        if (activity != null) {
            // The regex drops everything up to the last dot, so a short class name such as
            // .activities.SongInfoActivity becomes SongInfoActivity.
            assertEquals(activity, started.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }
        return started;
    }

    private void assertTexts(int blockType, String... expected) {
        List<String> shown = new ArrayList<String>();
        // Unlike row(), every matching position is bound and the looper is not idled, so only
        // texts set during binding are seen.
        for (int position = 0; position < adapter.getItemCount(); position++) {
            int type = adapter.getItemViewType(position);
            if (BlockFactory.getItemTypeFromLocalId(type) == blockType) {
                VerticalUiViewHolder holder = adapter.createViewHolder(list, type);
                adapter.bindViewHolder(holder, position);
                shown.addAll(texts(holder.itemView));
            }
        }
        // Each expected text only has to appear somewhere in the block; order and extra texts are
        // ignored.
        for (String text : expected) {
            assertTrue("block " + blockType + " shows " + shown + ", not \"" + text + "\"", shown.contains(text));
        }
    }

    private static List<String> texts(View view) {
        List<String> result = new ArrayList<String>();
        // An invisible or gone view hides its whole subtree, so none of its texts are collected.
        if (view.getVisibility() != View.VISIBLE) {
            return result;
        }
        // Empty TextViews add nothing, and texts come out depth first, each parent before its
        // children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }
}
