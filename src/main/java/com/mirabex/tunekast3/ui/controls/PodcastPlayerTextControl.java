/*
 * Shows the title and description of the episode player's current episode in two text views inside
 * one layout. setupView finds and sizes the three views, registers a listener on the PodcastPlayer
 * so a switch to another episode shows the new one, and then shows the episode the player already
 * holds. finalize unregisters that same listener.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * Title and description of the episode player's episode; follows the player when it switches to
 * another episode.
 */
public class PodcastPlayerTextControl extends UiControl {

	private ViewGroup textLayout;
	private TextView titleTextView;
	private TextView subtitleTextView;

	/**
	 * A field, so the same listener instance is registered in setupView and unregistered in
	 * finalize.
	 */
	private PodcastPlayer.EpisodeChangedListener episodeChangedListener = new PodcastPlayer.EpisodeChangedListener() {
		@Override
		public void onEpisodeChanged(DownloadItem currentEpisode, DownloadItem newEpisode) {
			// Only the new episode is used; the previous one is ignored.
			showEpisode(newEpisode);
		}
	};

	public PodcastPlayerTextControl(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View parentView) {
		super.setupView(uiCalculations, parentView);
		textLayout = (ViewGroup) parentView.findViewById(R.id.player_text_layout);
		// The text views are searched inside textLayout, so they must be its descendants.
		titleTextView = (TextView) textLayout.findViewById(R.id.player_title_text_view);
		subtitleTextView = (TextView) textLayout.findViewById(R.id.player_subtitle_text_view);

		uiCalculations.setup(R.id.player_text_layout, textLayout);
		uiCalculations.setup(R.id.player_title_text_view, titleTextView);
		uiCalculations.setup(R.id.player_subtitle_text_view, subtitleTextView);

		PodcastPlayer podcastPlayer = (PodcastPlayer) player;
		// Registering before the first showEpisode call means a switch during setup still updates
		// the text.
		podcastPlayer.registerEpisodeChangedListener(episodeChangedListener);
		showEpisode(podcastPlayer.getDownloadItem());
	}

	private void showEpisode(DownloadItem item) {
		// A null item or an item without an episode leaves the text views as they were, not empty.
		if (item != null && item.getEpisode() != null) {
			titleTextView.setText(item.getEpisode().getEpisodeTitle());
			subtitleTextView.setText(item.getEpisode().getEpisodeDescription());
		}
	}

	@Override
	public void finalize() {
		super.finalize();
		((PodcastPlayer) player).unregisterEpisodeChangedListener(episodeChangedListener);
	}

	@Override
	public String getName() {
		return "Episode Text";
	}

	@Override
	public HashMap<String, View> listUsedViews() {
		HashMap<String, View> views = new HashMap<String, View>();
		views.put("Root layout", textLayout);
		views.put("Title text", titleTextView);
		views.put("Subtitle text", subtitleTextView);
		return views;
	}
}
