/*
 * Drives PollingController and MetaDataDrivenPollingController with a test adapter that records
 * every call in steps. The adapter also parks each load callback in pending, so the test answers
 * loads by hand and in the order it chooses. isUpdated compares strings, and loadAdditionalContent
 * and the UI adapter call their callbacks at once. The recorded sequence therefore shows how far
 * each answer travelled. The metadata test sends the media service's metadata broadcast and runs
 * the main looper to deliver it.
 */
package com.mirabex.tunekast3.polling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.utils.DataCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.RoboGuice;

/**
 * A load hands an updated model to loadAdditionalContent and then to the UI; an unchanged one
 * stops there. The metadata-driven controller loads again when the song title changes.
 */
@RunWith(RobolectricTestRunner.class)
public class PollingControllerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new test instance for each test, so steps and pending start empty every time.
	 */
	private final List<String> steps = new ArrayList<String>();
	/**
	 * Load callbacks are kept and not invoked; each test answers a load with
	 * pending.remove(0).onReady at the moment it wants.
	 */
	private final List<DataCallback<String>> pending = new ArrayList<DataCallback<String>>();

	private class Adapter implements MetadataDrivenModelAdapter<String> {
		String metadata;
		boolean hasMetadata;

		public int getPollingTime(String data) {
			return 0;
		}

		public String getPollingUrl(String data) {
			return "http://localhost/poll";
		}

		public void load(String url, int caseOfLoading, DataCallback<String> callback) {
			// The expected lists show case 0 for a start with the third argument true and case 2
			// for the load the metadata triggers.
			steps.add("load " + caseOfLoading);
			pending.add(callback);
		}

		public boolean isUpdated(String oldModel, String newModel) {
			// A string that differs from the old model counts as updated; a first answer also
			// does, because equals(null) is false.
			return !newModel.equals(oldModel);
		}

		public void loadAdditionalContent(String model, int caseOfLoading, Runnable callback) {
			steps.add("more " + model);
			// The callback runs synchronously, so the flow moves on to the UI adapter within the
			// same call.
			callback.run();
		}

		public void setMetadata(String value) {
			metadata = value;
		}

		public boolean hasMetadata() {
			return hasMetadata;
		}

		public void setHasMetadata(boolean value) {
			hasMetadata = value;
		}

		public String getMetadata() {
			return metadata;
		}
	}

	private final UIAdapter<String> ui = new UIAdapter<String>() {
		public void updateUI(String data, Runnable callback) {
			steps.add("ui " + data);
			// Calling back at once lets the whole load finish inside the onReady call the test
			// makes.
			callback.run();
		}
	};

	/**
	 * Only a group name is supplied; the same group is passed to every start.
	 */
	private final BroadcastManager.BroadcastGroupAdapter group = new BroadcastManager.BroadcastGroupAdapter() {
		public String getName() {
			return "test";
		}
	};

	@Test
	public void updatedModelGoesToTheUiOnce() {
		PollingController<String> controller = new PollingController<String>();
		// A start with true issues one load straight away.
		controller.start(new Adapter(), ui, true, group);
		pending.remove(0).onReady("A");
		// After the answer "A" the controller keeps it as its model.
		assertEquals("A", controller.getModel());

		// Restarting the same controller with a new adapter keeps the model "A". The second "A"
		// therefore fails isUpdated, and neither "more" nor "ui" is recorded for it.
		controller.start(new Adapter(), ui, true, group);
		pending.remove(0).onReady("A");
		controller.finish();
		// Trace: load 0, the updated "A" through "more" and "ui", then the second load 0, whose
		// equal answer stops there.
		assertEquals(Arrays.asList("load 0", "more A", "ui A", "load 0"), steps);
	}

	@Test
	public void answerAfterFinishIsDropped() {
		PollingController<String> controller = new PollingController<String>();
		controller.start(new Adapter(), ui, true, group);
		// Finishing before the answer arrives must make the pending callback harmless.
		controller.finish();
		pending.remove(0).onReady("late");
		// The late answer neither becomes the model nor reaches loadAdditionalContent.
		assertNull(controller.getModel());
		assertEquals(Arrays.asList("load 0"), steps);
	}

	@Test
	public void newSongTitleLoadsAgain() {
		// The shared BroadcastManager is initialized first, before the controller injected next is
		// started.
		RoboGuice.getInjector(app).getInstance(BroadcastManager.class).initialize(app, 3);
		MetaDataDrivenPollingController<String> controller = new MetaDataDrivenPollingController<String>();
		// The controller was created with new, so injectMembers fills its injected fields.
		RoboGuice.injectMembers(app, controller);
		Adapter adapter = new Adapter();
		// With false no load is issued at start; the first recorded step comes only after the
		// broadcast.
		controller.start(adapter, ui, false, group);

		Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
		intent.putExtra(MediaPlayerService.METADATA, "Artist - Song");
		LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
		// LocalBroadcastManager delivers on the main looper, so idling it runs the receiver, which
		// stores the title and starts load case 2.
		shadowOf(Looper.getMainLooper()).idle();
		pending.remove(0).onReady("B");
		// The same title sent again triggers no further load, so only one load appears in the
		// steps.
		LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		controller.finish();

		// The adapter holds the title from the broadcast extra.
		assertEquals("Artist - Song", adapter.getMetadata());
		assertEquals(Arrays.asList("load 2", "more B", "ui B"), steps);
	}
}
