package com.mirabex.media.utils;

import java.io.IOException;

/**
 * Opens the stream source again and again for {@link NetworkReconectingStream}.
 */
public interface ReconnectingStreamProvider {

	/**
	 * Opens the source; false when it could not be opened.
	 */
	boolean tryCreateStream();

	int read(byte[] buffer, int offset, int length) throws Exception;

	void closeStream() throws IOException;

	/**
	 * Forgets the closed source, so that {@link #isStreamClear()} is true until the next open.
	 */
	void clearStream();

	boolean isStreamClear();

	/**
	 * Bytes of audio between two metadata blocks (icy-metaint) of the last connection; 0 means none.
	 */
	int getMetaDataOffset();

	/**
	 * Successful connections so far, the first one included.
	 */
	int getReconnectionsCount();

	String getContentType();
}
