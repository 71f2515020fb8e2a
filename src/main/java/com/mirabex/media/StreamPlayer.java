package com.mirabex.media;

import android.content.Context;
import android.media.AudioTrack;

import com.mirabex.media.utils.BasePacketInputStream;
import com.axhive.logging.LogFactory;
import com.axhive.utils.HandlerWithDelayInterface;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamErrors;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Plays the live stream: decodes MP3 frames (JLayer) on its own thread and writes the PCM to an
 * AudioTrack from the pool. The callbacks go through the handler: onAudioStarted when the first
 * PCM is written, onError when the stream fails, onDecodeError when the data cannot be decoded,
 * onAudioStoppedOnError when no AudioTrack takes the PCM, reopenStream when the stream ends under
 * the player. None of them comes after stop().
 */
public class StreamPlayer {

	private final AudioTrackPool audioTrackPool;
	private final int sampleRate;
	private final int channels;
	private final HandlerWithDelayInterface handler;

	private Runnable onAudioStarted;
	private Runnable onAudioStoppedOnError;
	private Runnable reopenStream;
	private Runnable onError;
	private Runnable onDecodeError;

	private volatile boolean stopped = false;
	private volatile AudioTrack audioTrack = null;

	/**
	 * sampleRate and channels are the station's (-1 when unknown); the frames' headers give the
	 * format actually played. The Java decoder needs no context.
	 */
	public StreamPlayer(AudioTrackPool audioTrackPool, int sampleRate, int channels, Context context,
			HandlerWithDelayInterface handler) {
		this.audioTrackPool = audioTrackPool;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.handler = handler;
	}

	public void setOnAudioStarted(Runnable onAudioStarted) {
		this.onAudioStarted = onAudioStarted;
	}

	public void setOnAudioStoppedOnError(Runnable onAudioStoppedOnError) {
		this.onAudioStoppedOnError = onAudioStoppedOnError;
	}

	public void setReopenStream(Runnable reopenStream) {
		this.reopenStream = reopenStream;
	}

	public void setOnError(Runnable onError) {
		this.onError = onError;
	}

	public void setOnDecodeError(Runnable onDecodeError) {
		this.onDecodeError = onDecodeError;
	}

	public void play(final BasePacketInputStream stream, final int audioMode) {
		LogFactory.get().i(StreamPlayer.class, "play, audio mode " + audioMode + ", station format "
				+ sampleRate + " Hz, " + channels + " ch");
		new Thread(new Runnable() {
			@Override
			public void run() {
				decode(stream);
			}
		}, "StreamPlayer").start();
	}

	private void decode(BasePacketInputStream stream) {
		boolean started = false;
		Runnable result = null;
		try {
			Bitstream bitstream = new Bitstream(stream);
			Decoder decoder = new Decoder();
			while (!stopped) {
				Header header = bitstream.readFrame();
				if (header == null) {
					result = reopenStream;
					break;
				}
				int headerChannels = header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
				if (decoder.getOutputFrequency() != header.frequency() || decoder.getOutputChannels() != headerChannels) {
					decoder = new Decoder();
				}
				SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
				bitstream.closeFrame();
				AudioTrack track = trackFor(output.getSampleFrequency(), output.getChannelCount());
				if (track == null || !audioTrackPool.write(track, output.getBuffer(), output.getBufferLength())) {
					result = onAudioStoppedOnError;
					break;
				}
				if (!started) {
					started = true;
					post(onAudioStarted);
				}
			}
		} catch (BitstreamException ex) {
			LogFactory.get().e(StreamPlayer.class, "Stream error", ex);
			result = ex.getErrorCode() == BitstreamErrors.STREAM_ERROR ? onError : onDecodeError;
		} catch (Exception ex) {
			LogFactory.get().e(StreamPlayer.class, "Decode error", ex);
			result = onDecodeError;
		}
		synchronized (this) {
			if (audioTrack != null) {
				audioTrackPool.release(audioTrack);
				audioTrack = null;
			}
		}
		post(result);
	}

	/**
	 * The playing track, replaced when the stream's format changes (after a reconnect).
	 */
	private synchronized AudioTrack trackFor(int rate, int channelCount) {
		if (audioTrack != null && (audioTrack.getSampleRate() != rate || audioTrack.getChannelCount() != channelCount)) {
			audioTrackPool.release(audioTrack);
			audioTrack = null;
		}
		if (audioTrack == null && !stopped) {
			LogFactory.get().i(StreamPlayer.class, "Stream format " + rate + " Hz, " + channelCount + " ch");
			audioTrack = audioTrackPool.acquire(rate, channelCount);
			if (audioTrack != null) {
				audioTrack.play();
			}
		}
		return audioTrack;
	}

	private void post(Runnable runnable) {
		if (!stopped && runnable != null) {
			handler.post(runnable);
		}
	}

	/**
	 * Stops at once; the decoding thread ends when it next looks, at the latest when the stream it
	 * reads is closed.
	 */
	public void stop() {
		stopped = true;
		synchronized (this) {
			if (audioTrack != null) {
				audioTrack.pause();
				audioTrack.flush();
			}
		}
	}
}
