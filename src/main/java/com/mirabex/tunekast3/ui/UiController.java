/*
 * Defines the base for screen controllers that receive UI messages identified by an integer
 * category and action, along with the code tables and their readable names. A controller keeps a
 * list of UiControl listeners for each action. onMessage looks up the list for the incoming action
 * and posts one runnable to the controller's HandlerWrapper, which calls those listeners in
 * registration order. Subclasses supply getCategory and may override the view, lifecycle and
 * back-press hooks, whose defaults do nothing, return null or report not handled. finalize empties
 * the listener lists and finalizes and drops every control.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class UiController {

	public static final class Category {
		public static final int INVALID_CATEGOTY = -1;
		public static final int SYSTEM_CATEGOTY = 0;
		public static final int RADIO_PLAYER = 10;
		public static final int PODCAST_PLAYER = 20;
        public static final int PODCAST_APP_PLAYER = 25;
        public static final int ALARM_INTRO = 40;
		public static final int TRAFFIC = 50;
		public static final int WEATHER = 60;
		public static final int MAIN_MENU = 70;
		public static final int SHARE = 80;
		public static final int VERTICAL_UI_SHARE = 90;
		public static final int ANDROID_AUTO = 100;
		
		/**
		 * Codes with no case in the switch, for example PODCAST_APP_PLAYER and ALARM_INTRO, come
		 * back as Unknown.
		 */
		public static String asString(int category) {			
			String res = "Unknown";
			switch (category) {
				case INVALID_CATEGOTY:
					res = "Invalid";
					break;
				case SYSTEM_CATEGOTY:
					res = "System";
					break;
				case VERTICAL_UI_SHARE:
					res = "Vertical Ui Share";
					break;
				case RADIO_PLAYER:
					res = "Radio Player";
					break;
				case PODCAST_PLAYER:
					res = "Podcast Player";
					break;
				case TRAFFIC:
					res = "Traffic";
					break;
				case WEATHER:
					res = "Weather";
					break;
				case MAIN_MENU:
					res = "Main Menu";
					break;
				case SHARE:
					res = "Share";
					break;
				case ANDROID_AUTO:
					res = "Android Auto";
					break;
			}
			return res;
		}
		
		/**
		 * Reads the UiCategoryExtra int extra; an Intent without it yields INVALID_CATEGOTY (-1).
		 */
		public static int fromIntent(Intent intent) {
			return intent.getIntExtra("UiCategoryExtra", Category.INVALID_CATEGOTY);
		}
	}
	
	public static final class Action {
		public static final int INVALID_ACTION = -1;
		// System actions
		public static final int ERROR = 100;
        public static final int AUDIO_METADATA = 200;

		public static final int ACTIVITY_PAUSE = 300;
		public static final int ACTIVITY_RESUME = 301;
		
		// Radio Player
		public static final int START_PLAY = 10;
		public static final int PAUSE = 20;
		public static final int RESUME = 25;
		public static final int STOP = 30;
		public static final int PROGRESS_CHANGED = 40;
		public static final int START_BUFFERING = 50;		
		public static final int RECONNECTED = 60;
		
		// Download
		public static final int DOWNLOAD_PROGRESS = 500;
		public static final int DOWNLOAD_STARTED = 501;
		public static final int DOWNLOAD_COMPLETE = 502;
		
		public static final int OPEN_MENU = 700;
		public static final int CLOSE_MENU = 701;
		public static final int MENU_CHANGE_STATE = 702;

		public static final int LOCK_PLAYER = 800;
		public static final int UNLOCK_PLAYER = 801;
		public static final int LOCK_FOR_AD = 802;
		public static final int UNLOCK_FOR_AD = 803;

		public static final int ANDROID_AUTO_ACTION_NEXT = 900;
		public static final int ANDROID_AUTO_ACTION_PREVIOUS = 901;

		public static final int SLIDER_CHANGED = 1000;
		
		/**
		 * As with categories, any action code not named in the switch, such as RESUME or
		 * DOWNLOAD_PROGRESS, returns Unknown.
		 */
		public static String asString(int action) {
			String res = "Unknown";
			switch (action) {
				case INVALID_ACTION:
					res = "Invalid";
					break;
				case PAUSE:
					res = "Pause";
					break;
				case STOP:
					res = "Stop";
					break;
				case PROGRESS_CHANGED:
					res = "Progress";
					break;
				case START_PLAY:
					res = "Play";
					break;
				case START_BUFFERING:
					res = "Buffering";
					break;
				case AUDIO_METADATA:
					res = "Metadata";
					break;
				case ACTIVITY_PAUSE:
					res = "Pause activity";
					break;
				case ACTIVITY_RESUME:
					res = "Resume activity";
					break;
				case OPEN_MENU:
					res = "Open menu";
					break;
				case CLOSE_MENU:
					res = "Close menu";
					break;
				case LOCK_PLAYER:
					res = "Lock player";
					break;
				case UNLOCK_PLAYER:
					res = "Unlock player";
					break;
			}
			return res;
		}
		
		/**
		 * Reads the UiActionExtra int extra, defaulting to INVALID_ACTION (-1) when it is absent.
		 */
		public static int fromIntent(Intent intent) {
			return intent.getIntExtra("UiActionExtra", Action.INVALID_ACTION);
		}
	}
    
    /**
     * Packs two yes/no answers into one int: whether the back press was consumed, and whether the
     * controller should be popped from UiManager's back-pressed stack. For example, HANDLED_REMOVE
     * (2) gives true for both handled and needRemove, while NOT_HANDLED_NOT_REMOVE (1) gives false
     * for both.
     */
    public static class BackPressedResult {
        public static final int NOT_HANDLED_REMOVE = 0;
        public static final int NOT_HANDLED_NOT_REMOVE = 1;
        public static final int HANDLED_REMOVE = 2;
        public static final int HANDLED_NOT_REMOVE = 3;
        
        public static boolean handled(int result) {
            return (result == HANDLED_REMOVE || result == HANDLED_NOT_REMOVE);
        }
        
        public static boolean needRemove(int result) {
            return (result == HANDLED_REMOVE || result == NOT_HANDLED_REMOVE);
        }
    }
	
	@Inject
	protected AudioServiceController audioController;
	@Inject
	protected UiManager uiManager;
    @Inject
    protected UiCalculations uiCalculations;

	/**
	 * Must be set through setHandler before onMessage receives an action that has listeners,
	 * because the dispatch is posted to it.
	 */
	protected HandlerWrapper handler;
	/**
	 * Controls by integer id; getControl and getControlAs read from it, and finalize finalizes
	 * every control and then empties it.
	 */
	protected HashMap<Integer, UiControl> controls = new HashMap<Integer, UiControl>();
	/**
	 * Maps an action code to the controls to notify, in registration order; a list emptied by
	 * unregistering stays in the map.
	 */
	protected HashMap<Integer, ArrayList<UiControl>> listenersByAction = new HashMap<Integer, ArrayList<UiControl>>();
	
	/**
	 * Joins both readable names; for example, category 10 with action 20 gives "Radio Player -
	 * Pause".
	 */
	public static String asString(int category, int action) {
		return Category.asString(category) + " - " + Action.asString(action);
	}

	public abstract int getCategory();

	public void initialize() {}
	
	public void setupView() {}
	
	public void setHandler(HandlerWrapper handler) {
		this.handler = handler;
	}
	
	public HandlerWrapper getHandler() {
		return this.handler;
	}
	
	/**
	 * Registers the same control for each listed action; a null or empty vararg does nothing.
	 * Registering a control twice for one action adds it twice, so it is called twice for each
	 * message.
	 */
	public void registerListener(UiControl control, int ... actions) {
		if (actions == null || actions.length <= 0) { return; }
		
		for (int action : actions) {
			registerListener(action, control);
		}		
	}
	
	public void registerListener(int action, UiControl control) {
		ArrayList<UiControl> list = listenersByAction.get(action);
		if (list == null) {
			list = new ArrayList<UiControl>();
			list.add(control);
			listenersByAction.put(action, list);
		} else {
			list.add(control);
		}
	}
	
	/**
	 * ArrayList.remove drops only the first matching entry, so a control added twice needs two
	 * calls to be fully removed.
	 */
	public void unregisterListener(int action, UiControl control) {
		ArrayList<UiControl> list = listenersByAction.get(action);
		if (list != null) { list.remove(control); }
	}
	
	/**
	 * Returns at once when nothing listens for the action, so no runnable is posted. The runnable
	 * captures the list itself rather than a copy, and iterates it only when the handler runs it.
	 */
	public void onMessage(int category, int action, Bundle bundle) {
		final ArrayList<UiControl> listeners = listenersByAction.get(action);
		if (listeners == null || listeners.size() <= 0) { return; }
		
		handler.post(new UiManager.MessageRunnable(category, action, bundle) {			
			@Override
			public void run() {
				for (UiControl control : listeners) {
					control.onMessage(this.category, this.action, this.bundle);
				}
			}
		});		
	}
	
	public boolean isMyContext(int context) {
		return false;
	}
	
	/**
	 * The listener lists are cleared before the map, so a runnable already posted that holds one
	 * of these lists finds it empty when it runs.
	 */
	@Override
	public void finalize() {
		for (ArrayList<UiControl> list : listenersByAction.values()) {
			list.clear();
		}
		listenersByAction.clear();
		
		for (UiControl control : controls.values()) {
			control.finalize();
		}
		controls.clear();
	}
	
	// Getters and Setters
	public AudioServiceController getAudioController() {
		return audioController;
	}

	public UiManager getUiManager() {
		return uiManager;
	}

    public UiCalculations getUiCalculations() {
        return uiCalculations;
    }
	
	// View related Methods.
	public View createView(View parent) { return null; }
	
	public void setView(View view) {}
	
	public View getView() { return null; }
	
	public UiControl getControl(int id) {
		return controls.get(id);
	}
	
	/**
	 * The cast is unchecked: a wrong T fails with ClassCastException at the caller's assignment
	 * rather than here, and an unknown id returns null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends UiControl> T getControlAs(int id) {
		return (T) controls.get(id);
	}	
	
	public HashMap<Integer, UiControl> getControls() {
		return controls;			
	}

    /**
     * The default is NOT_HANDLED_REMOVE. A controller that does not override this is therefore
     * popped from the back-pressed stack, and the press passes to the entry below it.
     */
    public int handleBackPressed(Activity activity) {
        return BackPressedResult.NOT_HANDLED_REMOVE;
    }
}
