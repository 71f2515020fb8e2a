/*
 * Checks what parsers from the injected ParserFactory return for malformed, empty, partial or
 * non-JSON input: null for broken or empty CurrentMaster JSON, and default-filled models for the
 * alarm, user, cell and upload-result types. One test serves a single truncated chunked HTTP
 * answer from a loopback socket on its own thread. It then waits on a queue to see which
 * DataCallback method MirabexHttpUtils calls. The last test checks that an RSS stream cut off
 * mid-tag keeps the items read before the cut.
 */
package com.mirabex.tunekast3.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

/**
 * What the parsers give for bad, empty and incomplete input.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserErrorsTest {

    /**
     * Taken from the RoboGuice injector of the Robolectric application, so the parsers are wired
     * as the app wires them; each getParser call looks a parser up by model class.
     */
    private final ParserFactory parsers = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(ParserFactory.class);

    @Test
    public void badOrEmptyJsonGivesNoModel() {
        // The array bracket is never closed, and the parser gives null rather than a partial
        // model; the empty string on the next line gives null as well.
        assertNull(parsers.getParser(CurrentMaster.class).parse("{\"items\":[}"));
        assertNull(parsers.getParser(CurrentMaster.class).parse(""));
        // nothing stored yet: the alarm and the sender form start empty instead
        AlarmSetup alarm = (AlarmSetup) parsers.getParser(AlarmSetup.class).parse(null);
        // A null input still yields an AlarmSetup, with no alarm set and -1 as its hour.
        assertFalse(alarm.isAlarmSet());
        assertEquals(-1, alarm.getAlarmHour());
        // For UserInfo even the empty string produces a non-null model.
        assertNotNull(parsers.getParser(UserInfo.class).parse(""));
    }

    @Test
    public void missingKeysReadAsEmpty() {
        // The first item is an empty object and the second has only cell_text, yet both items are
        // built.
        CommonCellMaster cells = (CommonCellMaster) parsers.getParser(CommonCellMaster.class).parse("{\"items\":[{},{\"cell_text\":\"x\"}]}");
        // A key missing from the item reads as the empty string, not null.
        assertEquals("", cells.getItem(0).getCellAtnUrl());
        // equals and hashCode need every field set
        assertFalse(cells.getItem(0).equals(cells.getItem(1)));
        // Calling hashCode on the all-default item must not throw, and it gives the same value on
        // each call.
        assertEquals(cells.getItem(0).hashCode(), cells.getItem(0).hashCode());
        // "{}" with no items array gives an empty model rather than null.
        CurrentMaster current = (CurrentMaster) parsers.getParser(CurrentMaster.class).parse("{}");
        assertEquals(0, current.getSize());
        // The poll interval is scaled by 1000 elsewhere (300 becomes 300000), so a missing value
        // stays 0.
        assertEquals(0, current.getAdInterstitialPoll());
    }

    @Test
    public void anAnswerCutOffMidwayIsAnErrorAndNotData() throws Exception {
        // Port 0 lets the system pick a free port, with a backlog of one, bound to loopback;
        // try-with-resources closes the server when the test ends.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The serving thread accepts exactly one connection and writes a 200 header and the
            // chunk-size line. It then writes a 29-byte body and lets try-with-resources close the
            // socket, which ends the answer early.
            Thread answer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // The request is read once and thrown away; its content is not checked.
                    socket.getInputStream().read(new byte[4096]);
                    // the chunk promises 256 bytes and the connection drops after the first ones
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\n"
                            + "{\"items\":[{\"cell_text\":\"x\"}]}").getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            });
            // Even before accept runs, the listening socket can queue the client's connection, as
            // its backlog of one allows.
            answer.start();
            // Capacity one: the first callback fills it, and a second add would throw
            // IllegalStateException on the callback's thread.
            ArrayBlockingQueue<String> heard = new ArrayBlockingQueue<>(1);
            // The callback may run on another thread, so each outcome is handed over through the
            // blocking queue instead of a plain field.
            RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(MirabexHttpUtils.class).getCommonCells(
                    "http://127.0.0.1:" + server.getLocalPort() + "/cells", null, new DataCallback<CommonCellMaster>() {
                        @Override
                        public void onReady(CommonCellMaster data) {
                            heard.add("ready");
                        }

                        @Override
                        public void onError(Exception e) {
                            heard.add("error");
                        }

                        @Override
                        public void onTimeout(SocketTimeoutException e) {
                            // A timeout is reported apart from other errors, so the test passes
                            // only if the cut-off body comes back through onError.
                            heard.add("timeout");
                        }
                    });
            // poll returns null after 20 seconds with no callback, so a hang fails the assertion
            // instead of blocking the test run.
            assertEquals("error", heard.poll(20, TimeUnit.SECONDS));
            // Joining lets the serving thread finish before the try block closes the server
            // socket.
            answer.join();
        }
    }

    @Test
    public void uploadAnswers() {
        // One parser instance is reused for all four inputs.
        Parser<?> parser = parsers.getParser(UploadAudioResultParser.UploadAudioResult.class);
        UploadAudioResultParser.UploadAudioResult ok = (UploadAudioResultParser.UploadAudioResult)
                parser.parse("{\"result_code\":0,\"result_description\":\"Thank you\"}");
        // A result_code of 0 counts as success.
        assertTrue(ok.isSuccess());
        UploadAudioResultParser.UploadAudioResult refused = (UploadAudioResultParser.UploadAudioResult)
                parser.parse("{\"result_code\":3,\"result_description\":\"Too long\"}");
        // The non-zero code 3 counts as failure, and its description is still kept.
        assertFalse(refused.isSuccess());
        assertEquals("Too long", refused.getResultDescription());
        // A non-JSON body such as an HTML error page gives a non-null result with code -1 instead
        // of throwing.
        UploadAudioResultParser.UploadAudioResult broken = (UploadAudioResultParser.UploadAudioResult) parser.parse("<html>502</html>");
        assertFalse(broken.isSuccess());
        assertEquals(-1, broken.getResultCode());
        // Null input likewise gives a non-null, unsuccessful result.
        assertFalse(((UploadAudioResultParser.UploadAudioResult) parser.parse(null)).isSuccess());
    }

    @Test
    public void brokenFeedKeepsTheItemsReadBeforeTheFault() {
        RssChannel channel = new RssChannel();
        // The channel is passed in and filled in place, so it can be inspected after parsing
        // stops; the stream ends inside the second item's closing title tag.
        new RssChannelParser().parserChannelFromStream(new ByteArrayInputStream(
                "<rss><channel><item><title>One</title></item><item><title>Two</ti".getBytes()), "http://h/rss", channel, Integer.MAX_VALUE);
        // Only the complete first item is kept; the second, cut off in its title, is not added.
        assertEquals(1, channel.getItems().size());
        assertEquals("One", channel.getItem(0).getTitle());
    }
}
