/*
 * Connects a MetaDataDrivenPollingController to two adapters. modelAdapter gives it the polling
 * time, the URL from the station profile, and the way to load and compare a CurrentMaster.
 * uiAdapter takes each updated current master, stores it as lastLoaded, and posts it to each
 * listener on the owner's handler. start launches polling and listens for the service's
 * METADATA_RECEIVED broadcast; stop finishes polling and drops that receiver. The owner supplies
 * context, handler, broadcast group and data access through a CurrentPlayingUiAdapter.
 */
package com.mirabex.tunekast3.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.auto.AndroidAutoService;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.polling.MetaDataDrivenPollingController;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import roboguice.RoboGuice;

/**
 * Keeps the now-playing data (the current master) of a live station fresh: it is loaded from the
 * station profile's current URL every POLL_TIME, when the stream's song title changes and when
 * breaking news ends. The listeners get each new current master on the owner's handler.
 */
public class CurrentPlayingManager {

	/**
	 * Returned as the polling time for every model, whatever its content.
	 */
	public static final int POLL_TIME = 30000;

	/**
	 * What the manager needs from its owner, the main screen or the Android Auto service.
	 */
	public interface CurrentPlayingUiAdapter {
		Context getContext();

		HandlerWrapper getHandler();

		BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter();

		DataManager getDataManager();

		MirabexHttpUtils getMirabexHttpUtils();

		/**
		 * The current master the start sequence loaded.
		 */
		CurrentMaster getStartCurrentMaster();
	}

	/**
	 * Each getter asks the activity at call time, including the start current master.
	 */
	public static class MainActivityAdapter implements CurrentPlayingUiAdapter {
		private final MainActivity activity;

		public MainActivityAdapter(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public Context getContext() {
			return activity;
		}

		@Override
		public HandlerWrapper getHandler() {
			return activity.getHandlerWrapper();
		}

		@Override
		public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter() {
			return activity.getBroadcastGroupAdapter();
		}

		@Override
		public DataManager getDataManager() {
			return activity.getDataManager();
		}

		@Override
		public MirabexHttpUtils getMirabexHttpUtils() {
			return activity.getMirabexHttpUtils();
		}

		@Override
		public CurrentMaster getStartCurrentMaster() {
			return activity.getStartCurrentMaster();
		}
	}

	/**
	 * The start current master is the one passed in at construction, not read from the service.
	 */
	public static class AndroidAutoCurrentPlayingUiAdapter implements CurrentPlayingUiAdapter {
		private final AndroidAutoService service;
		private final CurrentMaster startCurrentMaster;

		public AndroidAutoCurrentPlayingUiAdapter(AndroidAutoService service, CurrentMaster startCurrentMaster) {
			this.service = service;
			this.startCurrentMaster = startCurrentMaster;
		}

		@Override
		public Context getContext() {
			return service;
		}

		@Override
		public HandlerWrapper getHandler() {
			return service.getHandler();
		}

		@Override
		public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter() {
			return service.getBroadcastGroupAdapter();
		}

		@Override
		public DataManager getDataManager() {
			return service.getDataManager();
		}

		@Override
		public MirabexHttpUtils getMirabexHttpUtils() {
			return service.getMirabexHttpUtils();
		}

		@Override
		public CurrentMaster getStartCurrentMaster() {
			return startCurrentMaster;
		}
	}

	private final CurrentPlayingUiAdapter adapter;
	private final MetaDataDrivenPollingController<CurrentMaster> pollingController = new MetaDataDrivenPollingController<CurrentMaster>();
	private final ArrayList<RunnableWithParams<CurrentMaster>> listeners = new ArrayList<RunnableWithParams<CurrentMaster>>();
	/**
	 * volatile because getLastLoaded reads it without taking the instance lock.
	 */
	private volatile CurrentMaster lastLoaded;
	private boolean started;
	/**
	 * metadata and hasMetadata are read and written only through modelAdapter, which gives the
	 * polling controller a place to keep its metadata value and flag between calls.
	 */
	private String metadata;
	private boolean hasMetadata;

	private final MetadataDrivenModelAdapter<CurrentMaster> modelAdapter = new MetadataDrivenModelAdapter<CurrentMaster>() {
		@Override
		public int getPollingTime(CurrentMaster data) {
			return POLL_TIME;
		}

		@Override
		public String getPollingUrl(CurrentMaster data) {
			// With no station profile the URL is null, and load then reports an error instead of
			// requesting.
			StationProfile profile = adapter.getDataManager().getStationProfile();
			return profile != null ? profile.getCurrentUrl() : null;
		}

		@Override
		public void load(String url, int caseOfLoading, final DataCallback<CurrentMaster> callback) {
			MirabexHttpUtils httpUtils = adapter.getMirabexHttpUtils();
			// A missing URL or missing http helper fails through onError, so the controller gets
			// an answer either way.
			if (TextUtils.isEmpty(url) || httpUtils == null) {
				callback.onError(new IllegalStateException("No current master url"));
				return;
			}
			httpUtils.getCurrentMaster(url, adapter.getHandler(), callback);
		}

		@Override
		public boolean isUpdated(CurrentMaster oldModel, CurrentMaster newModel) {
			// On a first load a null old model with a non-null new one counts as updated; a null
			// new model never does.
			if (oldModel == null || newModel == null) {
				return newModel != null;
			}
			// Compares the JSON forms; a null old JSON always counts as updated, so old null and
			// new null still gives true.
			String oldJson = oldModel.getJsonData(adapter.getContext());
			String newJson = newModel.getJsonData(adapter.getContext());
			return oldJson == null || !oldJson.equals(newJson);
		}

		@Override
		public void loadAdditionalContent(CurrentMaster model, int caseOfLoading, Runnable callback) {
			// There is nothing extra to fetch, so the callback runs at once.
			callback.run();
		}

		@Override
		public void setMetadata(String value) {
			metadata = value;
		}

		@Override
		public boolean hasMetadata() {
			return hasMetadata;
		}

		@Override
		public void setHasMetadata(boolean value) {
			hasMetadata = value;
		}

		@Override
		public String getMetadata() {
			return metadata;
		}
	};

	private final UIAdapter<CurrentMaster> uiAdapter = new UIAdapter<CurrentMaster>() {
		@Override
		public void updateUI(CurrentMaster data, Runnable callback) {
			// Set before posting, so getLastLoaded already returns this data when each posted
			// listener runs.
			lastLoaded = data;
			// Iterates a copy taken under the lock, so listeners registered or removed meanwhile
			// do not disturb the loop.
			for (RunnableWithParams<CurrentMaster> listener : listeners()) {
				adapter.getHandler().postWithParam(listener, data);
			}
			// Runs once the posts are queued, not after the listeners have run.
			callback.run();
		}
	};

	/**
	 * The end of breaking news brings the now-playing data back at once.
	 */
	private final BroadcastReceiver breakingNewsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0, which matches neither breaking news value and is
			// ignored.
			if (intent.getIntExtra("CurrentMasterIntentType", 0) == CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH) {
				requestRefresh();
			}
		}
	};

	public CurrentPlayingManager(CurrentPlayingUiAdapter adapter) {
		this.adapter = adapter;
		// Until the first poll result arrives, getLastLoaded returns the start sequence's current
		// master.
		lastLoaded = adapter.getStartCurrentMaster();
		// Fills the polling controller's injected members from the application injector before
		// start uses it.
		RoboGuice.injectMembers(adapter.getContext().getApplicationContext(), pollingController);
	}

	public synchronized void start() {
		// The flag makes a repeated start do nothing, so the receiver is registered only once.
		if (!started) {
			started = true;
			pollingController.start(modelAdapter, uiAdapter, true, adapter.getBroadcastGroupAdapter());
			// Registered under the owner's group, so unregisterGroup on that group removes it as
			// well.
			RoboGuice.getInjector(adapter.getContext().getApplicationContext()).getInstance(BroadcastManager.class)
					.getAndRegister(adapter.getBroadcastGroupAdapter(), breakingNewsReceiver, MediaPlayerService.METADATA_RECEIVED);
		}
	}

	public synchronized void stop() {
		if (started) {
			started = false;
			// After finish, requestRefresh is ignored until start runs again.
			pollingController.finish();
			RoboGuice.getInjector(adapter.getContext().getApplicationContext()).getInstance(BroadcastManager.class)
					.unregister(adapter.getBroadcastGroupAdapter(), breakingNewsReceiver);
		}
	}

	/**
	 * Loads the now-playing data at once (while started).
	 */
	public synchronized void requestRefresh() {
		if (started) {
			LogFactory.get().i(CurrentPlayingManager.class, "Refresh current master");
			// Goes through the same start call as start(), with the same adapters and broadcast
			// group.
			pollingController.start(modelAdapter, uiAdapter, true, adapter.getBroadcastGroupAdapter());
		}
	}

	public CurrentMaster getLastLoaded() {
		return lastLoaded;
	}

	public synchronized void registerListener(RunnableWithParams<CurrentMaster> listener) {
		// A listener already in the list, by equals, is not added a second time.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void unregisterListener(RunnableWithParams<CurrentMaster> listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns a copy so uiAdapter can loop over it outside the lock.
	 */
	private synchronized ArrayList<RunnableWithParams<CurrentMaster>> listeners() {
		return new ArrayList<RunnableWithParams<CurrentMaster>>(listeners);
	}
}
