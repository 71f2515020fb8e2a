package com.mirabex.tunekast3.utils;

import android.text.TextUtils;

import com.mirabex.tunekast3.activities.TrafficActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * The station's traffic reports and what their audio plays: one report, or all of them in a row
 * ("play all"). It keeps what played before the traffic (setServiceState) for the audio service to
 * restore afterwards.
 */
@Singleton
public class TrafficHelper {

	/**
	 * Told when traffic audio stops and when the traffic state shown should be read again.
	 */
	public interface AudioCompleteListener {
		void onAudioStopped(String trafficId, boolean playAll);

		void onNeedUpdate();
	}

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private ObjectManagerHelper objectManager;

	private String trafficUrl;
	private volatile TrafficMaster trafficMaster;
	private volatile boolean playAll;
	private volatile String currentTrafficId;
	private volatile TrafficItem currentPlayAllPlaying;
	private Object serviceState;
	private TrafficActivity.ErrorRunnable errorHandler;
	private final ArrayList<AudioCompleteListener> listeners = new ArrayList<AudioCompleteListener>();

	/**
	 * Counts the user's stops; a traffic load started before a stop does not start play-all.
	 */
	private volatile int requestGenerator;

	public void setTrafficUrl(String trafficUrl) {
		this.trafficUrl = trafficUrl;
	}

	public String getTrafficUrl() {
		return trafficUrl;
	}

	public TrafficMaster getTrafficMaster() {
		return trafficMaster;
	}

	public void setErrorHandler(TrafficActivity.ErrorRunnable errorHandler) {
		this.errorHandler = errorHandler;
	}

	public synchronized void registerListener(AudioCompleteListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void unregisterListener(AudioCompleteListener listener) {
		listeners.remove(listener);
	}

	private synchronized AudioCompleteListener[] listeners() {
		return listeners.toArray(new AudioCompleteListener[listeners.size()]);
	}

	public boolean isPlayAll() {
		return playAll;
	}

	public void setPlayAll(boolean playAll) {
		this.playAll = playAll;
	}

	public String getCurrentTrafficId() {
		return currentTrafficId;
	}

	public void setCurrentTrafficId(String trafficId) {
		currentTrafficId = trafficId;
		for (AudioCompleteListener listener : listeners()) {
			listener.onNeedUpdate();
		}
	}

	public TrafficItem getCurrentPlayAllPlaying() {
		return currentPlayAllPlaying;
	}

	public void setServiceState(Object serviceState) {
		this.serviceState = serviceState;
	}

	public Object getServiceState() {
		return serviceState;
	}

	public void updateRequestGenerator() {
		requestGenerator++;
	}

	/**
	 * Loads the traffic reports from the url; onLoaded runs on the handler when they are there.
	 */
	public void loadTrafficMaster(HandlerWrapper handler, String url, final Runnable onLoaded) {
		if (TextUtils.isEmpty(url)) {
			reportError(null, "There is no traffic url");
			return;
		}
		mirabexHttpUtils.getTrafficMaster(url, handler, new DataCallback<TrafficMaster>() {
			@Override
			public void onTimeout(SocketTimeoutException exception) {
				reportError(exception, "Traffic load timeout");
			}

			@Override
			public void onReady(TrafficMaster data) {
				if (data == null) {
					reportError(null, "Traffic load failed");
				} else {
					trafficMaster = data;
					onLoaded.run();
				}
			}

			@Override
			public void onError(Exception exception) {
				reportError(exception, "Traffic load failed");
			}
		});
	}

	/**
	 * Plays all reports in a row from the first, loading them first when needed; onStarted runs
	 * when the first report is handed to the audio service.
	 */
	public void startPlayAll(final HandlerWrapper handler, final Runnable onStarted) {
		final int request = ++requestGenerator;
		if (trafficMaster == null) {
			loadTrafficMaster(handler, trafficUrl, new Runnable() {
				@Override
				public void run() {
					if (request == requestGenerator) {
						playAllFromStart(onStarted);
					}
				}
			});
		} else {
			playAllFromStart(onStarted);
		}
	}

	private void playAllFromStart(Runnable onStarted) {
		currentPlayAllPlaying = null;
		TrafficItem first = getNextPlayAllItem();
		if (first == null) {
			reportError(null, "There is no traffic audio");
			return;
		}
		AudioServiceController audioServiceController = objectManager.manager().get(0);
		audioServiceController.playTraffic(true, first.getId(), first.getAudioUrl());
		onStarted.run();
	}

	/**
	 * Moves play-all to the report after the current one that has audio and returns it; null (and
	 * play-all ends) after the last.
	 */
	public synchronized TrafficItem getNextPlayAllItem() {
		TrafficItem next = null;
		if (trafficMaster != null && trafficMaster.getItems() != null) {
			boolean afterCurrent = currentPlayAllPlaying == null;
			for (TrafficItem item : trafficMaster.getItems()) {
				if (afterCurrent && !TextUtils.isEmpty(item.getAudioUrl())) {
					next = item;
					break;
				}
				if (item == currentPlayAllPlaying) {
					afterCurrent = true;
				}
			}
		}
		currentPlayAllPlaying = next;
		if (next == null) {
			playAll = false;
		}
		return next;
	}

	/**
	 * Moves play-all to the report with audio before the current one and returns it; null (and
	 * play-all stays where it is) before the first.
	 */
	public synchronized TrafficItem getPreviousPlayAllItem() {
		TrafficItem previous = null;
		if (trafficMaster != null && trafficMaster.getItems() != null && currentPlayAllPlaying != null) {
			for (TrafficItem item : trafficMaster.getItems()) {
				if (item == currentPlayAllPlaying) {
					break;
				}
				if (!TextUtils.isEmpty(item.getAudioUrl())) {
					previous = item;
				}
			}
		}
		if (previous != null) {
			currentPlayAllPlaying = previous;
		}
		return previous;
	}

	/**
	 * The traffic audio has stopped.
	 */
	public void onAudioStopped() {
		LogFactory.get().i(TrafficHelper.class, "Traffic audio stopped: " + currentTrafficId);
		for (AudioCompleteListener listener : listeners()) {
			listener.onAudioStopped(currentTrafficId, playAll);
		}
	}

	private void reportError(Throwable throwable, String message) {
		LogFactory.get().e(TrafficHelper.class, message, throwable);
		if (errorHandler != null) {
			errorHandler.onError(throwable, message);
		}
	}
}
