package phone;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the phone's audio hardware, on top of Robolectric's AudioTrack, AudioRecord and
 * MediaCodec (which take and give samples at once, with no clock):
 * - a streaming AudioTrack plays its samples at its sample rate, and a write blocks while the
 *   track's buffer is full (as on a device), so the app writes at the rate the samples play;
 * - the microphone (AudioRecord) hears silence and gives its samples at its sample rate: a read
 *   returns when the samples it asked for have been captured;
 * - the AAC encoder (MediaCodec "audio/mp4a-latm") turns each 1024 samples into a silent AAC LC
 *   frame of the size the configured bit rate gives (a FIL element pads it).
 * Phone registers the Track shadow (@Config) and calls install() once, at the phone's start.
 */
public class PhoneAudio {

	private static final long SECOND_NANOS = 1_000_000_000L;
	private static final int AAC_FRAME_SAMPLES = 1024;

	/** Per recorder: {time of the first read, frames given since}. */
	private static final Map<AudioRecord, long[]> captured = new WeakHashMap<>();

	static void install() {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 0);
				capture(record, sizeInShorts / record.getChannelCount());
				return sizeInShorts;
			}
		});
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
				new ShadowMediaCodec.CodecConfig(AAC_FRAME_SAMPLES * 2, 4096, new AacEncoder()));
	}

	/** The device's streaming AudioTrack: a write returns once its samples fit in the track's buffer beside those not yet played. */
	@Implements(AudioTrack.class)
	public static class Track extends ShadowAudioTrack {
		@RealObject
		private AudioTrack track;
		/** The time (System.nanoTime) at which all samples written since the last flush have played. */
		private long playedAt = Long.MIN_VALUE;

		@Override
		@Implementation
		protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
			int written = super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
			int rate = track.getSampleRate();
			long end;
			synchronized (this) {
				playedAt = Math.max(playedAt, System.nanoTime()) + written / (track.getChannelCount() * 2) * SECOND_NANOS / rate;
				end = playedAt;
			}
			long bufferNanos = track.getBufferSizeInFrames() * SECOND_NANOS / rate;
			long wait;
			while (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && (wait = end - bufferNanos - System.nanoTime()) > 0
					&& sleep(Math.min(wait, SECOND_NANOS / 20))) {
			}
			return written;
		}

		@Override
		@Implementation
		protected void flush() {
			super.flush();
			synchronized (this) {
				playedAt = Long.MIN_VALUE;
			}
		}
	}

	/** A read of frames from the microphone: returns once they have been captured. */
	private static void capture(AudioRecord record, int frames) {
		long due;
		synchronized (captured) {
			long[] at = captured.computeIfAbsent(record, r -> new long[] {System.nanoTime(), 0});
			at[1] += frames;
			due = at[0] + at[1] * SECOND_NANOS / record.getSampleRate();
		}
		long wait;
		while ((wait = due - System.nanoTime()) > 0 && sleep(wait)) {
		}
	}

	/** False when the thread was interrupted: it waits no longer. */
	private static boolean sleep(long nanos) {
		try {
			Thread.sleep(nanos / 1_000_000, (int) (nanos % 1_000_000));
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/** The device's AAC LC encoder for one or two channels: silent frames of bitRate * 1024 / sampleRate bits. */
	private static class AacEncoder implements ShadowMediaCodec.CodecConfig.Codec {
		private int channels = 1;
		private int frameBytes;

		@Override
		public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
			channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			frameBytes = (int) ((long) format.getInteger(MediaFormat.KEY_BIT_RATE) * AAC_FRAME_SAMPLES
					/ format.getInteger(MediaFormat.KEY_SAMPLE_RATE) / 8);
		}

		@Override
		public void process(ByteBuffer in, ByteBuffer out) {
			if (!in.hasRemaining()) {
				return; // end of stream
			}
			in.position(in.limit());
			Bits bits = new Bits(Math.max(frameBytes, 16));
			if (channels == 2) {
				bits.put(1, 3).put(0, 4).put(0, 1); // channel pair element, no common window
				silentChannel(bits);
				silentChannel(bits);
			} else {
				bits.put(0, 3).put(0, 4); // single channel element
				silentChannel(bits);
			}
			// fill elements (escaped count of 14..269 bytes, the first of them holding EXT_FILL) up to the frame size
			int room;
			while ((room = (frameBytes * 8 - bits.length - 3 - 15) / 8) >= 14) {
				int count = Math.min(room, 269);
				bits.put(6, 3).put(15, 4).put(count - 14, 8).put(0, 8);
				for (int i = 1; i < count; i++) {
					bits.put(0xA5, 8);
				}
			}
			bits.put(7, 3); // end
			out.put(bits.bytes, 0, (bits.length + 7) / 8);
		}

		/** global gain, long window info with no scale factor bands, no pulse/TNS/gain control data: all zero. */
		private static void silentChannel(Bits bits) {
			bits.put(100, 8).put(0, 1).put(0, 2).put(0, 1).put(0, 6).put(0, 1);
			bits.put(0, 1).put(0, 1).put(0, 1);
		}
	}

	/** A big-endian bit writer. */
	private static class Bits {
		final byte[] bytes;
		int length;

		Bits(int size) {
			bytes = new byte[size];
		}

		Bits put(int value, int count) {
			for (int i = count - 1; i >= 0; i--, length++) {
				if (((value >> i) & 1) != 0) {
					bytes[length / 8] |= (byte) (0x80 >> (length % 8));
				}
			}
			return this;
		}
	}
}
