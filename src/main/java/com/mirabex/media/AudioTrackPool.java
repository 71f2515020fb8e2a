package com.mirabex.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the stream player's AudioTracks between plays, since making one is slow. Each track holds
 * audioTrackSamples 16-bit samples; PCM is written to it in parts of at most maxSamplesToWrite
 * samples, so that a stop is noticed soon.
 */
public class AudioTrackPool {

	private final int audioTrackSamples;
	private final int maxSamplesToWrite;
	private final List<AudioTrack> freeTracks = new ArrayList<AudioTrack>();
	private boolean destroyed = false;

	public AudioTrackPool(int audioTrackSamples, int maxSamplesToWrite) {
		this.audioTrackSamples = audioTrackSamples;
		this.maxSamplesToWrite = maxSamplesToWrite;
	}

	/**
	 * A free track of this format, or a new one; null if none can be made.
	 */
	public synchronized AudioTrack acquire(int sampleRate, int channels) {
		int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		for (AudioTrack track : freeTracks) {
			if (track.getSampleRate() == sampleRate && track.getChannelCount() == channels) {
				freeTracks.remove(track);
				return track;
			}
		}
		try {
			int size = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelConfig,
					AudioFormat.ENCODING_PCM_16BIT), audioTrackSamples * 2);
			AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
					AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
			if (track.getState() == AudioTrack.STATE_INITIALIZED) {
				return track;
			}
			track.release();
			LogFactory.get().e(AudioTrackPool.class, "AudioTrack not initialized: " + sampleRate + " Hz, " + channels + " ch");
		} catch (Exception ex) {
			LogFactory.get().e(AudioTrackPool.class, "Can't create AudioTrack", ex);
		}
		return null;
	}

	/**
	 * Writes count samples; false if the track refused them.
	 */
	public boolean write(AudioTrack track, short[] samples, int count) {
		byte[] bytes = new byte[Math.min(count, maxSamplesToWrite) * 2];
		for (int done = 0; done < count; ) {
			int part = Math.min(count - done, maxSamplesToWrite);
			for (int i = 0; i < part; i++) {
				short sample = samples[done + i];
				bytes[2 * i] = (byte) sample;
				bytes[2 * i + 1] = (byte) (sample >> 8);
			}
			if (track.write(bytes, 0, part * 2) < 0) {
				return false;
			}
			done += part;
		}
		return true;
	}

	/**
	 * Stops the track and keeps it for the next play.
	 */
	public synchronized void release(AudioTrack track) {
		try {
			track.pause();
			track.flush();
		} catch (Exception ex) {
			LogFactory.get().e(AudioTrackPool.class, "Can't stop AudioTrack", ex);
		}
		if (destroyed) {
			track.release();
		} else {
			freeTracks.add(track);
		}
	}

	public synchronized void onDestroy() {
		destroyed = true;
		for (AudioTrack track : freeTracks) {
			track.release();
		}
		freeTracks.clear();
	}
}
