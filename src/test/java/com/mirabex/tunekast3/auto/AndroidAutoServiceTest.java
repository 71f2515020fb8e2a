/*
 * Runs the car media service against a local HTTP server that answers station profile, navigation,
 * now-playing, page, podcast and episode requests, with a test hook rewriting the app's configured
 * host to that server. Menus are read through onLoadChildren, which the tests expect to answer at
 * once, and steps that depend on the network are awaited by polling while idling the main looper.
 * Playback is driven by calling the service's session callback directly, with the media player
 * service bound in setUp so the audio controller can reach it.
 */
package com.mirabex.tunekast3.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.CapturingResult;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.TestPoint;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import roboguice.RoboGuice;

/**
 * The car's media browser: the menu the service builds from the station's data, and playing an
 * item through the session's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The handler reads base when a request arrives, by which time setUp has filled it in
            // from the started server's port.
            byte[] body = body(exchange.getRequestURI().getPath()).replace("{{base}}", base).getBytes("UTF-8");
            // An empty body gets 404 and length -1, which tells the server that no body follows.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The profile url of config.properties (the stand-in server's) goes to this server.
        RoboGuice.getInjector(app).getInstance(TestingHelper.class).addTester(new SimpleTester(null) {
            @Override
            public Object prepareTestData(int point, Object model, Object... args) {
                // Only urls seen at the INTERCEPT_URL point are changed; every other point gets
                // its model back as it came.
                return point == TestPoint.TestMirabexHttpUtils.INTERCEPT_URL
                        ? ((String) model).replace("http://localhost:8089", base) : model;
            }
        });
        // Registering the created service's binder makes a bindService call for MediaPlayerService
        // connect to this instance.
        MediaPlayerService player = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), player.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // Stops at once, freeing the port before the next test starts its own server.
        server.stop(0);
    }

    /**
     * Paths not listed, the rss url among them, return an empty string and so get a 404.
     */
    private static String body(String path) {
        switch (path) {
            case "/getStationPrflMaster.php":
                return "{\"station_id\":\"1\",\"display_station_name\":\"KZEN FM\",\"call_sign\":\"KZEN\",\"station_type\":0,"
                        + "\"stream_src_url\":\"{{base}}/live.mp3\",\"icon_url\":\"{{base}}/icon.png\",\"nav_cntrl_url\":\"{{base}}/nav\","
                        + "\"get_curr_url\":\"{{base}}/current\",\"page_url\":\"{{base}}/page\",\"rss_url\":\"{{base}}/rss\"}";
            case "/nav":
                return "{\"htaskbar\":{\"count\":1,\"items\":[{\"name\":\"Podcasts\",\"event_name\":\"podcastShows\",\"app_ref_name\":\"podcastShows\","
                        + "\"nxt_scrn_title\":\"Podcasts\",\"nxt_scrn_url\":\"{{base}}/podcasts\",\"enabled_url\":\"{{base}}/p.png\"}]}}";
            case "/current":
                return "{\"items\":[{\"line1\":\"Now Playing\",\"line2\":\"Song\",\"line3\":\"Artist\",\"cell_img\":\"{{base}}/c.png\"}]}";
            case "/page":
                return "{\"items\":[]}";
            case "/podcasts":
                return "{\"items\":[{\"line1\":\"The Morning Show\",\"nxt_scrn_url\":\"{{base}}/episodes\"}]}";
            case "/episodes":
                // With eol "1" the parsed page reports that it is the last, so these two episodes
                // are the whole list.
                return "{\"podcast_id\":\"morning\",\"line1\":\"The Morning Show\",\"eol\":\"1\",\"items\":["
                        + "{\"episode_id\":\"m1\",\"line1\":\"Monday\",\"line2\":\"The harbor festival\",\"audio_url\":\"{{base}}/m1.mp3\"},"
                        + "{\"episode_id\":\"m2\",\"line1\":\"Tuesday\",\"line2\":\"City rain\",\"audio_url\":\"{{base}}/m2.mp3\"}]}";
            default:
                return "";
        }
    }

    @Test
    public void carBrowsesToAnEpisodeAndPlaysIt() throws Exception {
        AndroidAutoService service = Robolectric.setupService(AndroidAutoService.class);

        // The podcast entry appears only after the station data has been fetched in the
        // background, so the root is polled until it is there.
        waitFor(() -> ids(children(service, "root")).contains("podcast"));
        assertEquals(Collections.singletonList("stream"), ids(children(service, "root")).subList(0, 1));
        List<MediaItem> podcasts = children(service, "podcast");
        // Menu ids are built from the data: "podcast-" plus podcast_id, and for episodes
        // "podcast_episode-" plus the podcast id, a colon and episode_id, as the next assertions
        // show.
        assertEquals(Collections.singletonList("podcast-morning"), ids(podcasts));
        assertTrue(podcasts.get(0).isBrowsable());
        List<MediaItem> episodes = children(service, "podcast-morning");
        assertEquals(Arrays.asList("podcast_episode-morning:m1", "podcast_episode-morning:m2"), ids(episodes));
        assertEquals("Tuesday", episodes.get(1).getDescription().getTitle().toString());
        assertTrue(episodes.get(1).isPlayable());

        // What the car's transport controls deliver to the session (Robolectric's MediaController
        // does not forward them to the session's callback).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/m2.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        service.new MediaSessionCallback().onPlayFromMediaId("podcast_episode-morning:m2", null);
        // The audio controller is read from slot 0 of the service's object manager; playback
        // starts on other threads, hence the wait.
        AudioServiceController audio = (AudioServiceController) service.getObjectManager().manager().get(0);
        waitFor(audio::isEpisodePlaying);
        assertEquals("m2", audio.getCurrentEpisode().getEpisode().getId());

        // "pause" said to the car
        service.new MediaSessionCallback().onPlayFromSearch("pause", null);
        // The search text "pause" is taken as a command, and the wait ends when the controller
        // reports paused.
        waitFor(audio::isPaused);
    }

    @Test
    public void anEpisodeAskedForBeforeThePodcastsAreLoadedIsIgnored() throws Exception {
        AndroidAutoService service = Robolectric.setupService(AndroidAutoService.class);

        // Checked at once after setup, before the server has answered, so no podcasts are listed
        // yet; the test passes when the episode request returns without throwing.
        assertFalse(ids(children(service, "root")).contains("podcast"));
        service.new MediaSessionCallback().onPlayFromMediaId("podcast_episode-morning:m2", null);
    }

    @Test
    public void podcastAppBufferingIsShownAsBuffering() throws Exception {
        AndroidAutoService service = Robolectric.setupService(AndroidAutoService.class);

        service.getUiManager().getPlayer(25).onMessage(25, 50, null);
        // Idling runs any work posted to the main looper before the session's state is read.
        shadowOf(Looper.getMainLooper()).idle();
        MediaControllerCompat session = new MediaControllerCompat(app, service.getSessionToken());
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, session.getPlaybackState().getState());
    }

    private static List<MediaItem> children(AndroidAutoService service, String id) {
        CapturingResult<List<MediaItem>> result = new CapturingResult<>();
        service.onLoadChildren(id, result);
        // isSent right after the call means the service answered synchronously and did not detach
        // the result.
        assertTrue(result.isSent());
        return result.get();
    }

    private static List<String> ids(List<MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaItem item : items) {
            ids.add(item.getMediaId());
        }
        return ids;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 20 seconds: each pass runs posted main-thread work, then sleeps 20 ms so
        // background fetches and playback can progress; past the deadline the assertion fails.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
