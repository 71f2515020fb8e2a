/*
 * Serves a traffic feed of three reports from a local HTTP server, loads it through the injected
 * TrafficHelper, and walks the play-all cursor over it. The load reports back through a Runnable
 * posted via a HandlerWrapper on the main looper, so the test idles that looper until the flag is
 * set. Report 2 has an empty audio URL, and the play-all steps pass over it, leaving 1 and 3.
 */
package com.mirabex.tunekast3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.mirabex.tunekast3.models.TrafficItem;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;

import roboguice.RoboGuice;

/**
 * The traffic reports load from the station's traffic URL; play-all then goes through the reports
 * that have audio, back and forth, and ends after the last.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficHelperTest {

	@Test
	public void playAllStepsThroughLoadedReportsWithAudio() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/traffic", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Report 2's empty audio_url keeps it out of play-all, though it still counts
				// among the three loaded items.
				byte[] body = ("{\"items\":[{\"id\":\"1\",\"audio_url\":\"http://localhost/1.mp3\"},"
						+ "{\"id\":\"2\",\"audio_url\":\"\"},{\"id\":\"3\",\"audio_url\":\"http://localhost/3.mp3\"}]}")
						.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		try {
			TrafficHelper helper = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(TrafficHelper.class);
			// A one-element array so the anonymous Runnable can set it.
			final boolean[] loaded = new boolean[1];
			// HandlerWrapper holds its owner weakly; the test keeps it.
			ClosableEntity owner = new ClosableEntity() {
				public boolean isClosed() {
					return false;
				}
			};
			HandlerWrapper handler = new HandlerWrapper(RuntimeEnvironment.getApplication(),
					new Handler(Looper.getMainLooper()), owner);
			helper.loadTrafficMaster(handler, "http://127.0.0.1:" + server.getAddress().getPort() + "/traffic",
					new Runnable() {
						public void run() {
							loaded[0] = true;
						}
					});
			// Up to 500 rounds of idling plus 10 ms, about 5 s, for the loaded callback.
			for (int i = 0; i < 500 && !loaded[0]; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertTrue(loaded[0] && !owner.isClosed());
			assertEquals(3, helper.getTrafficMaster().getItems().size());

			// With play-all on, the first next() starts at report 1.
			helper.setPlayAll(true);
			TrafficItem first = helper.getNextPlayAllItem();
			assertEquals("1", first.getId());
			// next() passes over report 2 and gives 3.
			assertEquals("3", helper.getNextPlayAllItem().getId());
			assertEquals("1", helper.getPreviousPlayAllItem().getId());
			// previous() at the first report gives null but keeps play-all on and leaves the
			// current report as it was.
			assertNull(helper.getPreviousPlayAllItem());
			assertEquals("1", helper.getCurrentPlayAllPlaying().getId());
			assertTrue(helper.isPlayAll());

			assertEquals("3", helper.getNextPlayAllItem().getId());
			// next() past the last report gives null, turns play-all off and clears the current
			// report.
			assertNull(helper.getNextPlayAllItem());
			assertFalse(helper.isPlayAll());
			assertNull(helper.getCurrentPlayAllPlaying());
		} finally {
			// Stopped in finally so the server shuts down even when an assert fails.
			server.stop(0);
		}
	}
}
