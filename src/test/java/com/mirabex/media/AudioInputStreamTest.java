/*
 * Feeds AudioInputStream from two scripted ICY connections through NetworkReconectingStream and
 * StreamBuffering. It checks that the metadata blocks are stripped from the audio and that the
 * listeners fire in order. The Provider serves each byte array as one connection with its own
 * metadata interval and then refuses to connect, which ends reading with an IOException.
 */
package com.mirabex.media;

import static org.junit.Assert.assertEquals;

import com.mirabex.media.utils.NetworkReconectingStream;
import com.mirabex.media.utils.ReconnectingStreamProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The stream chain across a dropped connection: the reconnected stream has another metadata
 * interval, and the metadata count starts over with it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioInputStreamTest {

	@Test
	public void metadataIsSplitOffAcrossAReconnectWithAnotherInterval() throws Exception {
		// interval 4, dropped in the middle of the audio; then interval 3 until the server is gone.
		// Both connections are in the buffer before reading starts (start amount 1000 bytes).
		Provider provider = new Provider(new int[]{4, 3},
				concat("abcd", block("StreamTitle='One';"), "efgh", block(""), "ij"),
				concat("klm", block("StreamTitle='Two';StreamUrl='x';"), "nop"));
		StreamBuffering buffering = new StreamBuffering(new NetworkReconectingStream(provider), 1000, 900, 1000, false);
		final AudioInputStream audio = new AudioInputStream(buffering, 0, 16384);
		final List<String> events = new ArrayList<String>();
		audio.setOnMetadataChanged(() -> events.add(audio.getMetadata().get("StreamTitle")));
		audio.setOnMetadataOffsetChanged(() -> events.add("interval " + audio.getMetadataOffset()));
		audio.setOnReconnected(() -> events.add("reconnected"));

		ByteArrayOutputStream read = new ByteArrayOutputStream();
		byte[] buffer = new byte[5];
		try {
			// The 5-byte buffer is larger than both intervals, so reads span metadata blocks. The
			// loop ends at a read returning 0 or less, or at the IOException.
			for (int count; (count = audio.read(buffer, 0, buffer.length)) > 0; ) {
				read.write(buffer, 0, count);
			}
		} catch (IOException serverGone) {
			// the provider cannot connect a third time
		}

		assertEquals("abcdefghijklmnop", read.toString("UTF-8"));
		// The first interval is reported, then the first title. The empty block after "efgh" adds
		// no event. The second connection reports its interval, then the reconnect, then its
		// title.
		assertEquals("[interval 4, One, interval 3, reconnected, Two]", events.toString());
	}

	private static String block(String text) {
		// Rounds the text length up to a multiple of 16. For example, "StreamTitle='One';" has 18
		// characters and gives 32, while the empty text gives 0.
		int length = (text.length() + 15) / 16 * 16;
		StringBuilder padded = new StringBuilder(text);
		while (padded.length() < length) {
			padded.append('\0');
		}
		// The leading char is the ICY length byte in 16-byte units: 2 for 32 bytes, 0 for an empty
		// block.
		return (char) (length / 16) + padded.toString();
	}

	private static byte[] concat(String... parts) throws Exception {
		// ISO-8859-1 maps each char to one byte, so the length char and the '\0' padding each
		// become a single byte.
		return String.join("", parts).getBytes("ISO-8859-1");
	}

	/**
	 * Hands out one connection per array, then fails to connect.
	 */
	private static class Provider implements ReconnectingStreamProvider {
		private final int[] intervals;
		private final byte[][] connections;
		private int connected = 0;
		private InputStream stream = null;

		Provider(int[] intervals, byte[]... connections) {
			this.intervals = intervals;
			this.connections = connections;
		}

		@Override
		public boolean tryCreateStream() {
			// Once every array has been handed out, each further connect attempt fails.
			if (connected == connections.length) {
				return false;
			}
			stream = new ByteArrayInputStream(connections[connected++]);
			return true;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws Exception {
			return stream.read(buffer, offset, length);
		}

		@Override
		public void closeStream() {
		}

		@Override
		public void clearStream() {
			stream = null;
		}

		@Override
		public boolean isStreamClear() {
			return stream == null;
		}

		@Override
		public int getMetaDataOffset() {
			// connected has already been advanced by tryCreateStream, so connected - 1 is the
			// connection now open; this must not be called before the first connect.
			return intervals[connected - 1];
		}

		@Override
		public int getReconnectionsCount() {
			// Counts the connections made, including the first.
			return connected;
		}

		@Override
		public String getContentType() {
			return "audio/mpeg";
		}
	}
}
