/*
 * Removes in-band metadata blocks from a packet stream, so read hands back only audio bytes while
 * the latest metadata fields are kept as a map. read refills a 4096-byte input buffer from the
 * source and walks it as a three-state machine: an audio run counted by audioLeft, the awaited
 * length byte (metadataLeft == -1), and a metadata body copied into metadataBuffer. A finished
 * body goes to parseMetadata, and startAudio then restarts the audio count. checkConnection runs
 * after every refill and adopts a new connection's interval. All callbacks run on the reading
 * thread.
 */
package com.mirabex.media;

import com.mirabex.media.utils.BasePacketInputStream;
import com.axhive.logging.LogFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits ICY (Shoutcast/Icecast) metadata from the audio: after every metadataOffset audio bytes
 * the stream holds one length byte (in 16-byte units) and that many bytes of text such as
 * "StreamTitle='Artist - Song';". Only audio is returned by read. When the source moves to a new
 * connection the count starts over with that connection's interval.
 */
public class AudioInputStream extends BasePacketInputStream {

	/**
	 * The lazy (.*?) ends a value at the first "';", so "StreamTitle='A';StreamUrl='B';" yields
	 * two fields.
	 */
	private static final Pattern METADATA_FIELD = Pattern.compile("(\\w+)='(.*?)';");

	private final BasePacketInputStream source;
	private final byte[] metadataBuffer;
	/**
	 * inputPosition..inputLength marks the unconsumed part; when the two are equal, read refills
	 * from the source.
	 */
	private final byte[] input = new byte[4096];
	private int inputPosition = 0;
	private int inputLength = 0;

	private int metadataOffset;
	/**
	 * Counted down only while metadataOffset > 0; at 0 the next byte is a length byte.
	 */
	private int audioLeft;
	// bytes of the metadata block still to come; -1 while its length byte is awaited
	private int metadataLeft = -1;
	/**
	 * Write position in metadataBuffer and, once the block is complete, the length of text that
	 * parseMetadata decodes.
	 */
	private int metadataLength = 0;
	/**
	 * 0 until the first refill, which checkConnection uses to tell the first connection from a
	 * reconnect.
	 */
	private int connectionNumber = 0;

	/**
	 * Stays null until the first block is parsed.
	 */
	private Map<String, String> metadata = null;
	private Runnable onMetadataChanged;
	private Runnable onMetadataOffsetChanged;
	private Runnable onReconnected;

	public AudioInputStream(BasePacketInputStream source, int metadataOffset, int metadataBufferLength) {
		this.source = source;
		this.metadataOffset = metadataOffset;
		this.audioLeft = metadataOffset;
		// A block can be up to 255 * 16 = 4080 bytes; a longer block than this buffer makes
		// arraycopy throw.
		this.metadataBuffer = new byte[metadataBufferLength];
	}

	public void setOnMetadataChanged(Runnable onMetadataChanged) {
		this.onMetadataChanged = onMetadataChanged;
	}

	public void setOnMetadataOffsetChanged(Runnable onMetadataOffsetChanged) {
		this.onMetadataOffsetChanged = onMetadataOffsetChanged;
	}

	public void setOnReconnected(Runnable onReconnected) {
		this.onReconnected = onReconnected;
	}

	public Map<String, String> getMetadata() {
		return metadata;
	}

	public int getMetadataOffset() {
		return metadataOffset;
	}

	/**
	 * Same value as getMetadataOffset, under the name the base class declares.
	 */
	@Override
	public int getMetaDataOffset() {
		return metadataOffset;
	}

	@Override
	public int getConnectionNumber() {
		return connectionNumber;
	}

	@Override
	public int read(byte[] b, int offset, int length) throws IOException {
		int count = 0;
		// Loops until at least one audio byte is copied, so input consumed entirely by metadata
		// triggers another source read instead of returning 0.
		while (count == 0) {
			if (inputPosition == inputLength) {
				int read = source.read(input, 0, input.length);
				// Reached only while count is 0, so buffered audio is never lost by returning -1.
				if (read < 0) {
					return -1;
				}
				inputPosition = 0;
				inputLength = read;
				// Runs after the refill so that the new bytes are counted under the current
				// connection's interval; a StreamBuffering source never mixes two connections in
				// one read.
				checkConnection();
			}
			while (inputPosition < inputLength && count < length) {
				// An interval of 0 means the stream has no metadata, so every byte is audio.
				if (metadataOffset == 0 || audioLeft > 0) {
					// Example: length 1000, 3000 unread bytes, audioLeft 200 gives part 200;
					// audioLeft reaches 0 and the next pass reads a length byte.
					int part = Math.min(length - count, inputLength - inputPosition);
					if (metadataOffset > 0) {
						part = Math.min(part, audioLeft);
						audioLeft -= part;
					}
					System.arraycopy(input, inputPosition, b, offset + count, part);
					inputPosition += part;
					count += part;
				} else if (metadataLeft < 0) {
					// A length byte of 2 means 32 bytes of text; 0 means no metadata this
					// interval, so audio resumes at once.
					metadataLeft = (input[inputPosition++] & 0xff) * 16;
					metadataLength = 0;
					if (metadataLeft == 0) {
						startAudio();
					}
				} else {
					// A block may span several refills and read calls; metadataLength carries the
					// progress across them.
					int part = Math.min(metadataLeft, inputLength - inputPosition);
					System.arraycopy(input, inputPosition, metadataBuffer, metadataLength, part);
					inputPosition += part;
					metadataLength += part;
					metadataLeft -= part;
					if (metadataLeft == 0) {
						parseMetadata();
						startAudio();
					}
				}
			}
		}
		return count;
	}

	private void startAudio() {
		metadataLeft = -1;
		audioLeft = metadataOffset;
	}

	/**
	 * The bytes just read start a new connection: the interval count starts over.
	 */
	private void checkConnection() {
		int number = source.getConnectionNumber();
		if (number == connectionNumber) {
			return;
		}
		// The first connection seen is not counted as a reconnect, so onReconnected does not fire
		// for it.
		boolean reconnected = connectionNumber > 0;
		connectionNumber = number;
		int newOffset = source.getMetaDataOffset();
		boolean offsetChanged = newOffset != metadataOffset;
		metadataOffset = newOffset;
		// Drops any half-read block or partial audio count from the old connection.
		startAudio();
		LogFactory.get().i(AudioInputStream.class, "Connection " + number + ", metadata interval " + newOffset);
		// Fields are updated before the callbacks, so the getters they call return the new values.
		if (offsetChanged && onMetadataOffsetChanged != null) {
			onMetadataOffsetChanged.run();
		}
		if (reconnected && onReconnected != null) {
			onReconnected.run();
		}
	}

	private void parseMetadata() throws UnsupportedEncodingException {
		String text = new String(metadataBuffer, 0, metadataLength, "UTF-8");
		Map<String, String> fields = new HashMap<String, String>();
		Matcher matcher = METADATA_FIELD.matcher(text);
		while (matcher.find()) {
			fields.put(matcher.group(1), matcher.group(2));
		}
		// A null metadata never equals a map, so the first block always fires onMetadataChanged,
		// even when it is empty.
		if (!fields.equals(metadata)) {
			metadata = fields;
			if (onMetadataChanged != null) {
				onMetadataChanged.run();
			}
		}
	}

	@Override
	public void close() throws IOException {
		source.close();
	}
}
