package com.mirabex.media;

import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.NetworkReconectingStream;
import com.mirabex.media.utils.StreamBufferingListener;
import com.axhive.logging.LogFactory;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Ring buffer between the network and the player. A download thread fills it; reading waits until
 * bufferStartPlay bytes are in (again after the buffer ran dry), and reports the fill towards that
 * amount in percent. Downloading pauses when the buffer is full and goes on once it has drained to
 * bufferResumeDownload bytes. A read never spans two connections, so that the connection number and
 * metadata interval it reports belong to all the bytes it returned.
 */
public class StreamBuffering extends BasePacketInputStream {

	private static final int DOWNLOAD_CHUNK = 4096;

	private final NetworkReconectingStream source;
	private final byte[] buffer;
	private final int bufferResumeDownload;
	private final int bufferStartPlay;

	// absolute positions of the bytes written to and read from the buffer
	private long written = 0;
	private long readed = 0;
	private boolean buffering = true;
	private boolean downloading = true;
	private boolean closed = false;
	private IOException error = null;
	private Thread thread = null;
	private StreamBufferingListener bufferingListener;
	private int lastPercent = -1;

	/**
	 * Where each connection's bytes start: {position, connection number, metadata interval}.
	 */
	private final ArrayDeque<long[]> connections = new ArrayDeque<long[]>();
	private int connectionNumber = 0;
	private int metaDataOffset = 0;

	public StreamBuffering(NetworkReconectingStream source, int totalBufferSize,
			int bufferResumeDownload, int bufferStartPlay, boolean startThread) {
		this.source = source;
		this.buffer = new byte[totalBufferSize];
		this.bufferResumeDownload = bufferResumeDownload;
		this.bufferStartPlay = bufferStartPlay;
		if (startThread) {
			startThread();
		}
	}

	public void setBufferingListener(StreamBufferingListener bufferingListener) {
		this.bufferingListener = bufferingListener;
	}

	/**
	 * Starts downloading; does nothing if it has started already. Reading starts it too.
	 */
	public synchronized void startThread() {
		if (thread == null && !closed) {
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					download();
				}
			}, "StreamBuffering");
			thread.start();
		}
	}

	private void download() {
		byte[] chunk = new byte[DOWNLOAD_CHUNK];
		int knownConnection = 0;
		try {
			while (true) {
				int space;
				synchronized (this) {
					while (!closed && !downloading) {
						wait();
					}
					if (closed) {
						break;
					}
					space = buffer.length - (int) (written - readed);
					if (space == 0) {
						downloading = false;
						continue;
					}
				}
				int count = source.read(chunk, 0, Math.min(space, chunk.length));
				if (count < 0) {
					throw new IOException("Stream closed");
				}
				int percent = -1;
				synchronized (this) {
					if (closed) {
						break;
					}
					if (source.getConnectionNumber() != knownConnection) {
						knownConnection = source.getConnectionNumber();
						connections.add(new long[]{written, knownConnection, source.getMetaDataOffset()});
					}
					int start = (int) (written % buffer.length);
					int first = Math.min(count, buffer.length - start);
					System.arraycopy(chunk, 0, buffer, start, first);
					System.arraycopy(chunk, first, buffer, 0, count - first);
					written += count;
					if (buffering) {
						long filled = written - readed;
						if (filled >= bufferStartPlay) {
							buffering = false;
							percent = 100;
						} else {
							percent = (int) (filled * 100 / bufferStartPlay);
						}
					}
					notifyAll();
				}
				reportBuffering(percent);
			}
		} catch (Exception ex) {
			LogFactory.get().e(StreamBuffering.class, "Stream download stopped", ex);
			synchronized (this) {
				error = ex instanceof IOException ? (IOException) ex : new IOException(ex);
				notifyAll();
			}
		}
		source.close();
	}

	private void reportBuffering(int percent) {
		StreamBufferingListener listener = bufferingListener;
		if (percent >= 0 && percent != lastPercent && listener != null) {
			lastPercent = percent;
			listener.onBuffering(percent);
		}
	}

	@Override
	public int read(byte[] b, int offset, int length) throws IOException {
		startThread();
		synchronized (this) {
			while (true) {
				if (closed) {
					return -1;
				}
				long filled = written - readed;
				if (filled > 0 && (!buffering || error != null)) {
					break;
				}
				if (filled == 0 && error != null) {
					throw error;
				}
				if (filled == 0 && !buffering) {
					LogFactory.get().i(StreamBuffering.class, "Buffer is empty, buffering");
					buffering = true;
					lastPercent = -1;
				}
				try {
					wait();
				} catch (InterruptedException ex) {
					throw new IOException(ex);
				}
			}
			while (!connections.isEmpty() && connections.peek()[0] <= readed) {
				long[] connection = connections.poll();
				connectionNumber = (int) connection[1];
				metaDataOffset = (int) connection[2];
			}
			long available = written - readed;
			if (!connections.isEmpty()) {
				available = Math.min(available, connections.peek()[0] - readed);
			}
			int count = (int) Math.min(length, available);
			int start = (int) (readed % buffer.length);
			int first = Math.min(count, buffer.length - start);
			System.arraycopy(buffer, start, b, offset, first);
			System.arraycopy(buffer, 0, b, offset + first, count - first);
			readed += count;
			if (!downloading && written - readed <= bufferResumeDownload) {
				downloading = true;
			}
			notifyAll();
			return count;
		}
	}

	@Override
	public synchronized int getConnectionNumber() {
		return connectionNumber;
	}

	@Override
	public synchronized int getMetaDataOffset() {
		return metaDataOffset;
	}

	/**
	 * Wakes the reader and the download thread; the download thread closes the network stream once
	 * its current read returns.
	 */
	@Override
	public void close() {
		boolean running;
		synchronized (this) {
			closed = true;
			running = thread != null;
			notifyAll();
		}
		if (!running) {
			source.close();
		}
	}
}
