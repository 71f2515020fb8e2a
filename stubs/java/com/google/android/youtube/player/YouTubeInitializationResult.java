/*
 * Stand-in for com.google.android.youtube.player.YouTubeInitializationResult (YouTube Android
 * Player API, not served by any registry; a plain stand-in): the outcome of initialising a player.
 * The stand-in's initialisation always succeeds.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	SUCCESS
}
