/*
 * Records from a ShadowAudioRecord that fills every read with a ramp of samples and stops once at
 * least 20000 samples have been reported. It then encodes and walks the AAC file frame by frame.
 * Recording and encoding each report through the StatusListener, and the test waits on those
 * events in a blocking queue. The frames must tile the file exactly, and their payloads must add
 * up to the WAV size less its header.
 */
package com.mirabex.media.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The recorder's job: microphone PCM to a WAV file, then the WAV to an AAC file of ADTS frames
 * (Robolectric's MediaCodec hands the PCM through, so each frame carries the PCM it was given).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderHelperTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recordedWaveIsEncodedToAdtsFrames() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
				for (int i = 0; i < size; i++) {
					// Each read returns all size samples requested, so the recorder always gets a
					// full buffer.
					audioData[offset + i] = (short) (i * 300);
				}
				return size;
			}
		});
		File wav = folder.newFile("message.wav");
		File aac = folder.newFile("message.aac");
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		final AtomicInteger samples = new AtomicInteger();
		AudioRecorderHelper recorder = new AudioRecorderHelper(wav.getPath(), aac.getPath(),
				new AudioRecorderHelper.StatusListener() {
					@Override
					public void onStopRecord(boolean success) {
						events.add("recorded " + success);
					}

					@Override
					public void onEncoded(boolean success) {
						events.add("encoded " + success);
					}

					@Override
					public void onReceiveData(short[] audioBuffer, int readCount) {
						samples.addAndGet(readCount);
					}
				});

		assertTrue(recorder.start());
		// Spins until the listener has counted at least 20000 samples.
		while (samples.get() < 20000) {
			Thread.sleep(10);
		}
		recorder.stopRecordAudio();
		assertEquals("recorded true", events.poll(10, TimeUnit.SECONDS));
		recorder.encode();
		assertEquals("encoded true", events.poll(10, TimeUnit.SECONDS));

		byte[] adts = Files.readAllBytes(aac.toPath());
		int position = 0;
		int payload = 0;
		while (position < adts.length) {
			// Each frame must open with the 12-bit syncword 0xFFF, the MPEG-4 ID bit at 0 and the
			// no-CRC bit at 1. The 0xf1 mask on the second byte keeps those bits and drops the two
			// layer bits.
			assertEquals(0xFFF1, ((adts[position] & 0xff) << 8) | (adts[position + 1] & 0xf1));
			// The 13-bit frame length, header included, spans bytes 3 to 5: the 2 low bits of byte
			// 3, all of byte 4 and the top 3 bits of byte 5.
			int length = ((adts[position + 3] & 0x03) << 11) | ((adts[position + 4] & 0xff) << 3) | ((adts[position + 5] & 0xff) >> 5);
			// A header without CRC is 7 bytes, so the rest of the frame is payload.
			payload += length - 7;
			position += length;
		}
		assertEquals(adts.length, position);
		// 44 bytes is the standard WAV header, so the payload total must equal the PCM bytes in
		// the WAV file.
		assertEquals(wav.length() - 44, payload);
	}
}
