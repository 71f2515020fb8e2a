/*
 * Builds the app's injector with the audio controller replaced by a scripted one, then opens
 * screens without running their lifecycle. The constructor drops any injector the application
 * already has, so each host starts from the app's own modules plus the override. screen() then
 * does by hand the setup that RoboActivity and BaseActivity need before a screen is used. Tests
 * set Audio's fields to stage playback, read its calls list to see which commands a screen sent,
 * and run idle() so work posted to the main looper happens before they check views with shown().
 */
package com.mirabex.tunekast3.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.util.Modules;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;
import roboguice.activity.RoboActivity;
import roboguice.event.EventManager;

/**
 * The app's injector with an audio controller whose state the test sets and whose commands it
 * records, and screens whose members are injected and whose layout is set as their onCreate does.
 */
class UiTestHost {

	/** Playback state and context as the audio service reports them; commands are recorded. */
	static class Audio extends AudioServiceController {
		/**
		 * Raw state code: in the checks below 0 reads as stopped, 1 as playing and 2 as buffering,
		 * and any other value is none of the three.
		 */
		int state = 0;
		/**
		 * 0 counts as radio, and 1 or 9 count as episode, for the playing checks; any other value
		 * makes both of them false.
		 */
		int context = 0;
		int volume = 5;
		int position = 30000;
		int duration = 90000;
		String episodeUrl;
		/**
		 * Names of the command methods in the order they were called; nothing here clears the
		 * list.
		 */
		final List<String> calls = new ArrayList<String>();

		@Override public int getRawAudioServiceState() { return state; }
		@Override public int getRawAudioServiceContext() { return context; }
		@Override public boolean isPlaying() { return state == 1; }
		@Override public boolean isBuffering() { return state == 2; }
		@Override public boolean isStopped() { return state == 0; }
		@Override public boolean isPlayingOrBuffering() { return state == 1 || state == 2; }
		@Override public boolean isRadioPlaying() { return context == 0 && isPlayingOrBuffering(); }
		@Override public boolean isEpisodePlaying() { return (context == 1 || context == 9) && isPlayingOrBuffering(); }
		@Override public boolean isPrerollAudio() { return false; }
		@Override public String getEpisodeAudioUrl() { return episodeUrl; }
		@Override public int getEpisodePosition() { return position; }
		@Override public int getEpisodeDuration() { return duration; }
		@Override public int getVolume() { return volume; }
		@Override public int getMaxVolume() { return 15; }
		/**
		 * Stored as given, so the next getVolume returns it.
		 */
		@Override public void setVolume(int volume) { this.volume = volume; }
		/**
		 * Commands only record their names and leave state as it is, so a test sets state itself
		 * to mimic the service's answer.
		 */
		@Override public void playRadio() { calls.add("playRadio"); }
		@Override public void pauseRadio() { calls.add("pauseRadio"); }
		@Override public void playEpisode() { calls.add("playEpisode"); }
		@Override public void pauseEpisode() { calls.add("pauseEpisode"); }
		@Override public void callNextPlay() { calls.add("callNextPlay"); }
		@Override public void runNextPlay() { calls.add("runNextPlay"); }
	}

	final Audio audio = new Audio();
	final Injector injector;

	UiTestHost() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Drops the application's current injector so that a cached one from an earlier host is
		// not reused in place of the override below.
		RoboGuice.destroyInjector(app);
		injector = RoboGuice.getOrCreateBaseApplicationInjector(app, RoboGuice.DEFAULT_STAGE,
				Modules.override(new ApplicationModuleFactory(app).createModules()).with(new AbstractModule() {
					@Override
					protected void configure() {
						bind(AudioServiceController.class).toInstance(audio);
					}
				}));
	}

	<T extends BaseActivity> T screen(Class<T> type, int layout) throws Exception {
		// get() returns the activity without calling onCreate, so nothing the screen does on
		// creation runs unless the test calls it.
		T activity = Robolectric.buildActivity(type).get();
		// What RoboActivity.onCreate does before the screen's own onCreate.
		Field events = RoboActivity.class.getDeclaredField("eventManager");
		events.setAccessible(true);
		events.set(activity, RoboGuice.getInjector(activity).getInstance(EventManager.class));
		// Injects only the members that don't need views; the layout is set on the next line.
		RoboGuice.getInjector(activity).injectMembersWithoutViews(activity);
		activity.setContentView(layout);
		Field field = BaseActivity.class.getDeclaredField("handlerWrapper");
		field.setAccessible(true);
		// The screen class must implement ClosableEntity or this cast throws. The wrapper posts to
		// the main looper, so its work runs at idle().
		field.set(activity, new HandlerWrapper(activity, new Handler(Looper.getMainLooper()), (ClosableEntity) activity));
		return activity;
	}

	UiManager uiManager() {
		// Resolved from the overridden injector, so any AudioServiceController it takes in is this
		// host's audio.
		return injector.getInstance(UiManager.class);
	}

	static void idle() {
		// Runs the tasks that are due now on the main looper; tasks posted with a delay stay
		// queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean shown(Activity activity, int id) {
		// Only VISIBLE counts, so INVISIBLE and GONE both read as hidden. The id must exist in the
		// layout, or findViewById returns null and this throws.
		return activity.findViewById(id).getVisibility() == android.view.View.VISIBLE;
	}
}
