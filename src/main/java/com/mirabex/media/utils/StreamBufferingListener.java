package com.mirabex.media.utils;

/**
 * Told how far the stream buffer has filled towards the amount needed to start playing.
 */
public interface StreamBufferingListener {
	void onBuffering(int percent);
}
