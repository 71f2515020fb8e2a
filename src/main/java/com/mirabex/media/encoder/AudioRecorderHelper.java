/*
 * Records mono 16-bit microphone audio into a WAV file on a background thread, and can later
 * convert that file to AAC on another thread. start() picks a sample rate once, opens a new
 * AudioRecord and PCMAudioHelper, and writes the WAV header. It then launches loop(), which reads
 * PCM blocks, appends them to the file and passes them to the StatusListener until
 * stopRecordAudio() sets the shared stop flag or a read or write fails. loop() then releases the
 * recorder, finalizes the WAV sizes and reports through onStopRecord, so encode() belongs after
 * that callback.
 */
package com.mirabex.media.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.mirabex.media.encoder.ffmpeg.PCMtoAACToFileEncoder;

import java.util.concurrent.atomic.AtomicBoolean;

public class AudioRecorderHelper {
    /**
     * Ordered from highest to lowest, so selectSampleRateByBufferSize settles on the highest rate
     * for which the device reports a valid minimum buffer.
     */
    public static final int[] SAMPLE_RATES = new int[] { 48000, 44100, 32000, 22050, 16000, 11025, 8000 };

    private int channelConfig;
    private int sampleRate;
    private int audioFormat;
    private short audioBuffer[];
    private int bufferSize;

    private AudioRecord audioRecord;
    private PCMAudioHelper pcmAudioHelper;
    /**
     * Written by stopRecordAudio on the caller's thread and polled by loop on the recording
     * thread.
     */
    private AtomicBoolean needStopThread = new AtomicBoolean();
    private Thread loopThread;
    private StatusListener statusListener;
    private String wavePath;
    private String aacPath;

    /**
     * onReceiveData and onStopRecord run on the recording thread, and onEncoded runs on the thread
     * started by encode().
     */
    public interface StatusListener {
        void onStopRecord(boolean success);

        void onEncoded(boolean success);

        /**
         * audioBuffer is the recorder's own buffer and the next read refills it, so only its first
         * readCount samples are valid and they must be used or copied before returning.
         */
        void onReceiveData(short[] audioBuffer, int readCount);
    }

    public AudioRecorderHelper(String wavePath, String aacPath, StatusListener statusListener) {
        this.statusListener = statusListener;
        this.wavePath = wavePath;
        this.aacPath = aacPath;
    }

    /**
     * Probes SAMPLE_RATES in order with getMinBufferSize and returns the first rate that gives a
     * positive size, leaving that size in bufferSize; returns 0 when no rate does.
     */
    private int selectSampleRateByBufferSize() {
        int result = 0;
        channelConfig = AudioFormat.CHANNEL_IN_MONO;
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        for (int rate : SAMPLE_RATES) {
            bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
            if (bufferSize > 0) {
                result = rate;
                break;
            }
        }

        return result;
    }

    /**
     * Maps a channel mask to a channel count for the WAV header; any mask other than mono or
     * stereo gives 0.
     */
    private static int getChannelsCount(int channelCofnig) {
        int result = 0;

        if (channelCofnig == AudioFormat.CHANNEL_IN_MONO) {
            result = 1;
        } else if (channelCofnig == AudioFormat.CHANNEL_IN_STEREO) {
            result = 2;
        }
        return result;
    }

    /**
     * Maps a PCM encoding to bits per sample for the WAV header: 16 or 8, otherwise 0.
     */
    private static int getBitSizeOfFormat(int format) {
        int result = 0;
        if (format == AudioFormat.ENCODING_PCM_16BIT) {
            result = 16;
        } else if (format == AudioFormat.ENCODING_PCM_8BIT) {
            result = 8;
        }
        return result;
    }

    /**
     * Returns true only when the WAV header was written and recording started; on false, the
     * recorder and file opened here are released again.
     */
    public boolean start() {
        boolean result = false;

        // Wait for the previous loop thread to finish before its shared fields are reassigned.
        if (loopThread != null) {
            try {
                loopThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            loopThread = null;
        }

        // Rate and buffer are chosen only on the first start, and later starts reuse them; a
        // non-positive size leaves audioBuffer null, so start returns false without opening
        // anything.
        if (audioBuffer == null) {
            sampleRate = selectSampleRateByBufferSize();
            channelConfig = AudioFormat.CHANNEL_IN_MONO;
            audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            if (bufferSize > 0)
                audioBuffer = new short[bufferSize];
        }
        if (audioBuffer != null) {
            // Each start creates a fresh AudioRecord and PCMAudioHelper because loop() releases
            // and closes both when it ends.
            audioRecord = new AudioRecord(AudioSource.DEFAULT, sampleRate, channelConfig, audioFormat, bufferSize);

            pcmAudioHelper = new PCMAudioHelper();
            result = pcmAudioHelper.startWaveFile(wavePath, getChannelsCount(channelConfig), sampleRate, getBitSizeOfFormat(audioFormat));

            if (result) {
                try {
                    // startRecording throws IllegalStateException when the AudioRecord did not
                    // initialize, and that is turned into a false result.
                    audioRecord.startRecording();
                } catch (IllegalStateException e) {
                    result = false;
                }
            }
            if (result) {
                // Cleared before the thread starts so that a stop requested in an earlier session
                // does not end this one at once.
                needStopThread.set(false);
                loopThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loop();
                    }
                });
                loopThread.start();
            } else {
                audioRecord.release();
                pcmAudioHelper.closeWaveFile();
            }
        }
        return result;
    }

    /**
     * A read that returns 0 or a negative error code, or a failed file write, ends the loop with
     * an error; otherwise it stops only when the stop flag is seen between reads.
     */
    private void loop() {
        boolean haveError = false;

        while (!haveError && !needStopThread.get()) {
            int count = audioRecord.read(audioBuffer, 0, audioBuffer.length);
            if (count <= 0 || !pcmAudioHelper.writeSomeSamples(audioBuffer, count)) {
                haveError = true;
                break;
            } else {
                statusListener.onReceiveData(audioBuffer, count);
            }
        }
        // Cleanup runs on every exit, and onStopRecord reports success only when no error occurred
        // and the header sizes were patched.
        audioRecord.release();
        boolean success = pcmAudioHelper.closeWaveFile();
        statusListener.onStopRecord(!haveError && success);
    }

    /**
     * Only requests the stop: the current read finishes first, and completion is signalled later
     * through onStopRecord.
     */
    public void stopRecordAudio() {
        needStopThread.set(true);
    }

    /**
     * encodeFile returning 0 counts as success; any other value is reported as a failed encode.
     */
    private void doEncode() {
        PCMtoAACToFileEncoder encoder = new PCMtoAACToFileEncoder();
        int result = encoder.encodeFile(wavePath, aacPath);
        if (result == 0) {
            statusListener.onEncoded(true);
        } else {
            statusListener.onEncoded(false);
        }
    }

    /**
     * Returns at once; each call starts its own thread, which runs the conversion and the
     * onEncoded callback.
     */
    public void encode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                doEncode();
            }
        }).start();
    }

}
