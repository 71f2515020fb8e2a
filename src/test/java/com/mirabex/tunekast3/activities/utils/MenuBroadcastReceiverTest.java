/*
 * Unit test of MenuBroadcastReceiver that does not set up the main screen: MainActivity is only
 * constructed, its private stationProfile is set by reflection, and a microphone is declared on
 * the package manager. click builds the broadcast as the menu sends it, hands it straight to
 * onReceive, and takes the activity start the shadow recorded. The test walks the app reference
 * names, checking each screen class and the extras copied from the item or the profile. A second
 * test calls the static extractItemType.
 */
package com.mirabex.tunekast3.activities.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.mirabex.tunekast3.activities.AlarmActivity;
import com.mirabex.tunekast3.activities.AudioRecorderActivity;
import com.mirabex.tunekast3.activities.DownloadsActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.MultistationActivity;
import com.mirabex.tunekast3.activities.PlaylistActivity;
import com.mirabex.tunekast3.activities.PodcastActivity;
import com.mirabex.tunekast3.activities.RssActivity;
import com.mirabex.tunekast3.activities.ScheduleActivity;
import com.mirabex.tunekast3.activities.SettingsActivity;
import com.mirabex.tunekast3.activities.TextStationActivity;
import com.mirabex.tunekast3.activities.TrafficActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;
import com.mirabex.tunekast3.activities.YoutubeChannelActivity;
import com.mirabex.tunekast3.models.StationProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Each menu item, as MenuController sends it, opens its screen with the extras that screen reads.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuBroadcastReceiverTest {

    /**
     * A new activity and receiver are built before each test by setUp.
     */
    private MainActivity activity;
    private MenuBroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        // The receiver only asks the main screen for its profile and starts screens from it.
        activity = Robolectric.buildActivity(MainActivity.class).get();
        StationProfile profile = new StationProfile();
        profile.setDisplayStationName("KZEN");
        profile.setTrafficUrl("http://127.0.0.1/traffic");
        // 30000 ms is expected to reach the recorder screen as the long extra
        // SHARED_MAX_RECORD_DURATION.
        profile.setAudioMessageDuration(30000);
        Field field = MainActivity.class.getDeclaredField("stationProfile");
        field.setAccessible(true);
        field.set(activity, profile);
        // Declares a microphone, so the recordmessage item is tried on a device that has one.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // The other three constructor arguments are null; the items tested here are expected to
        // open their screens without them.
        receiver = new MenuBroadcastReceiver(activity, null, null, null);
    }

    /**
     * A null url or view type is still put as an extra. getNextStartedActivity removes what it
     * returns, so each call sees only its own start, and the failure message names the item that
     * opened nothing.
     */
    private Intent click(String appRefName, String url, String viewType) {
        Intent item = new Intent("com.mirabex.KZENFM.menuItemClicked");
        item.putExtra("com.mirabex.KZENFM.menuItemExtras", "Item");
        item.putExtra("com.mirabex.KZENFM.EXTRA_APP_REF_NAME", appRefName);
        item.putExtra("nxt_scrn_url", url);
        item.putExtra("nxt_scrn_title", "Title");
        item.putExtra("view_type", viewType);
        receiver.onReceive(activity, item);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(appRefName + " opens nothing", started);
        return started;
    }

    private void assertOpens(Class<?> screen, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    @Test
    public void eachItemOpensItsScreen() {
        Intent started = click("playlist", "http://127.0.0.1/playlist", null);
        assertOpens(PlaylistActivity.class, started);
        assertEquals("http://127.0.0.1/playlist", started.getStringExtra("nxt_scrn_url"));
        assertEquals("KZEN", started.getStringExtra("station_name"));

        started = click("videos", "http://127.0.0.1/videos", null);
        assertOpens(PodcastActivity.class, started);
        // videos opens the same podcast screen as podcastshows, with isVideo set.
        assertEquals(true, started.getBooleanExtra("isVideo", false));
        assertOpens(PodcastActivity.class, click("podcastshows", "http://127.0.0.1/podcasts", null));

        // A youtube.com channel url opens the channel screen with only the channel id, "UC123", as
        // its url. Any other url for the same item falls back to WebContentActivity.
        started = click("youtube", "https://www.youtube.com/channel/UC123", null);
        assertOpens(YoutubeChannelActivity.class, started);
        assertEquals("UC123", started.getStringExtra("nxt_scrn_url"));
        assertOpens(WebContentActivity.class, click("youtube", "http://127.0.0.1/video.html", null));

        assertOpens(ScheduleActivity.class, click("schedule", "http://127.0.0.1/schedule", null));
        // With no url on the item, traffic takes its url from the profile set in setUp.
        started = click("traffic", null, null);
        assertOpens(TrafficActivity.class, started);
        assertEquals("http://127.0.0.1/traffic", started.getStringExtra("nxt_scrn_url"));
        assertOpens(TextStationActivity.class, click("textstation", "http://127.0.0.1/text", null));
        assertOpens(SettingsActivity.class, click("settings", null, null));
        assertOpens(DownloadsActivity.class, click("downloads", null, null));
        started = click("recordmessage", null, null);
        assertOpens(AudioRecorderActivity.class, started);
        // getLongExtra with default 0 shows the duration is passed as a long, 30000L.
        assertEquals(30000L, started.getLongExtra("SHARED_MAX_RECORD_DURATION", 0));
        started = click("rss_list_display", "http://127.0.0.1/rss.xml", null);
        assertOpens(RssActivity.class, started);
        assertEquals("http://127.0.0.1/rss.xml", started.getStringExtra("SHARED_RSS_URL"));
        assertOpens(AlarmActivity.class, click("alarm", null, null));
        assertOpens(MultistationActivity.class, click("stations", null, null));

        // help moves nxt_scrn_url and nxt_scrn_title into the content_url and content_title extras
        // that the web screens read.
        started = click("help", "http://127.0.0.1/help.html", null);
        assertOpens(WebContentActivity.class, started);
        assertEquals("http://127.0.0.1/help.html", started.getStringExtra("content_url"));
        assertEquals("Title", started.getStringExtra("content_title"));
        // For website, view_type picks the screen: "web" opens WebInfoActivity, and "web1" opens
        // WebControlsActivity without a title extra.
        assertOpens(WebInfoActivity.class, click("website", "http://127.0.0.1/a.html", "web"));
        started = click("website", "http://127.0.0.1/a.html", "web1");
        assertOpens(WebControlsActivity.class, started);
        assertEquals(false, started.hasExtra("content_title"));
    }

    @Test
    public void shareAppOpensTheShareMenu() {
        // 17 is the share menu; 25 would open the custom web page
        assertEquals(Integer.valueOf(17), MenuBroadcastReceiver.extractItemType("Share", "shareapp", false));
    }
}
