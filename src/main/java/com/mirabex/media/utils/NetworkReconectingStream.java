package com.mirabex.media.utils;

import com.axhive.logging.LogFactory;

import java.io.IOException;

/**
 * Reads the stream through a {@link ReconnectingStreamProvider} and opens it again when the
 * connection drops or ends. It gives up when the provider cannot connect, or when a fresh
 * connection ends before giving a single byte.
 */
public class NetworkReconectingStream extends BasePacketInputStream {

	private final ReconnectingStreamProvider provider;
	private volatile boolean closed = false;

	public NetworkReconectingStream(ReconnectingStreamProvider provider) {
		this.provider = provider;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		boolean freshConnection = false;
		while (!closed) {
			if (provider.isStreamClear()) {
				if (!provider.tryCreateStream()) {
					throw new IOException("Can't connect to the stream");
				}
				freshConnection = true;
			}
			int count;
			try {
				count = provider.read(buffer, offset, length);
			} catch (Exception ex) {
				LogFactory.get().w(NetworkReconectingStream.class, "Stream read failed, reconnecting", ex);
				count = -1;
			}
			if (count > 0 || closed) {
				return count;
			}
			closeProvider();
			if (freshConnection) {
				throw new IOException("Stream ended right after connecting");
			}
			LogFactory.get().i(NetworkReconectingStream.class, "Stream ended, reconnecting");
		}
		return -1;
	}

	private void closeProvider() {
		try {
			provider.closeStream();
		} catch (IOException ex) {
			LogFactory.get().w(NetworkReconectingStream.class, "Closing the stream failed", ex);
		}
		provider.clearStream();
	}

	@Override
	public int getConnectionNumber() {
		return provider.getReconnectionsCount();
	}

	@Override
	public int getMetaDataOffset() {
		return provider.getMetaDataOffset();
	}

	@Override
	public void close() {
		closed = true;
		closeProvider();
	}
}
