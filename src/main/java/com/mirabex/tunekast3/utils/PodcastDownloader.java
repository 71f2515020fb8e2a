/*
 * Keeps the list of episode downloads in a DownloadMaster, restored from and saved to StorageDAO,
 * and fetches each queued item's audio URL over HTTP into files/downloads on a single worker
 * thread. initialize must run first: it creates the executor and restores the list, and it queues
 * the unfinished items again. addItem and removeItem change the list and the queue of ids under
 * the object's lock. The worker checks that queue to decide whether an item still needs loading,
 * writes the file outside the lock, then records the result and saves. Status and progress events
 * are posted to the main thread from copies of the listener lists.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mirabex.tunekast3.controllers.SimpleManagedObject;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads podcast episodes' audio to the app's storage, one at a time in the order they were
 * added, and keeps the list of downloads with the StorageDAO. Slot 3 of the ObjectManager. The
 * listeners are called on the main thread; progress is a percent.
 */
@Singleton
public class PodcastDownloader extends SimpleManagedObject {

	public static final int STATE_NOT_DOWNLOADED = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_DOWNLOADED = 2;
	public static final int STATE_QUEUED = 3;
	public static final int STATE_ERROR = 4;

	public static final String DOWNLOADS_FOLDER = "downloads";

	public static class DownloadStatus {
		public int state;
		public float progress;

		public DownloadStatus(int state, float progress) {
			this.state = state;
			this.progress = progress;
		}
	}

	public interface ProgressListener {
		/**
		 * read: the bytes received so far.
		 */
		void onUpdated(DownloadItem item, int read);

		void onProgress(DownloadItem item, float progress);
	}

	public interface StatusListener {
		void onItemError(DownloadItem item, Object error);

		void onItemComplete(DownloadItem item);

		void onItemCanceled(DownloadItem item);

		void onItemAdded(DownloadItem item);

		void onReady();
	}

	@Inject
	private StorageDAO storageDAO;

	private Context appContext;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ExecutorService executor;
	private DownloadMaster downloads;
	/**
	 * Volatile because isReady reads it without the lock.
	 */
	private volatile boolean ready;

	private final ArrayList<StatusListener> statusListeners = new ArrayList<StatusListener>();
	private final HashMap<String, ArrayList<ProgressListener>> progressListeners = new HashMap<String, ArrayList<ProgressListener>>();
	/**
	 * Ids waiting for the worker. A worker task does nothing when its id is no longer here, which
	 * is how removeItem and dispose cancel items that have not started.
	 */
	private final ArrayList<String> queue = new ArrayList<String>();
	/**
	 * Id of the item the worker is loading, or null. Together with loadingProgress it makes
	 * getItemStatus report STATE_LOADING.
	 */
	private String loadingId;
	private float loadingProgress;
	/**
	 * The worker checks this after each read. removeItem sets it for the loading item and dispose
	 * sets it for any; the next item clears it when it starts.
	 */
	private volatile boolean cancelLoading;

	@Override
	public synchronized void initialize(Context context, int initContext) {
		appContext = context.getApplicationContext();
		// The executor must exist before the restored items are queued below, and before any
		// addItem call.
		executor = Executors.newSingleThreadExecutor();
		super.initialize(context, initContext);
		DownloadMaster stored = storageDAO.restoreData(DownloadMaster.class);
		downloads = stored != null ? stored : new DownloadMaster();
		// Downloads cut off by the end of the process start again.
		for (DownloadItem item : downloads.getItems()) {
			if (!item.isDownloadComplete() && !item.hasDownloadErrors()) {
				enqueue(item);
			}
		}
		ready = true;
		// Listeners registered before initialize receive onReady on the main thread.
		for (final StatusListener listener : statusListeners()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onReady();
				}
			});
		}
	}

	@Override
	public synchronized void dispose() {
		cancelLoading = true;
		queue.clear();
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
		super.dispose();
		ready = false;
	}

	@Override
	public int getName() {
		return 3;
	}

	public boolean isReady() {
		return ready;
	}

	public synchronized List<DownloadItem> getDownloads() {
		// Returns a copy of the list, so callers can iterate while the worker changes it. The
		// items themselves are shared.
		return new ArrayList<DownloadItem>(downloads != null ? downloads.getItems() : new ArrayList<DownloadItem>());
	}

	public synchronized DownloadItem findItemInDownloads(String id) {
		if (downloads == null || id == null) {
			return null;
		}
		int index = downloads.getItemIndexById(id);
		return index >= 0 ? downloads.getItems().get(index) : null;
	}

	public synchronized DownloadStatus getItemStatus(String id) {
		DownloadItem item = findItemInDownloads(id);
		if (item == null) {
			return new DownloadStatus(STATE_NOT_DOWNLOADED, 0);
		}
		// The checks run in this order, so a complete item reads as downloaded even if its error
		// flag is set. Only the item the worker holds reports its progress.
		if (item.isDownloadComplete()) {
			return new DownloadStatus(STATE_DOWNLOADED, 100);
		}
		if (item.hasDownloadErrors()) {
			return new DownloadStatus(STATE_ERROR, 0);
		}
		if (id.equals(loadingId)) {
			return new DownloadStatus(STATE_LOADING, loadingProgress);
		}
		return new DownloadStatus(STATE_QUEUED, 0);
	}

	/**
	 * Adds the episode to the downloads and queues its audio; an episode already there is left as
	 * it is.
	 */
	public synchronized void addItem(final DownloadItem item) {
		// Duplicate ids are ignored, so an item cannot be queued twice through this method.
		if (findItemInDownloads(item.getId()) != null) {
			return;
		}
		item.setDownloadComplete(false);
		item.setDownloadErrors(false);
		// The item is saved as incomplete with its path already set, so after a restart initialize
		// queues it again.
		item.setFilePath(fileFor(item).getAbsolutePath());
		downloads.getItems().add(item);
		save();
		notifyStatus(new StatusCall() {
			@Override
			public void call(StatusListener listener) {
				listener.onItemAdded(item);
			}
		});
		enqueue(item);
	}

	/**
	 * Cancels the episode's download or deletes its downloaded audio, and drops it from the
	 * downloads.
	 */
	public synchronized void removeItem(String id) {
		final DownloadItem item = findItemInDownloads(id);
		if (item == null) {
			return;
		}
		if (id.equals(loadingId)) {
			cancelLoading = true;
		}
		queue.remove(id);
		downloads.removeItemWithId(id);
		save();
		File file = fileFor(item);
		// For the item being loaded, the worker deletes the partial file once it sees
		// cancelLoading. Files of other items are deleted here.
		if (file.exists() && !id.equals(loadingId)) {
			file.delete();
		}
		item.setDownloadComplete(false);
		notifyStatus(new StatusCall() {
			@Override
			public void call(StatusListener listener) {
				listener.onItemCanceled(item);
			}
		});
	}

	private File fileFor(DownloadItem item) {
		File folder = new File(appContext.getFilesDir(), DOWNLOADS_FOLDER);
		// Characters other than letters, digits, dot, underscore and hyphen become underscores.
		// For example, id "ep:12/a" gives ep_12_a.audio, so an id cannot name a subfolder.
		String name = item.getId().replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(folder, name + ".audio");
	}

	private void save() {
		storageDAO.backupData(DownloadMaster.class, downloads);
	}

	private void enqueue(final DownloadItem item) {
		queue.add(item.getId());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				download(item);
			}
		});
	}

	private void download(final DownloadItem item) {
		synchronized (this) {
			// This is false when removeItem or dispose took the id off the queue first, and the
			// task then ends without touching the item.
			if (!queue.remove(item.getId())) {
				return;
			}
			loadingId = item.getId();
			loadingProgress = 0;
			cancelLoading = false;
		}
		// The transfer runs without the lock, so the other methods are not blocked by it and can
		// set cancelLoading meanwhile.
		File file = fileFor(item);
		Exception error = null;
		boolean canceled = false;
		HttpURLConnection connection = null;
		try {
			file.getParentFile().mkdirs();
			connection = (HttpURLConnection) new URL(item.getEpisode().getAudioUrl()).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(30000);
			// Any code outside 2xx fails. For example, 404/100 is 4, while 200 and 206 both give
			// 2.
			if (connection.getResponseCode() / 100 != 2) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			// The length is -1 when the server sends none, and progress then stays 0.
			int length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[16384];
				int read = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					// A cancel takes effect on the next completed read, which is at most one 16 KB
					// buffer later.
					if (cancelLoading) {
						canceled = true;
						break;
					}
					out.write(buffer, 0, count);
					read += count;
					progress(item, read, length);
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (Exception e) {
			error = e;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		synchronized (this) {
			loadingId = null;
			// A cancel that arrived after the last read still counts.
			canceled = canceled || cancelLoading;
			if (canceled) {
				file.delete();
				LogFactory.get().i(PodcastDownloader.class, "Download canceled: " + item.getId());
				// A canceled item is neither saved nor announced here. removeItem has already sent
				// onItemCanceled, and after dispose the item stays incomplete in storage, so the
				// next initialize queues it again.
				return;
			}
			if (error != null) {
				file.delete();
				// initialize does not queue failed items again, and they report STATE_ERROR until
				// removed.
				item.setDownloadErrors(true);
			} else {
				item.setDownloadComplete(true);
				item.setFilePath(file.getAbsolutePath());
			}
			save();
		}
		if (error != null) {
			LogFactory.get().e(PodcastDownloader.class, "Download failed: " + item.getId(), error);
			final Exception finalError = error;
			notifyStatus(new StatusCall() {
				@Override
				public void call(StatusListener listener) {
					listener.onItemError(item, finalError);
				}
			});
		} else {
			LogFactory.get().i(PodcastDownloader.class, "Download complete: " + item.getId());
			notifyStatus(new StatusCall() {
				@Override
				public void call(StatusListener listener) {
					listener.onItemComplete(item);
				}
			});
		}
	}

	private void progress(final DownloadItem item, final int read, int length) {
		final float progress;
		synchronized (this) {
			// For example, 8192 of 32768 bytes gives 25.0. With an unknown length the value is 0.
			progress = length > 0 ? read * 100f / length : 0;
			loadingProgress = progress;
		}
		final ArrayList<ProgressListener> listeners;
		synchronized (this) {
			ArrayList<ProgressListener> registered = progressListeners.get(item.getId());
			// The list is copied under the lock, so the main-thread loop is unaffected by later
			// register or unregister calls. One post is made per buffer written.
			listeners = registered != null ? new ArrayList<ProgressListener>(registered) : null;
		}
		if (listeners != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					for (ProgressListener listener : listeners) {
						listener.onUpdated(item, read);
						listener.onProgress(item, progress);
					}
				}
			});
		}
	}

	private interface StatusCall {
		void call(StatusListener listener);
	}

	private void notifyStatus(final StatusCall call) {
		// The listener set is taken when the event happens, not when the post runs.
		final ArrayList<StatusListener> listeners = statusListeners();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (StatusListener listener : listeners) {
					call.call(listener);
				}
			}
		});
	}

	private synchronized ArrayList<StatusListener> statusListeners() {
		return new ArrayList<StatusListener>(statusListeners);
	}

	public synchronized void registerStatusListener(StatusListener listener) {
		if (!statusListeners.contains(listener)) {
			statusListeners.add(listener);
		}
	}

	public synchronized void unregisterStatusListener(StatusListener listener) {
		statusListeners.remove(listener);
	}

	/**
	 * Listeners are kept per item id, and a listener already registered for that id is not added
	 * again.
	 */
	public synchronized void registerProgressListeer(String id, ProgressListener listener) {
		ArrayList<ProgressListener> listeners = progressListeners.get(id);
		if (listeners == null) {
			listeners = new ArrayList<ProgressListener>();
			progressListeners.put(id, listeners);
		}
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void unregisterProgressListener(String id, ProgressListener listener) {
		ArrayList<ProgressListener> listeners = progressListeners.get(id);
		if (listeners != null) {
			listeners.remove(listener);
			// An id with no listeners left is dropped from the map.
			if (listeners.isEmpty()) {
				progressListeners.remove(id);
			}
		}
	}
}
