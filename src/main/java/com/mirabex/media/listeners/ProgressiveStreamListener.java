package com.mirabex.media.listeners;

import java.io.InputStream;

/**
 * Told how much of a progressively loaded stream is buffered: loadedAmount of targetAmount.
 */
public interface ProgressiveStreamListener {
	void bufferStateChanged(InputStream sender, long targetAmount, long loadedAmount);
}
