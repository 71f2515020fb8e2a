/*
 * Writes 16-bit PCM samples to a WAV file with a 44-byte header. startWaveFile builds a Header
 * with a zero data size, opens a buffered SpecialOutputStream in native byte order and writes the
 * header. writeSomeSamples appends samples and grows the data size. closeWaveFile closes the
 * stream and patches the RIFF and data sizes in place with a RandomAccessFile. The calls must come
 * in that order on one instance, since each relies on the header, stream and path set by
 * startWaveFile.
 */
package com.mirabex.media.encoder;

import com.axhive.logging.LogFactory;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PCMAudioHelper {

    /**
     * Fields of the RIFF/WAVE header; the char arrays are written one byte per char, and only the
     * four instance fields vary per file.
     */
    public static class Header {
        public static final char[] chunkId = {'R', 'I', 'F', 'F'};
        public static final char[] format = {'W', 'A', 'V', 'E'};
        public static final char[] subchunk1Id = {'f', 'm', 't', ' '};
        public static final char[] subchunk2Id = {'d', 'a', 't', 'a'};
        public static final int subchunk1Size = 16;
        public static final short audioFormat = 1;
        public short numChannels;
        public int sampleRate;
        public short bitsPerSample;
        public int subchunk2Size;

        /**
         * The RIFF size counts everything after its own field: 4 bytes for WAVE, 8 plus 16 for the
         * fmt chunk and 8 for the data chunk header make 36, plus the sample bytes.
         */
        public int getChunkSize() {
            return subchunk2Size + 36;
        }

        /**
         * Bytes per second; for 44100 Hz mono 16-bit audio this is 44100 * 1 * 16 / 8 = 88200.
         */
        public int getByteRate() {
            return sampleRate * numChannels * bitsPerSample / 8;
        }

        /**
         * Bytes per sample frame, for example 1 * 16 / 8 = 2 for mono 16-bit audio.
         */
        public short getBlockAlign() {
            return (short) (numChannels * bitsPerSample / 8);
        }

        /**
         * Writes the 44 header bytes in field order, which puts the RIFF size at byte offset 4 and
         * the data size at offset 40, the offsets that closeWaveFile later overwrites.
         */
        private void save(SpecialOutputStream stream) throws IOException {
            stream.writeByte((byte) chunkId[0]);
            stream.writeByte((byte) chunkId[1]);
            stream.writeByte((byte) chunkId[2]);
            stream.writeByte((byte) chunkId[3]);
            stream.writeInt(getChunkSize());

            stream.writeByte((byte) format[0]);
            stream.writeByte((byte) format[1]);
            stream.writeByte((byte) format[2]);
            stream.writeByte((byte) format[3]);

            stream.writeByte((byte) subchunk1Id[0]);
            stream.writeByte((byte) subchunk1Id[1]);
            stream.writeByte((byte) subchunk1Id[2]);
            stream.writeByte((byte) subchunk1Id[3]);
            stream.writeInt(subchunk1Size);

            stream.writeShort(audioFormat);
            stream.writeShort(numChannels);
            stream.writeInt(sampleRate);
            stream.writeInt(getByteRate());
            stream.writeShort(getBlockAlign());
            stream.writeShort(bitsPerSample);

            stream.writeByte((byte) subchunk2Id[0]);
            stream.writeByte((byte) subchunk2Id[1]);
            stream.writeByte((byte) subchunk2Id[2]);
            stream.writeByte((byte) subchunk2Id[3]);
            stream.writeInt(subchunk2Size);
        }

    }

    /**
     * Writes multi-byte values in a fixed byte order through one reusable ByteBuffer per width, so
     * concurrent calls on one instance would share those buffers.
     */
    public static class SpecialOutputStream extends FilterOutputStream {
        private ByteBuffer buffer2;
        private ByteBuffer buffer4;
        private ByteBuffer buffer8;

        public SpecialOutputStream(OutputStream out, ByteOrder byteOrder) {
            super(out);
            buffer2 = ByteBuffer.allocate(2);
            buffer2.order(byteOrder);
            buffer4 = ByteBuffer.allocate(4);
            buffer4.order(byteOrder);
            buffer8 = ByteBuffer.allocate(8);
            buffer8.order(byteOrder);
        }

        /**
         * putShort moves the position to 2 and the whole array is written; flip then resets the
         * position to 0 with limit 2, so the next put overwrites the same two bytes.
         */
        public void writeShort(short value) throws IOException {
            buffer2.putShort(value);
            out.write(buffer2.array());
            ((Buffer) buffer2).flip();
        }

        /**
         * Uses the same put, write and flip cycle as writeShort, with a 4-byte buffer.
         */
        public void writeInt(int value) throws IOException {
            buffer4.putInt(value);
            out.write(buffer4.array());
            ((Buffer) buffer4).flip();
        }

        public void writeLong(long value) throws IOException {
            buffer8.putLong(value);
            out.write(buffer8.array());
            ((Buffer) buffer8).flip();
        }

        public void writeByte(byte value) throws IOException {
            out.write(value);
        }
    }

    private Header header;
    private SpecialOutputStream outputStream;
    private String path;

    /**
     * Returns false when the file cannot be opened or the header cannot be written, and in the
     * second case the stream is closed here. The data size starts at 0, and closeWaveFile sets the
     * real value.
     */
    public boolean startWaveFile(String outputFileName, int channelCount, int sampleRate, int bitPerSample) {
        boolean isOk = false;

        header = new Header();
        header.bitsPerSample = (short) bitPerSample;
        header.numChannels = (short) channelCount;
        header.sampleRate = sampleRate;
        header.subchunk2Size = 0;

        path = outputFileName;
        try {
            outputStream = new SpecialOutputStream(new BufferedOutputStream(new FileOutputStream(outputFileName)),
                    ByteOrder.nativeOrder());
        } catch (FileNotFoundException e) {
            LogFactory.get().e(PCMAudioHelper.class, "Fail to open file: " + outputFileName, e);
            return isOk;
        }
        try {
            header.save(outputStream);
            isOk = true;
        } catch (IOException e) {
            try {
                outputStream.close();
            } catch (IOException e1) {
                LogFactory.get().e(PCMAudioHelper.class, "Fail to save header", e1);
            }
        }

        return isOk;
    }

    /**
     * Writes the first count samples one at a time and then flushes, so a write failure surfaces
     * here. The data size grows by 2 bytes per sample only after the flush succeeds, so 1024
     * samples add 2048 bytes. Returns false on any exception.
     */
    public boolean writeSomeSamples(short[] audioBuffer, int count) {
        boolean isOk = true;
        try {
            for (int i = 0; i < count; i++) {
                outputStream.writeShort(audioBuffer[i]);
            }
            outputStream.flush();
            header.subchunk2Size += count * (Short.SIZE / Byte.SIZE);
        } catch (Exception ex) {
            isOk = false;
            LogFactory.get().e(PCMAudioHelper.class, "Fail to save samples", ex);
        }
        return isOk;
    }

    /**
     * Closing flushes the buffered data, so the file is complete before it is reopened; the size
     * fields are patched only if that close succeeded.
     */
    public boolean closeWaveFile() {
        boolean isOk = true;
        try {
            outputStream.close();
        } catch (Exception e) {
            LogFactory.get().e(PCMAudioHelper.class, "Fail to close output file");
            isOk = false;
        }
        if (isOk) {
            try {
                // RandomAccessFile writes big-endian, the header is little-endian
                RandomAccessFile f = new RandomAccessFile(path, "rw");
                // Offset 4 holds the RIFF chunk size and offset 40 the data size, matching the
                // layout written by Header.save.
                f.seek(4);
                f.writeInt(Integer.reverseBytes(header.getChunkSize()));
                f.seek(40);
                f.writeInt(Integer.reverseBytes(header.subchunk2Size));
                f.close();
            } catch (Exception ex) {
                LogFactory.get().e(PCMAudioHelper.class, "Fail to update file");
                isOk = false;
            }
        }

        System.gc();
        return isOk;
    }

}
