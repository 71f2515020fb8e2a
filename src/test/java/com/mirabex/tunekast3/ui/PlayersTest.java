/*
 * Builds each player (radio, podcast app, episode and car mode) on a real screen through
 * UiTestHost and UiManager. The host's audio object has state, context, episodeUrl and volume that
 * the tests set, and a calls list that records each command the player sends. Service messages are
 * fed through uiManager.receiveMessage as a category, an action and an optional Bundle, and the
 * main looper is idled after each. Category 10 reaches the radio player and the car mode of
 * station type 0. Category 20 reaches the episode player, and 25 the podcast app player and the
 * type-3 car mode.
 */
package com.mirabex.tunekast3.ui;

import static com.mirabex.tunekast3.ui.UiTestHost.idle;
import static com.mirabex.tunekast3.ui.UiTestHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.controls.MainPlayerAudioRecorder;
import com.mirabex.tunekast3.ui.controls.PodcastAppPlayerPlaylistControl;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerTextControl;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each player built from its screen's layout through UiManager: its buttons send their commands to
 * the audio controller, and the audio service's messages change what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

	private UiTestHost host;
	private UiManager uiManager;
	private StationProfile profile;

	@Before
	public void setUp() {
		// A new host per test, so audio state and recorded calls never carry over between tests.
		host = new UiTestHost();
		uiManager = host.uiManager();
		// Tests change this profile's fields after setUp and before building their screen.
		profile = new StationProfile();
		profile.setDisplayStationName("KZEN");
		host.injector.getInstance(DataManager.class).setStationProfile(profile);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Idling after the click lets work the click posted run before the assertions.
	 */
	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * Feeds a message as the audio service would send it, then idles so the player's update is
	 * visible.
	 */
	private void message(int category, int action, Bundle bundle) {
		uiManager.receiveMessage(category, action, bundle);
		idle();
	}

	@Test
	public void radioPlayerShowsNowPlayingAndTogglesTheStream() throws Exception {
		// With a weather audio URL set the weather button is shown; no traffic URL is set, so the
		// traffic layout stays hidden.
		profile.setWeatherAudioUrl("http://127.0.0.1/weather.mp3");
		MainActivity activity = host.screen(MainActivity.class, R.layout.main_screen);
		CurrentMasterItem song = new CurrentMasterItem();
		song.setLine2("Morning Light");
		song.setLine3("The Harbor Lines");
		final CurrentMaster nowPlaying = new CurrentMaster();
		nowPlaying.getItems().add(song);
		// Overriding the start CurrentMaster makes the player's first display come from the song
		// built here.
		CurrentPlayingManager manager = new CurrentPlayingManager(new CurrentPlayingManager.MainActivityAdapter(activity) {
			@Override
			public CurrentMaster getStartCurrentMaster() {
				return nowPlaying;
			}
		});
		// State 1 is shown as playing, state 0 as stopped, as the stop and play checks below
		// confirm.
		host.audio.state = 1;

		uiManager.createRadioPlayer(activity, activity.getHandlerWrapper(), manager);
		idle();

		// line2 becomes the player's title and line3 its subtitle.
		assertEquals("Morning Light", text(activity, R.id.player_title_text_view));
		assertEquals("The Harbor Lines", text(activity, R.id.player_subtitle_text_view));
		assertTrue(shown(activity, R.id.player_weather_layout));
		assertFalse(shown(activity, R.id.player_traffic_layout));
		// The stream plays, so the button offers to stop it.
		assertTrue(shown(activity, R.id.player_stop_image_view));
		assertFalse(shown(activity, R.id.player_play_image_view));

		click(activity, R.id.player_stop_image_view);
		// The player does not switch its button on the click alone; it follows the service's
		// action 30 with state 0.
		host.audio.state = 0;
		message(10, 30, null);
		assertTrue(shown(activity, R.id.player_play_image_view));
		click(activity, R.id.player_play_image_view);
		assertEquals(Arrays.asList("pauseRadio", "playRadio"), host.audio.calls);

		// Action 50 shows the loading image, and action 40 with BUFFER_PERCENT 45 writes "45%" in
		// the title line.
		message(10, 50, null);
		assertTrue(shown(activity, R.id.player_load_image_view));
		Bundle progress = new Bundle();
		progress.putInt(MediaPlayerService.BUFFER_PERCENT, 45);
		message(10, 40, progress);
		assertEquals("45%", text(activity, R.id.player_title_text_view));

		// The first click mutes to 0 and the second restores the earlier volume of 5.
		click(activity, R.id.player_mute_image_view);
		assertEquals(0, host.audio.volume);
		click(activity, R.id.player_mute_image_view);
		assertEquals(5, host.audio.volume);
	}

	@Test
	public void podcastAppPlayerPlaysEpisodesAndShowsTheirPosition() throws Exception {
		profile.setAudioMessageUrl("http://127.0.0.1/message");
		profile.setAudioMessageDuration(30000);
		MainActivity activity = host.screen(MainActivity.class, R.layout.main_screen);
		host.audio.context = 9;

		uiManager.createPodcastAppPlayer(activity, activity.getHandlerWrapper(), new SliderMaster());
		idle();
		// The player is fetched by category 25, the category its messages use.
		UiController player = uiManager.getPlayer(25);
		// The recorder and the playlist control are both kept, each under its own id.
		assertTrue(player.getControl(PodcastAppPlayer.Controls.PLAYLIST_CONTROL) instanceof PodcastAppPlayerPlaylistControl);
		assertTrue(player.getControl(PodcastAppPlayer.Controls.RECORD_AUDIO) instanceof MainPlayerAudioRecorder);
		assertTrue(shown(activity, R.id.player_next_button_layout));

		assertTrue(shown(activity, R.id.player_play_image_view));
		// From this player a play click is recorded as "callNextPlay", and the later stop click as
		// "pauseEpisode".
		click(activity, R.id.player_play_image_view);
		host.audio.state = 1;
		// The state is set before action 10 so that the player reads playing when it handles the
		// message.
		message(25, 10, null);
		assertTrue(shown(activity, R.id.player_stop_image_view));
		assertEquals("0:30", text(activity, R.id.player_left_timer_text_view));
		// Left shows 30000 ms elapsed; with the bar's maximum of 90000 the right timer's "1:00"
		// equals the 60000 ms that remain.
		assertEquals("1:00", text(activity, R.id.player_right_timer_text_view));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.player_podcast_app_progress_bar);
		assertTrue(seekBar.isEnabled());
		assertEquals(90000, seekBar.getMax());
		click(activity, R.id.player_stop_image_view);
		assertEquals(Arrays.asList("callNextPlay", "pauseEpisode"), host.audio.calls);
	}

	@Test
	public void episodePlayerPlaysShowsDownloadAndOpensShare() throws Exception {
		EpisodeActivity activity = host.screen(EpisodeActivity.class, R.layout.episode_activity);
		Episode episode = new Episode();
		episode.setId("m1");
		episode.setEpisodeTitle("Monday");
		episode.setEpisodeDescription("The harbor festival");
		episode.setAudioUrl("http://127.0.0.1/m1.mp3");
		DownloadItem item = new DownloadItem();
		item.setEpisode(episode);
		host.audio.context = 1;
		// The audio object's episode URL is set to "m1", the same as the episode's id.
		host.audio.episodeUrl = "m1";

		PodcastPlayer player = uiManager.createPodcastPlayer(activity, item, false);
		idle();
		assertTrue(player.getControl(PodcastPlayer.Controls.TEXT_CONTROL) instanceof PodcastPlayerTextControl);
		assertEquals("Monday", text(activity, R.id.player_title_text_view));
		assertEquals("The harbor festival", text(activity, R.id.player_subtitle_text_view));

		click(activity, R.id.player_play_image_view);
		assertEquals(Arrays.asList("playEpisode"), host.audio.calls);
		host.audio.state = 1;
		message(20, 10, null);
		assertTrue(shown(activity, R.id.player_stop_image_view));
		assertEquals("0:30", text(activity, R.id.player_left_timer_text_view));

		// With a download at 40 the progress view replaces the download button.
		player.displayPodcastInLoad(40);
		assertTrue(shown(activity, R.id.player_downloads_progress_view));
		assertFalse(shown(activity, R.id.player_download_image_view));
		player.displayPodcastDownloaded();
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.player_progress_bar);
		// Once downloaded, the secondary progress fills the bar to its maximum.
		assertEquals(seekBar.getMax(), seekBar.getSecondaryProgress());

		// The episode screen keeps the player it created, as its onCreate does.
		episodeScreenField("podcastPlayer").set(activity, player);
		click(activity, R.id.player_share_image_view);
		ViewGroup share = (ViewGroup) activity.findViewById(R.id.episode_share_layout);
		// The share overlay becomes visible as the layout's single child.
		assertTrue(share.getVisibility() == View.VISIBLE && share.getChildCount() == 1);
	}

	/** A stop and a pause show the episode's position; a pre-roll ad locks the bar until it ends. */
	private void assertSeekBarFollowsPauseAndAd(Activity activity, int category, int seekBarId) {
		SeekBar seekBar = (SeekBar) activity.findViewById(seekBarId);
		// Action 30 then 20 put the player in its stopped and then paused display.
		message(category, 30, null);
		message(category, 20, null);
		assertTrue(seekBar.isEnabled());
		// The bar shows 30000 ms, the same position the timers display as "0:30".
		assertEquals(30000, seekBar.getProgress());
		// Action 802 disables the bar and 803 enables it again.
		message(category, 802, null);
		assertFalse(seekBar.isEnabled());
		message(category, 803, null);
		assertTrue(seekBar.isEnabled());
	}

	/**
	 * The episode has only an id and a title; no audio URL is set.
	 */
	private static DownloadItem mondayEpisode() {
		Episode episode = new Episode();
		episode.setId("m1");
		episode.setEpisodeTitle("Monday");
		DownloadItem item = new DownloadItem();
		item.setEpisode(episode);
		return item;
	}

	@Test
	public void podcastSeekBarsShowThePausedPositionAndLockForAnAd() throws Exception {
		EpisodeActivity episodeScreen = host.screen(EpisodeActivity.class, R.layout.episode_activity);
		DownloadItem item = mondayEpisode();
		host.audio.context = 1;
		host.audio.episodeUrl = "m1";
		// State 1 before the player is built, so it starts in its playing display.
		host.audio.state = 1;
		uiManager.createPodcastPlayer(episodeScreen, item, false);
		idle();
		assertSeekBarFollowsPauseAndAd(episodeScreen, 20, R.id.player_progress_bar);

		MainActivity appScreen = host.screen(MainActivity.class, R.layout.main_screen);
		// The same checks run on a second screen for the podcast app player, with category 25 and
		// its own bar id.
		host.audio.context = 9;
		uiManager.createPodcastAppPlayer(appScreen, appScreen.getHandlerWrapper(), new SliderMaster());
		idle();
		assertSeekBarFollowsPauseAndAd(appScreen, 25, R.id.player_podcast_app_progress_bar);
	}

	/**
	 * Reads EpisodeActivity's own declared fields, private ones included; the name must match the
	 * field exactly.
	 */
	private static Field episodeScreenField(String name) throws Exception {
		Field field = EpisodeActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Test
	public void episodeScreenShowsAFailedDownloadAsNotDownloaded() throws Exception {
		EpisodeActivity activity = host.screen(EpisodeActivity.class, R.layout.episode_activity);
		DownloadItem item = mondayEpisode();
		PodcastPlayer player = uiManager.createPodcastPlayer(activity, item, false);
		idle();
		// The episode screen keeps the player and the item, as its onCreate does.
		episodeScreenField("podcastPlayer").set(activity, player);
		episodeScreenField("downloadItem").set(activity, item);
		PodcastDownloader.StatusListener listener =
				(PodcastDownloader.StatusListener) episodeScreenField("statusListener").get(activity);
		View downloadButton = activity.findViewById(R.id.player_download_image_view);

		// The downloader reports that the episode's download failed.
		item.setDownloadErrors(true);
		listener.onItemError(item, new IOException("HTTP 404"));
		idle();
		// After the failure the download button stays enabled.
		assertTrue(downloadButton.isEnabled());

		// Reopened, the player starts as downloaded and the stored download is the failed one.
		player.displayPodcastDownloaded();
		DownloadMaster downloads = new DownloadMaster();
		downloads.getItems().add(item);
		host.injector.getInstance(StorageDAO.class).backupData(DownloadMaster.class, downloads);
		host.injector.getInstance(PodcastDownloader.class).initialize(activity, 0);
		activity.updateAudio();
		assertTrue(downloadButton.isEnabled());
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point make one tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// A single tap is confirmed once no second tap followed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void carModeTogglesPlaybackWithATapAndLeavesWithExit() throws Exception {
		MainActivity activity = host.screen(MainActivity.class, R.layout.main_screen);
		ViewGroup carModeLayout = (ViewGroup) activity.findViewById(R.id.main_car_mode_layout);
		final List<String> closed = new ArrayList<String>();
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				closed.add(intent.getStringExtra(MainActivity.EXTRA_CAR_MODE_TYPE));
			}
		}, new IntentFilter(MainActivity.ACTION_CAR_MODE_CLOSED));
		host.audio.state = 1;

		// Station type 0 with state 1 starts the status label at "Playing".
		uiManager.createCarModePlayer(carModeLayout, activity, 0);
		assertEquals("Playing", text(activity, R.id.car_mode_status_label));
		assertTrue(activity.isCarModeShown());
		// A tap while playing sends pauseRadio.
		tap(activity.findViewById(R.id.car_mode_background));
		assertEquals(Arrays.asList("pauseRadio"), host.audio.calls);
		// The label changes only when the service's stop action 30 arrives.
		message(10, 30, null);
		assertEquals("Stopped", text(activity, R.id.car_mode_status_label));

		// Exit hides the layout and removes the car mode player from category 10. It also
		// broadcasts ACTION_CAR_MODE_CLOSED with TYPE_CAR_MODE as the type.
		click(activity, R.id.car_mode_exit);
		assertEquals(View.GONE, carModeLayout.getVisibility());
		assertNull(uiManager.playerOfClass(10, CarModePlayer.class));
		assertEquals(Arrays.asList(MainActivity.TYPE_CAR_MODE), closed);

		// A podcast station's car mode follows the podcast player's messages.
		host.audio.state = 0;
		// For type 3 the car mode follows category 25, where action 50 shows the connecting text.
		uiManager.createCarModePlayer(carModeLayout, activity, 3);
		message(25, 50, null);
		assertEquals(activity.getString(R.string.car_mode_status_connecting), text(activity, R.id.car_mode_status_label));
		tap(activity.findViewById(R.id.car_mode_background));
		// A tap while stopped on this type sends runNextPlay.
		assertEquals("runNextPlay", host.audio.calls.get(host.audio.calls.size() - 1));
	}

	@Test
	public void carModeRaisesTheVolumeWithASlowDragToTheRight() throws Exception {
		MainActivity activity = host.screen(MainActivity.class, R.layout.main_screen);
		uiManager.createCarModePlayer((ViewGroup) activity.findViewById(R.id.main_car_mode_layout), activity, 0);
		View background = activity.findViewById(R.id.car_mode_background);
		long now = SystemClock.uptimeMillis();
		// The drag starts with a down at x 10.
		background.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Each small step alone is less than one volume step.
		for (int x = 13; x <= 160; x += 3) {
			// 50 moves from x 13 to 160 in 3-pixel steps, with the event time in ms equal to x.
			// The drag thus covers 150 pixels in about 0.2 s.
			background.dispatchTouchEvent(MotionEvent.obtain(now, now + x, MotionEvent.ACTION_MOVE, x, 10, 0));
		}
		background.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 160, 10, 0));
		idle();
		// A volume above 5 shows the small moves are added up into volume steps.
		assertTrue("volume " + host.audio.volume, host.audio.volume > 5);
	}
}
