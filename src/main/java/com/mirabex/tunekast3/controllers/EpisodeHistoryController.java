package com.mirabex.tunekast3.controllers;

import android.content.Context;

import com.mirabex.tunekast3.models.EpisodeHistoryMaster;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Remembers where each podcast episode was left, so it plays on from there. Slot 5 of the
 * ObjectManager; the history is kept with the StorageDAO.
 */
@Singleton
public class EpisodeHistoryController extends SimpleManagedObject {

	@Inject
	private StorageDAO storageDAO;

	private EpisodeHistoryMaster history;
	private String currentPlayingEpisodeId;

	@Override
	public synchronized void initialize(Context context, int initContext) {
		history = null;
		history();
		super.initialize(context, initContext);
	}

	@Override
	public synchronized void dispose() {
		super.dispose();
	}

	@Override
	public int getName() {
		return 5;
	}

	private EpisodeHistoryMaster history() {
		if (history == null) {
			history = storageDAO.restoreData(EpisodeHistoryMaster.class);
			if (history == null) {
				history = new EpisodeHistoryMaster();
			}
		}
		return history;
	}

	public synchronized void setCurrentPlayingEpisodeId(String episodeId) {
		currentPlayingEpisodeId = episodeId;
	}

	/**
	 * The position (ms) the episode was left at, or -1 when none is known.
	 */
	public synchronized int getEpsiodePosition(String episodeId) {
		if (episodeId == null) {
			return -1;
		}
		return history().getPosition(episodeId);
	}

	public synchronized void savePositionForCurrentEpisode(int position) {
		if (currentPlayingEpisodeId != null) {
			history().setPosition(currentPlayingEpisodeId, position);
			storageDAO.backupData(EpisodeHistoryMaster.class, history);
		}
	}
}
