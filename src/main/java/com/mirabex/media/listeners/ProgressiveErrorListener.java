package com.mirabex.media.listeners;

/**
 * Told when the stream being read for playback fails.
 */
public interface ProgressiveErrorListener {
	void error(Exception ex);
}
