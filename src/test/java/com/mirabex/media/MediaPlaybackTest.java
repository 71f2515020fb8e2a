/*
 * Runs the app's playback stack under Robolectric against a real socket server on a background
 * thread. setUp starts the server, builds MediaPlayerService and hands its binder to bindService,
 * and records the local broadcasts for metadata and player UI updates. Each test then builds an
 * AudioServiceController through ObjectManagerHelper and drives it. Tests wait by polling the
 * recorded broadcasts while idling the main looper. The received and ui helpers search those
 * broadcasts by action or by (category, action) pair.
 */
package com.mirabex.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.EpisodeHistoryController;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;

/**
 * Playback through AudioServiceController, MediaServiceFacade and the bound MediaPlayerService,
 * down to the player UI events. A local ICY server plays a short MP3 in a loop, with a StreamTitle
 * after every 2048 audio bytes, at "/live"; other paths are not found.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled from the main looper, which is idled on the test thread, and read by the helpers;
	 * received and ui lock it while iterating, as a synchronized list requires.
	 */
	private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
	/**
	 * Appended to by the server thread while the test thread reads it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private ServerSocket server;
	private MediaPlayerService service;
	private AudioServiceController controller;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; url reads it back.
		server = new ServerSocket(0);
		// The server thread runs until tearDown closes the socket.
		new Thread(this::serve).start();
		// the part the phone plays: the service's binder for bindService
		service = Robolectric.buildService(MediaPlayerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
				service.onBind(new Intent()));
		IntentFilter filter = new IntentFilter(MediaPlayerService.METADATA_RECEIVED);
		filter.addAction(AudioServiceController.ACTION_UPDATE_PLAYER_UI);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			controller.dispose();
		}
		// Closing the server socket makes accept throw, and serve returns once it sees the socket
		// is closed.
		server.close();
	}

	private void startController(String... streamPaths) {
		List<String> urls = new ArrayList<String>();
		for (String path : streamPaths) {
			urls.add(url(path));
		}
		StationProfile profile = new StationProfile();
		profile.setStationType(0);
		profile.addStreamUrls(urls);
		ObjectManagerHelper helper = RoboGuice.getInjector(app).getInstance(ObjectManagerHelper.class);
		helper.prepareAudioServiceController(app, 1, true, RoboGuice.getInjector(app).getInstance(StorageDAO.class), profile, null);
		controller = helper.manager().get(0);
		// Runs whatever the setup left queued on the main looper before the test uses the
		// controller.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void liveStreamIsDecodedIntoAudioTrackAndItsTitleBroadcast() throws Exception {
		AtomicInteger pcmBytes = new AtomicInteger();
		AtomicInteger sampleRate = new AtomicInteger();
		// Each write to an AudioTrack adds its PCM byte count and records the sample rate of its
		// format.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			pcmBytes.addAndGet(data.length);
			sampleRate.set(format.getSampleRate());
		});
		startController("/live");

		controller.playRadio();
		// Waits until more than 20000 PCM bytes have been written, a title has been broadcast and
		// the UI has received (10, 10).
		waitFor(() -> pcmBytes.get() > 20000 && received(MediaPlayerService.METADATA_RECEIVED) != null && ui(10, 10));

		assertEquals(22050, sampleRate.get());
		assertEquals("Test Artist - Test Song",
				received(MediaPlayerService.METADATA_RECEIVED).getStringExtra(MediaPlayerService.METADATA));
		assertTrue(controller.isRadioPlaying());

		// Cleared first so that the next wait only matches broadcasts sent after the pause.
		broadcasts.clear();
		controller.pauseRadio();
		waitFor(() -> ui(10, 30));
		assertTrue(controller.isRadioStopped());
	}

	@Test
	public void failingStreamMovesToNextUrlThenReportsTheError() throws Exception {
		startController("/first", "/second");

		controller.playRadio();
		// Both paths get 404 from the server. The expected request list shows each URL tried once,
		// in order, before the error reaches the UI.
		waitFor(() -> ui(10, 100));

		assertArrayEquals(new String[]{"/first", "/second"}, requests.toArray());
		assertTrue(controller.isRadioStopped());
	}

	@Test
	public void episodePlaysPausesSeeksAndStops() throws Exception {
		String episodeUrl = url("/episode.mp3");
		// ShadowMediaPlayer needs media info registered for a data source; this one is 600000 ms
		// long and has no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episodeUrl), new ShadowMediaPlayer.MediaInfo(600000, 0));
		startController("/live");

		controller.changeEpisodeUrl("episode-1", episodeUrl, null, 1);
		controller.playEpisode();
		waitFor(() -> ui(20, 10));
		// Moves the main looper clock on 5 seconds, which pausing then saves as position 5000 in
		// the episode history.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		broadcasts.clear();
		controller.pauseEpisode();
		waitFor(() -> ui(20, 20));
		EpisodeHistoryController history = RoboGuice.getInjector(app).getInstance(EpisodeHistoryController.class);
		assertEquals(5000, history.getEpsiodePosition("episode-1"));

		broadcasts.clear();
		controller.playEpisode();
		waitFor(() -> ui(20, 25));
		// The idle below lets the main looper finish the seek before the position is read back.
		controller.seekPlayingPosition(300000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(300000, controller.getEpisodePosition());
		assertEquals(600000, controller.getEpisodeDuration());

		broadcasts.clear();
		controller.stopEpisode();
		waitFor(() -> ui(20, 30));
		assertTrue(controller.isStopped());
	}

	@Test
	public void podcastAppWithoutAudioCellsStartsNothing() throws Exception {
		// The profile has station type 3, and its only page is a web cell, so there is no audio
		// cell to play.
		SliderMasterItem page = new SliderMasterItem();
		page.setCellAtnType("web");
		SliderMaster slider = new SliderMaster();
		slider.getSliderMasterItems().add(page);
		StationProfile profile = new StationProfile();
		profile.setStationType(3);
		ObjectManagerHelper helper = RoboGuice.getInjector(app).getInstance(ObjectManagerHelper.class);
		helper.prepareAudioServiceController(app, 1, true, RoboGuice.getInjector(app).getInstance(StorageDAO.class), profile, slider);
		controller = helper.manager().get(0);
		shadowOf(Looper.getMainLooper()).idle();

		// With nothing to play, playRadio must leave no episode current, even after a second of
		// looper time.
		controller.playRadio();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(controller.isEpisodePlaying());
		assertEquals(null, controller.getCurrentEpisode());
	}

	@Test
	public void tapOnThePlayingNotificationBringsTheAppForward() throws Exception {
		// The notification is the one the service passed to startForeground while being created in
		// setUp; its channel must exist.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));

		// Sending the content intent starts an activity, which the shadow application records.
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getLocalPort() + path;
	}

	private Intent received(String action) {
		synchronized (broadcasts) {
			for (Intent intent : broadcasts) {
				if (action.equals(intent.getAction())) {
					return intent;
				}
			}
		}
		return null;
	}

	/**
	 * Whether the player UI got (category, action).
	 */
	private boolean ui(int category, int action) {
		synchronized (broadcasts) {
			for (Intent intent : broadcasts) {
				if (intent.getIntExtra(AudioServiceController.EXTRA_CATEGORY, -1) == category
						&& intent.getIntExtra(AudioServiceController.EXTRA_ACTION, -1) == action) {
					return true;
				}
			}
		}
		return false;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls for up to 20 seconds, idling the main looper between checks so that queued
		// callbacks and broadcasts are delivered.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private void serve() {
		try {
			byte[] mp3 = readAll(getClass().getResourceAsStream("tone.mp3"));
			// The title is padded with zeros to 48 bytes, which is three 16-byte units, so the
			// length byte written before it is 3.
			byte[] title = Arrays.copyOf("StreamTitle='Test Artist - Test Song';".getBytes("UTF-8"), 48);
			while (true) {
				try (Socket socket = server.accept()) {
					// Only the request line is read; its second word is the path.
					String path = new Scanner(socket.getInputStream()).nextLine().split(" ")[1];
					requests.add(path);
					OutputStream out = new BufferedOutputStream(socket.getOutputStream());
					if (!path.equals("/live")) {
						// Leaving the try block through continue closes the socket after the 404.
						out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes("UTF-8"));
						out.flush();
						continue;
					}
					// icy-metaint 2048 tells the client that a metadata block follows every 2048
					// audio bytes.
					out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-metaint: 2048\r\n\r\n".getBytes("UTF-8"));
					// Loops the MP3 forever. After each 2048th audio byte (sent % 2048 == 2047)
					// come the length byte and the title. The loop ends only when a write throws
					// after the client goes away.
					for (long sent = 0; ; sent++) {
						out.write(mp3[(int) (sent % mp3.length)]);
						if (sent % 2048 == 2047) {
							out.write(title.length / 16);
							out.write(title);
						}
					}
				} catch (Exception closedByClient) {
					// A dropped client just waits for the next connection; a closed server socket
					// ends the thread.
					if (server.isClosed()) {
						return;
					}
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the resource, which ends the loop.
		for (int count; (count = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}
}
