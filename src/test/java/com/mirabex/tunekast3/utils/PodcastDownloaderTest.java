/*
 * Runs the real downloader against a local HTTP server that answers any path with 64 KB of zeros,
 * and records what the downloader reports through its listeners. Each test adds a DownloadItem,
 * then spins the main looper until the expected event string appears in the events list. A path
 * containing "slow" stalls the server partway through the body on a latch, which gives a test a
 * window while the download is running. tearDown opens the latch so that a stalled handler can
 * finish before the server stops.
 */
package com.mirabex.tunekast3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

/**
 * An episode's audio downloads to the app's storage with progress; a download removed while it
 * runs is canceled and leaves no file.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastDownloaderTest {

	/**
	 * 64 × 1024 = 65536 bytes, sent as 64 writes of 1024; the first test expects the saved file to
	 * have exactly this length.
	 */
	private static final int SIZE = 64 * 1024;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	private final List<Float> progress = new ArrayList<Float>();
	/**
	 * Holds a slow response after its ninth kilobyte until the test lets it go.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private PodcastDownloader downloader;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which item() reads back to build the episode
		// URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				boolean slow = exchange.getRequestURI().getPath().contains("slow");
				// The declared length equals the bytes written below, so the response has a known
				// size.
				exchange.sendResponseHeaders(200, SIZE);
				OutputStream out = exchange.getResponseBody();
				try {
					for (int i = 0; i < SIZE / 1024; i++) {
						out.write(new byte[1024]);
						out.flush();
						// After chunk index 8 the slow path has sent 9 × 1024 = 9216 bytes, then
						// waits up to 10 s; the number of chunks stays the same, only the timing
						// changes.
						if (slow && i == 8) {
							release.await(10, TimeUnit.SECONDS);
						}
					}
				} catch (Exception e) {
					// the client went away
				} finally {
					// Closing in finally ends the exchange even when the client dropped the
					// connection during a stall.
					exchange.close();
				}
			}
		});
		server.start();
		downloader = RoboGuice.getInjector(app).getInstance(PodcastDownloader.class);
		downloader.initialize(app, 3);
		downloader.registerStatusListener(new PodcastDownloader.StatusListener() {
			public void onItemError(DownloadItem item, Object error) {
				events.add("error " + item.getId());
			}

			public void onItemComplete(DownloadItem item) {
				events.add("complete " + item.getId());
			}

			public void onItemCanceled(DownloadItem item) {
				events.add("canceled " + item.getId());
			}

			public void onItemAdded(DownloadItem item) {
				events.add("added " + item.getId());
			}

			public void onReady() {
			}
		});
	}

	@After
	public void tearDown() {
		// Opens the latch first so a handler still waiting can finish instead of blocking until
		// its 10 s timeout.
		release.countDown();
		server.stop(0);
		downloader.dispose();
	}

	private DownloadItem item(String id, String path) {
		Episode episode = new Episode();
		episode.setId(id);
		// The URL's path decides whether the server stalls.
		episode.setAudioUrl("http://127.0.0.1:" + server.getAddress().getPort() + path);
		DownloadItem item = new DownloadItem();
		item.setEpisode(episode);
		// Progress listeners are keyed by item id, and each one feeds the single shared progress
		// list.
		downloader.registerProgressListeer(id, new PodcastDownloader.ProgressListener() {
			public void onUpdated(DownloadItem item, int read) {
			}

			public void onProgress(DownloadItem item, float value) {
				progress.add(value);
			}
		});
		return item;
	}

	private void waitFor(String event) throws InterruptedException {
		// Up to 1000 rounds of idling plus a 10 ms sleep, about 10 s, before the assert reports
		// which events did arrive.
		for (int i = 0; i < 1000 && !events.contains(event); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(events + " has no " + event, events.contains(event));
	}

	@Test
	public void episodeDownloadsWithProgress() throws Exception {
		downloader.addItem(item("ep1", "/episode.mp3"));
		waitFor("complete ep1");

		assertEquals("added ep1", events.get(0));
		// The last value is 100 within 0.01 and the first is below it, so at least one partial
		// value came before completion.
		assertEquals(100f, progress.get(progress.size() - 1), 0.01f);
		assertTrue(progress.get(0) < 100f);
		assertEquals(PodcastDownloader.STATE_DOWNLOADED, downloader.getItemStatus("ep1").state);
		File file = new File(downloader.findItemInDownloads("ep1").getFilePath());
		assertEquals(SIZE, file.length());
	}

	@Test
	public void removedDownloadIsCanceled() throws Exception {
		downloader.addItem(item("ep2", "/slow.mp3"));
		// Any progress value means the stalled response has started arriving, with the server now
		// held at 9 KB.
		for (int i = 0; i < 1000 && progress.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(PodcastDownloader.STATE_LOADING, downloader.getItemStatus("ep2").state);
		// The path is read while the item is still listed, so the test can check afterwards that
		// its file is gone.
		String path = downloader.findItemInDownloads("ep2").getFilePath();

		downloader.removeItem("ep2");
		// Released after the removal so the server can finish writing; the downloader must still
		// report a cancel and not a completion.
		release.countDown();
		waitFor("canceled ep2");
		// The pause and the extra idle give any late callback time to arrive, so a missing
		// complete event is not just an early check.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(events.contains("complete ep2"));
		assertEquals(PodcastDownloader.STATE_NOT_DOWNLOADED, downloader.getItemStatus("ep2").state);
		assertFalse(new File(path).exists());
	}
}
