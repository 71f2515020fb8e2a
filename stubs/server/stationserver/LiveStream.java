/*
 * Serves one MP3 clip as an endless stream on a loopback socket, giving each client its own daemon
 * thread. The clip is stripped of its ID3 tags and looped, and the sending is paced to the bit
 * rate found in its first layer III frame header. A client that asks for ICY metadata gets a title
 * block after every META_INTERVAL bytes.
 */
package stationserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * Part of the station web service stand-in (see StationServer): the station's live stream, an
 * endless MP3 stream in the Shoutcast/Icecast manner. A client that sends "Icy-MetaData: 1" gets
 * an "icy-metaint" header and, every that many bytes, a metadata block with
 * StreamTitle='Artist - Title'; of the current track. The MP3 clip of the data set is looped at
 * its own bit rate.
 *
 * It listens on its own port (the main port + 1), as Shoutcast servers do, because the JDK's
 * HttpServer capitalises header names ("Icy-metaint") while stream clients look the header up
 * as icy-metaint; the main server redirects /live.mp3 here.
 */
final class LiveStream {

    static final int META_INTERVAL = 8192;
    /** Seconds sent at once when a client connects, so that its buffer fills. */
    private static final int HEAD_START_SECONDS = 4;

    private final ServerSocket serverSocket;
    private final byte[] clip;
    private final int bytesPerSecond;
    private final String stationName;
    private final Supplier<String> currentTitle;
    private volatile boolean running = true;

    LiveStream(int port, byte[] mp3Clip, String stationName, Supplier<String> currentTitle) throws IOException {
        this.clip = stripTags(mp3Clip);
        this.bytesPerSecond = bitRate(clip) / 8;
        this.stationName = stationName;
        this.currentTitle = currentTitle;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "live-stream-" + port());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void accept() {
        while (running) {
            try {
                final Socket socket = serverSocket.accept();
                Thread listener = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "live-listener");
                listener.setDaemon(true);
                listener.start();
            } catch (IOException e) {
                if (running) {
                    StationServer.log("live stream: accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String requestLine = readLine(in);
            boolean wantsMetadata = false;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("icy-metadata:") && lower.substring(13).trim().equals("1")) {
                    wantsMetadata = true;
                }
            }
            OutputStream out = socket.getOutputStream();
            if (requestLine == null || !requestLine.matches("(GET|HEAD) /live\\.mp3(\\?.*)? HTTP/1\\.[01]")) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return;
            }
            StationServer.log("live stream: listener connected, metadata " + wantsMetadata);
            StringBuilder head = new StringBuilder("HTTP/1.0 200 OK\r\n")
                    .append("Content-Type: audio/mpeg\r\n")
                    .append("icy-name: ").append(stationName).append("\r\n")
                    .append("icy-br: ").append(bytesPerSecond * 8 / 1000).append("\r\n");
            if (wantsMetadata) {
                head.append("icy-metaint: ").append(META_INTERVAL).append("\r\n");
            }
            head.append("Cache-Control: no-cache\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (requestLine.startsWith("HEAD")) {
                out.flush();
                return;
            }
            stream(out, wantsMetadata);
        } catch (IOException e) {
            StationServer.log("live stream: listener gone (" + e.getMessage() + ")");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Loops the clip at its bit rate, with a metadata block every META_INTERVAL bytes. */
    private void stream(OutputStream out, boolean withMetadata) throws IOException, InterruptedException {
        long start = System.currentTimeMillis();
        long sent = 0;
        int clipPos = 0;
        int untilMeta = META_INTERVAL;
        String lastTitle = null;
        byte[] chunk = new byte[1024];
        while (running) {
            int n = chunk.length;
            if (withMetadata) {
                n = Math.min(n, untilMeta);
            }
            for (int i = 0; i < n; i++) {
                chunk[i] = clip[clipPos];
                clipPos = (clipPos + 1) % clip.length;
            }
            out.write(chunk, 0, n);
            sent += n;
            if (withMetadata) {
                untilMeta -= n;
                if (untilMeta == 0) {
                    String title = currentTitle.get();
                    if (!title.equals(lastTitle)) {
                        out.write(metadataBlock(title));
                        lastTitle = title;
                    } else {
                        out.write(0);
                    }
                    untilMeta = META_INTERVAL;
                }
            }
            out.flush();
            long due = start + (sent * 1000L / bytesPerSecond) - HEAD_START_SECONDS * 1000L;
            long wait = due - System.currentTimeMillis();
            if (wait > 0) {
                Thread.sleep(wait);
            }
        }
    }

    static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title.replace("'", "`") + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = Math.min(255, (text.length + 15) / 16);
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, blocks * 16));
        return block;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("ISO-8859-1");
    }

    /** Drops an ID3v2 tag in front and an ID3v1 tag at the end, so the loop joins frame to frame. */
    private static byte[] stripTags(byte[] mp3) {
        int from = 0;
        int to = mp3.length;
        if (to > 10 && mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3') {
            from = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
        }
        if (to - from > 128 && mp3[to - 128] == 'T' && mp3[to - 127] == 'A' && mp3[to - 126] == 'G') {
            to -= 128;
        }
        byte[] frames = new byte[to - from];
        System.arraycopy(mp3, from, frames, 0, frames.length);
        return frames;
    }

    /** The bit rate (bits per second) in the header of the first MPEG audio layer III frame. */
    private static int bitRate(byte[] mp3) {
        int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
        for (int i = 0; i + 3 < mp3.length; i++) {
            if ((mp3[i] & 0xff) == 0xff && (mp3[i + 1] & 0xe6) == 0xe2) {
                boolean isMpeg1 = (mp3[i + 1] & 0x18) == 0x18;
                int index = (mp3[i + 2] & 0xf0) >> 4;
                int kbps = isMpeg1 ? mpeg1[index] : mpeg2[index];
                if (kbps > 0) {
                    return kbps * 1000;
                }
            }
        }
        throw new IllegalArgumentException("no MPEG layer III frame in the live clip");
    }
}
