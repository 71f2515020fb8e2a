/*
 * Opens and reopens the input stream of an audio source for a reconnecting reader, retrying failed
 * attempts with pacing up to an error limit. tryCreateStream connects either to a URL, asking for
 * Icy metadata and recording the metadata interval and content type, or to a local file path. When
 * the tester service enables saving, it wraps the stream in an AudioSaverStream. read pulls bytes
 * through the saver or the raw stream, and closeStream, clearStream and isStreamClear let the
 * caller take the connection down before the next tryCreateStream.
 */
package com.mirabex.media.utils;

import android.content.Context;

import com.mirabex.media.AudioSaverStream;
import com.axhive.logging.LogFactory;
import com.axhive.utils.TesterServiceAccessor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class NetworkStreamProvider implements ReconnectingStreamProvider {

    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int RECONNECTION_TIMEOUT = 2000;
    private static final boolean SET_TK5_USER_AGENT = false;
    private static final boolean SET_EMPTY_USER_AGENT = false;

    private InputStream stream = null;
    private int metaDataOffset;
    /**
     * Counts successful connections, not failed attempts.
     */
    private int reconnections;
    /**
     * Failed attempts across all tryCreateStream calls; this class only ever increments it, so
     * maxErrors bounds the total over the provider's lifetime.
     */
    private int nowErrors;
    private int maxErrors;
    private String url;
    private String contentType;
    /**
     * Guards contentType apart from the instance monitor, so getContentType never waits on a
     * read() blocked inside synchronized code.
     */
    private Object contentTypeLocker = new Object();
    private final static boolean DEBUG = false;
    /**
     * Set at each successful connect; read() uses it to choose between saverStream and stream.
     */
    private boolean saveStream;
    private AudioSaverStream saverStream = null;
    private Context context;

    public NetworkStreamProvider(String url, int maxErrors, Context context) {
        this.url = url;
        this.maxErrors = maxErrors;
        this.context = context;
        metaDataOffset = 0;
        nowErrors = 0;
        reconnections = 0;
    }

    /**
     * Loops until a connection succeeds, the error limit is reached or the retry sleep is
     * interrupted, and returns true only in the first case.
     */
    @Override
    public boolean tryCreateStream() {
        boolean complete = false;
        boolean result = false;
        while (!complete) {
            long now = Calendar.getInstance().getTimeInMillis();
            URLConnection cn = null;
            try {
                // A colon after the first character marks a URL with a scheme; anything else,
                // including a string that starts with a colon, is opened as a local file.
                if (url.indexOf(':') > 0) {
                    LogFactory.get().i(NetworkStreamProvider.class, "before opening stream");
                    URL realUrl = new URL(url);
                    cn = realUrl.openConnection();

                    // This request header asks a streaming server to interleave metadata; the
                    // icy-metaint response header then gives the number of audio bytes between
                    // metadata blocks, and 0 is stored when it is absent.
                    cn.addRequestProperty("Icy-MetaData", "1");
                    // The same 10-second limit applies to connecting and to each blocking read on
                    // the stream.
                    cn.setConnectTimeout(CONNECTION_TIMEOUT);
                    cn.setReadTimeout(CONNECTION_TIMEOUT);
                    cn.connect();
                    int offset = 0;
                    Map<String, List<String>> headers = cn.getHeaderFields();
                    if (headers != null && headers.containsKey("icy-metaint")) {
                        // A non-numeric value throws NumberFormatException, which the catch below
                        // treats as a failed attempt.
                        offset = Integer.parseInt(headers.get("icy-metaint").get(0));
                    }
                    setMetaDataOffset(offset);
                    String localContentType = cn.getContentType();
                    if (localContentType == null) {
                        localContentType = "UnknownContentType";
                    }
                    setContentType(localContentType);
                    stream = cn.getInputStream();
                } else {
                    stream = new FileInputStream(url);
                }
                reconnections++;
                LogFactory.get().i(NetworkStreamProvider.class,
                        "Connected to stream success. Metadata offset : " + metaDataOffset + ", Content type : " + contentType
                                + ", url :" + url);

                // Any saver left from an earlier connection is closed before a new one wraps the
                // fresh stream.
                saveStream = TesterServiceAccessor.get().isSaveStreamEnabled();
                if (saveStream) {
                    if (saverStream != null) {
                        saverStream.close();
                    }
                    saverStream = new AudioSaverStream(stream, context, url, getMetaDataOffset());
                }
                complete = true;
                result = true;

            } catch (Exception ioEx) {
                // A failure closes any open stream, disconnects an HTTP connection and clears
                // stream, so isStreamClear reports true until a later attempt succeeds.
                LogFactory.get().e(NetworkReconectingStream.class, "Can`t connect to url=" + url, ioEx);

                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException closeEx) {
                        LogFactory.get().e(NetworkStreamProvider.class, "Can`t close stream", closeEx);
                    }
                }
                if (cn instanceof HttpURLConnection) {
                    ((HttpURLConnection) cn).disconnect();
                }
                stream = null;
                nowErrors++;

                // Reaching maxErrors ends the loop with false; with a maxErrors of 0 or less, the
                // first failure already does so.
                if (nowErrors >= maxErrors) {
                    complete = true;
                    result = false;
                    LogFactory.get().i(NetworkStreamProvider.class, "too many errors");
                    continue;
                } else {
                    LogFactory.get().i(NetworkStreamProvider.class, "reconnecting");
                    long nowPlusDelta = Calendar.getInstance().getTimeInMillis();
                    long afterTry = nowPlusDelta - now;

                    // Attempts are spaced at least RECONNECTION_TIMEOUT apart, counted from their
                    // starts: a failure after 500 ms sleeps 1500 ms, while one that used the full
                    // 10-second timeout retries at once.
                    if (afterTry >= RECONNECTION_TIMEOUT) {
                        continue;
                    }

                    long timeToSleep = RECONNECTION_TIMEOUT - afterTry;
                    try {
                        Thread.sleep(timeToSleep);
                    } catch (InterruptedException iex) {
                        LogFactory.get().e(NetworkReconectingStream.class, "Interrupted while reconnecting", iex);
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Synchronized with closeStream, so a close cannot run in the middle of a read; passes on
     * whatever the underlying read returns, including -1 at end of stream.
     */
    @Override
    public synchronized int read(byte[] buffer, int offset, int length) throws Exception {
        int readed = 0;
        if (saveStream) {
            readed = saverStream.read(buffer, offset, length);
        } else {
            readed = stream.read(buffer, offset, length);
        }
        return readed;
    }

    /**
     * Closes the saver and the stream but keeps the stream reference, so isStreamClear stays false
     * until clearStream is called.
     */
    @Override
    public synchronized void closeStream() throws IOException {
        if (saverStream != null) {
            saverStream.close();
            saverStream = null;
        }
        if (stream != null) {
            stream.close();
        }

    }

    /**
     * Drops the reference without closing it, so closeStream must run first to release the
     * connection.
     */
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
        return metaDataOffset;
    }

    private void setMetaDataOffset(int metaDataOffset) {
        this.metaDataOffset = metaDataOffset;
    }

    @Override
    public int getReconnectionsCount() {
        return reconnections;
    }

    @Override
    public String getContentType() {
        synchronized (contentTypeLocker) {
            return contentType;
        }
    }

    public void setContentType(String contentType) {
        synchronized (contentTypeLocker) {
            this.contentType = contentType;
        }
    }

}
