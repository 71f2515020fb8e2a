package com.mirabex.media.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stage of the live stream chain (network, buffer, metadata splitter). Besides the bytes each
 * stage tells which connection the bytes last read came from and that connection's metadata
 * interval, so that a later stage can find where a reconnected stream starts.
 */
public abstract class BasePacketInputStream extends InputStream {

	/**
	 * Connection the bytes last read came from: 0 before the first connection, then 1, 2...
	 */
	public abstract int getConnectionNumber();

	/**
	 * icy-metaint of that connection; 0 means the stream carries no metadata.
	 */
	public abstract int getMetaDataOffset();

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		int count;
		do {
			count = read(one, 0, 1);
		} while (count == 0);
		return count < 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public abstract int read(byte[] buffer, int offset, int length) throws IOException;
}
