package com.mirabex.tunekast3.polling;

import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.utils.DataCallback;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Loads a model again and again through its ModelAdapter. Each load that brings an updated model
 * goes on to loadAdditionalContent and then to the UIAdapter; the next wait starts when that is
 * done. The wait is counted in steps of pollStep ms.
 */
public class PollingController<T> {

	/**
	 * caseOfLoading of the load made by start().
	 */
	public static final int LOAD_ON_START = 0;

	/**
	 * caseOfLoading of the loads made when the polling time has passed.
	 */
	public static final int LOAD_PERIODIC = 1;

	/**
	 * caseOfLoading of the loads made because the stream metadata changed.
	 */
	public static final int LOAD_ON_METADATA = 2;

	public static final int DEFAULT_POLL_STEP = 1000;

	@Inject
	protected BroadcastManager broadcastManager;

	protected ModelAdapter<T> modelAdapter;
	protected UIAdapter<T> uiAdapter;
	protected BroadcastManager.BroadcastGroupAdapter groupAdapter;

	private volatile T model;
	private Timer timer;
	private int pollStep;
	private long waited;
	private boolean loading;
	/**
	 * Counts the starts and finishes; a load answer of an earlier run is dropped.
	 */
	private int run;

	public T getModel() {
		return model;
	}

	public void start(ModelAdapter<T> modelAdapter, UIAdapter<T> uiAdapter, boolean loadNow,
			BroadcastManager.BroadcastGroupAdapter groupAdapter) {
		start(modelAdapter, uiAdapter, loadNow, DEFAULT_POLL_STEP, groupAdapter);
	}

	/**
	 * Starts polling, replacing a running poll. With loadNow the first load is made at once;
	 * otherwise after the polling time.
	 */
	public synchronized void start(ModelAdapter<T> modelAdapter, UIAdapter<T> uiAdapter, boolean loadNow, int pollStep,
			BroadcastManager.BroadcastGroupAdapter groupAdapter) {
		stopTimer();
		run++;
		this.modelAdapter = modelAdapter;
		this.uiAdapter = uiAdapter;
		this.groupAdapter = groupAdapter;
		this.pollStep = pollStep > 0 ? pollStep : DEFAULT_POLL_STEP;
		waited = 0;
		loading = false;
		timer = new Timer("PollingController");
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				tick();
			}
		}, this.pollStep, this.pollStep);
		if (loadNow) {
			load(LOAD_ON_START);
		}
	}

	public synchronized void finish() {
		stopTimer();
		run++;
		loading = false;
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private synchronized void tick() {
		if (loading || modelAdapter == null) {
			return;
		}
		waited += pollStep;
		int pollingTime = modelAdapter.getPollingTime(model);
		if (pollingTime > 0 && waited >= pollingTime) {
			load(LOAD_PERIODIC);
		}
	}

	/**
	 * Loads now, unless a load is under way.
	 */
	protected synchronized void load(final int caseOfLoading) {
		if (loading || timer == null) {
			return;
		}
		loading = true;
		final int loadRun = run;
		final ModelAdapter<T> adapter = modelAdapter;
		String url = adapter.getPollingUrl(model);
		adapter.load(url, caseOfLoading, new DataCallback<T>() {
			@Override
			public void onTimeout(SocketTimeoutException exception) {
				LogFactory.get().w(PollingController.class, "Polling: timeout");
				loaded(loadRun);
			}

			@Override
			public void onReady(final T data) {
				if (!isRun(loadRun)) {
					return;
				}
				if (data != null && adapter.isUpdated(model, data)) {
					model = data;
					adapter.loadAdditionalContent(data, caseOfLoading, new Runnable() {
						@Override
						public void run() {
							if (isRun(loadRun)) {
								uiAdapter.updateUI(data, new Runnable() {
									@Override
									public void run() {
										loaded(loadRun);
									}
								});
							}
						}
					});
				} else {
					loaded(loadRun);
				}
			}

			@Override
			public void onError(Exception exception) {
				LogFactory.get().e(PollingController.class, "Polling: fail to load", exception);
				loaded(loadRun);
			}
		});
	}

	private synchronized boolean isRun(int loadRun) {
		return loadRun == run;
	}

	/**
	 * The next wait starts.
	 */
	private synchronized void loaded(int loadRun) {
		if (loadRun == run) {
			loading = false;
			waited = 0;
		}
	}
}
