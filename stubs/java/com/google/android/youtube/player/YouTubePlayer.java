/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayer (YouTube Android Player API, not
 * served by any registry; a plain stand-in, no video is fetched or played): the player a
 * YouTubePlayerView gives once initialised.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}

	void loadVideo(String videoId);

	boolean isPlaying();

	void pause();

	void release();
}
