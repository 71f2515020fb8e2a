/*
 * Robolectric tests of the list screens against a local com.sun HttpServer bound to a free port on
 * 127.0.0.1. Each test puts the server's url into the screen's extras, builds the activity, then
 * polls with short sleeps and main-looper idles until the expected rows or text show, for at most
 * ten seconds. Handlers record every request uri so a test can inspect what a screen sent. A new
 * server is created before each test and stopped after it.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The list screens as the menu opens them, each showing what its url serves, and a tap on a row.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /**
     * A new server is created in startServer for each test and stopped in stopServer.
     */
    private HttpServer server;
    /**
     * The base is known only after binding, because port 0 lets the system choose the port.
     */
    private String base;
    /**
     * The list is synchronized because handlers add to it on the server's threads while the test
     * thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws Exception {
        // Port 0 asks for any free port; a backlog of 0 leaves the queue length to the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The first item has a next-screen url and the second has none, which the tap checks rely
        // on. These urls carry no port, so they are only compared as strings.
        serve("/playlist", "{\"page_name\":\"playlist\",\"eol\":\"1\",\"items\":["
                + "{\"playlist_id\":\"1\",\"song_id\":\"101\",\"line1\":\"First Song\",\"line2\":\"An Artist\",\"nxt_scrn_url\":\"http://127.0.0.1/song/101\"},"
                + "{\"playlist_id\":\"1\",\"song_id\":\"102\",\"line1\":\"Second Song\",\"line2\":\"Other Artist\"}]}");
        serve("/podcasts", "{\"items\":[{\"line1\":\"Morning Show\",\"line2\":\"Talk every morning\",\"line3\":\"With the crew\","
                + "\"nxt_scrn_url\":\"http://127.0.0.1/episodes/1\"}]}");
        // "BASE" is replaced when each response is built, so lyrics_url points at this server even
        // though its port is unknown when the body is written.
        serve("/song/101", "{\"line1\":\"First Song\",\"line2\":\"An Artist\",\"line3\":\"An Album\","
                + "\"lyrics_url\":\"BASE/lyrics/101\"}");
        serve("/lyrics/101", "{\"lyrics\":\"La la la\"}");
        // The query string is not part of the path HttpServer matches, so "/text" also answers the
        // send with its message in the query.
        serve("/text", "{}");
        server.start();
        // The bound port is read back from the server's address.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Registers a handler that answers 200 with the given body for the path and anything under it.
     * A path with no context, such as "/missing", gets the server's 404.
     */
    private void serve(String path, final String body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The raw request uri, including its still-encoded query, is recorded in arrival
                // order.
                requests.add(exchange.getRequestURI().toString());
                // The content length is the byte count of the UTF-8 body after "BASE" is replaced,
                // not its character count.
                byte[] bytes = body.replace("BASE", base).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
    }

    /**
     * Checks every 20 ms for the exact text, running the queued main-looper work each time so
     * posted view updates land. After 10 seconds it fails with the missing text in the message.
     */
    private static void waitForText(TextView view, String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!view.getText().toString().equals(text)) {
            assertFalse("\"" + text + "\" not shown", System.currentTimeMillis() > end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Like waitForText, but it waits until the adapter holds at least count rows.
     */
    private static void waitForRows(ListView list, int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter().getCount() < count) {
            if (System.currentTimeMillis() > end) {
                fail("rows not shown");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Builds a fresh row view for the position (no view to reuse) and reads the TextView with the
     * given id from it.
     */
    private static String row(ListView list, int position, int textId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    @Test
    public void playlistShowsTheSongsAndOpensSongInfo() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaylistActivity.class);
        intent.putExtra("nxt_scrn_title", "Playlist");
        intent.putExtra("nxt_scrn_url", base + "/playlist");
        intent.putExtra("station_name", "KZEN");
        PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.screens_list);
        // Waits until both items of the playlist body are in the adapter.
        waitForRows(list, 2);

        assertEquals("Playlist", ((TextView) activity.findViewById(R.id.header_title_textview)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("First Song", row(list, 0, R.id.screens_item_title));
        assertEquals("Other Artist", row(list, 1, R.id.screens_item_desc));

        // a song without a next screen opens nothing, one with it opens its song info
        list.performItemClick(null, 1, 1);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // getNextStartedActivity removes what it returns, so this reads only the start caused by
        // this click.
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongInfoActivity.class.getName(), started.getComponent().getClassName());
        // The song info screen receives the tapped item's nxt_scrn_url unchanged.
        assertEquals("http://127.0.0.1/song/101", started.getStringExtra("nxt_scrn_url"));
    }

    @Test
    public void podcastsOpenTheirEpisodes() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PodcastActivity.class);
        intent.putExtra("nxt_scrn_title", "Videos");
        intent.putExtra("nxt_scrn_url", base + "/podcasts");
        // The isVideo flag is expected to carry through to the episode screen's intent.
        intent.putExtra("isVideo", true);
        PodcastActivity activity = Robolectric.buildActivity(PodcastActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.screens_list);
        waitForRows(list, 1);
        assertEquals("Morning Show", row(list, 0, R.id.screens_item_title));

        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PodcastEpisodeActivity.class.getName(), started.getComponent().getClassName());
        // The podcast's nxt_scrn_url, line2 and line3 are each expected under their own extra on
        // the episode intent: line2 as the description, line3 as the additional one.
        assertEquals("http://127.0.0.1/episodes/1", started.getStringExtra(PodcastEpisodeActivity.SHARED_NEXT_SCREEN_URL));
        assertTrue(started.getBooleanExtra("isVideo", false));
        assertEquals("With the crew", started.getStringExtra("EXTRA_PODCAST_ADDITONAL_DESCRIPTION"));
        assertEquals("Talk every morning", started.getStringExtra("EXTRA_PODCAST_DESCRIPTION"));
    }

    @Test
    public void aFailedLoadSaysSo() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PodcastActivity.class);
        // No context is registered for "/missing", so the load gets a 404 and the screen is
        // expected to show its connection_error text.
        intent.putExtra("nxt_scrn_url", base + "/missing");
        PodcastActivity activity = Robolectric.buildActivity(PodcastActivity.class, intent).setup().get();
        waitForText((TextView) activity.findViewById(R.id.screens_status_text), activity.getString(R.string.connection_error));
    }

    @Test
    public void songInfoShowsTheSongAndItsLyrics() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongInfoActivity.class);
        intent.putExtra("nxt_scrn_url", base + "/song/101");
        SongInfoActivity activity = Robolectric.buildActivity(SongInfoActivity.class, intent).setup().get();
        // The lyrics come from a second request to the lyrics_url found in the song body, so
        // waiting for them covers both loads.
        waitForText((TextView) activity.findViewById(R.id.song_info_lyrics), "La la la");
        assertEquals("First Song", ((TextView) activity.findViewById(R.id.song_info_title)).getText().toString());
    }

    @Test
    public void textStationSendsTheMessage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextStationActivity.class);
        // The text station reads contentUrl and stationName, not the nxt_scrn_url keys the list
        // screens use.
        intent.putExtra("contentUrl", base + "/text");
        intent.putExtra("stationName", "KZEN");
        intent.putExtra("nxt_scrn_title", "Text the station");
        TextStationActivity activity = Robolectric.buildActivity(TextStationActivity.class, intent).setup().get();
        ((TextView) activity.findViewById(R.id.text_station_message)).setText("Play my song");
        activity.findViewById(R.id.text_station_send).performClick();

        long end = System.currentTimeMillis() + 10000;
        // The screen finishes once the send is done, so the loop waits for that, for at most 10
        // seconds.
        while (!activity.isFinishing()) {
            assertFalse("not sent", System.currentTimeMillis() > end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The send is the only request the test expects, so index 0 is read; decoding turns the
        // encoded query back into "msg=Play my song".
        assertTrue(URLDecoder.decode(requests.get(0), "UTF-8").contains("msg=Play my song"));
    }
}
