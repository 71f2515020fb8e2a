/*
 * Converts a WAV recording to an ADTS AAC file by driving a MediaCodec encoder synchronously.
 * encodeFile takes the channel count, sample rate and bits per sample from the header, then
 * configures and starts the encoder. It then loops: each pass queues at most one input buffer of
 * whole PCM frames and drains at most one output buffer. Every encoded frame is written behind a
 * header built by adtsHeader. Any exception is logged and returns -1, and the finally block
 * releases the codec and closes both streams on every path.
 */
package com.mirabex.media.encoder.ffmpeg;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.axhive.logging.LogFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Encodes the recorder's 16-bit PCM WAV file (the 44-byte header PCMAudioHelper writes) to an AAC
 * LC file of ADTS frames with the device's AAC encoder (MediaCodec).
 */
public class PCMtoAACToFileEncoder {

	private static final String AAC_MIME = "audio/mp4a-latm";
	private static final int BIT_RATE = 64000;
	/**
	 * Audio is taken to start right after this many bytes, because only these are read before the
	 * PCM data.
	 */
	private static final int WAV_HEADER_SIZE = 44;
	/**
	 * Each dequeue waits at most 10 ms, so one slow side cannot stall the loop and it keeps
	 * alternating between feeding and draining.
	 */
	private static final long TIMEOUT_US = 10000;
	/**
	 * The position of a rate in this list is the sampling frequency index written into the ADTS
	 * header, in the order that standard numbers them.
	 */
	private static final int[] ADTS_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
			22050, 16000, 12000, 11025, 8000, 7350};

	/**
	 * @return 0 when the AAC file is written, -1 otherwise
	 */
	public int encodeFile(String wavPath, String aacPath) {
		MediaCodec codec = null;
		InputStream input = null;
		OutputStream output = null;
		try {
			input = new BufferedInputStream(new FileInputStream(wavPath));
			byte[] header = new byte[WAV_HEADER_SIZE];
			new DataInputStream(input).readFully(header);
			ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
			// These are standard little-endian WAV header offsets: the channel count is at 22, the
			// sample rate at 24 and the bits per sample at 34.
			int channels = fields.getShort(22);
			int sampleRate = fields.getInt(24);
			// This is the number of bytes in one sample frame across all channels, e.g. stereo
			// 16-bit gives 2 * 16 / 8 = 4.
			int frameSize = channels * fields.getShort(34) / 8;

			MediaFormat format = MediaFormat.createAudioFormat(AAC_MIME, sampleRate, channels);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
			codec = MediaCodec.createEncoderByType(AAC_MIME);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();

			output = new BufferedOutputStream(new FileOutputStream(aacPath));
			ByteBuffer[] inputBuffers = codec.getInputBuffers();
			ByteBuffer[] outputBuffers = codec.getOutputBuffers();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// It starts empty so that the first input buffer sets its size, and it is reallocated
			// only when a buffer's usable capacity differs.
			byte[] chunk = new byte[0];
			long frames = 0;
			boolean inputDone = false;
			boolean outputDone = false;
			while (!outputDone) {
				if (!inputDone) {
					int index = codec.dequeueInputBuffer(TIMEOUT_US);
					if (index >= 0) {
						ByteBuffer buffer = inputBuffers[index];
						buffer.clear();
						// Capacity is rounded down to whole frames so that no sample frame is
						// split across buffers, e.g. 4098 free bytes with 4-byte frames gives
						// 4096.
						int capacity = buffer.remaining() / frameSize * frameSize;
						if (chunk.length != capacity) {
							chunk = new byte[capacity];
						}
						int count = input.read(chunk);
						// The timestamp comes from the frames queued so far, e.g. 44100 frames at
						// 44100 Hz gives 1000000 us.
						long presentationUs = frames * 1000000L / sampleRate;
						// End of file, or a zero-byte read, queues an empty buffer flagged
						// end-of-stream, and after that no more input is fed.
						if (count <= 0) {
							codec.queueInputBuffer(index, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputDone = true;
						} else {
							buffer.put(chunk, 0, count);
							codec.queueInputBuffer(index, 0, count, presentationUs, 0);
							frames += count / frameSize;
						}
					}
				}
				int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
				if (index >= 0) {
					// Codec config data carries no audio, and each ADTS header already states the
					// rate and channels, so only real frames are written.
					if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
						byte[] frame = new byte[info.size];
						ByteBuffer buffer = outputBuffers[index];
						buffer.position(info.offset);
						buffer.get(frame);
						// The ADTS length counts the 7 header bytes as well as the payload.
						output.write(adtsHeader(frame.length + 7, sampleRate, channels));
						output.write(frame);
					}
					// Every dequeued buffer is handed back to the codec, whether it was written or
					// not, so the encoder keeps output buffers to fill.
					codec.releaseOutputBuffer(index, false);
					// Output ends only when the encoder returns the end-of-stream flag, which
					// comes after the last queued input has been encoded.
					outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
				} else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// With the buffer-array API, this signal makes the old array stale, so later
					// indices must be looked up in the fresh one.
					outputBuffers = codec.getOutputBuffers();
				}
			}
			return 0;
		} catch (Exception ex) {
			LogFactory.get().e(PCMtoAACToFileEncoder.class, "Can't encode " + wavPath + " to " + aacPath, ex);
			return -1;
		} finally {
			if (codec != null) {
				codec.release();
			}
			close(input);
			close(output);
		}
	}

	/**
	 * The 7-byte ADTS header (AAC LC, no CRC) of a frame of packetLength bytes, header included.
	 */
	private static byte[] adtsHeader(int packetLength, int sampleRate, int channels) {
		int rateIndex = 0;
		// A rate that is not in the list leaves the index at the last entry.
		while (rateIndex < ADTS_SAMPLE_RATES.length - 1 && ADTS_SAMPLE_RATES[rateIndex] != sampleRate) {
			rateIndex++;
		}
		// ADTS stores the audio object type minus one, so AAC LC (2) is written as 1.
		int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1;
		return new byte[]{
				(byte) 0xFF,
				(byte) 0xF1,
				(byte) ((profile << 6) | (rateIndex << 2) | (channels >> 2)),
				(byte) (((channels & 3) << 6) | (packetLength >> 11)),
				(byte) ((packetLength & 0x7FF) >> 3),
				(byte) (((packetLength & 7) << 5) | 0x1F),
				(byte) 0xFC};
	}

	/**
	 * A failure to close is logged and swallowed, so a failed close of the input cannot stop the
	 * output from being closed.
	 */
	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ex) {
				LogFactory.get().e(PCMtoAACToFileEncoder.class, "close", ex);
			}
		}
	}
}
