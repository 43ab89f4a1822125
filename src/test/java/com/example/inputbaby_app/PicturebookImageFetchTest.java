/*
 * Drives the image fetch channel against a local HTTP server with three paths. /img returns a
 * PNG-like body with headers, /missing a 404 with no body, and /hold blocks until released so a
 * fetch can be kept in flight. Two latches order the steps: held shows the request reached the
 * server, and release lets the held response go. The tests check the reply map and the refusal of
 * bad or duplicate requests. They also check that cancel or destroying the activity ends a pending
 * fetch with cancelled exactly once.
 */
package com.example.inputbaby_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PicturebookImageFetchTest {
    private static final String CHANNEL = "com.velberix.picturebook/image_fetch";
    /**
     * Seven bytes, so the reply's contentLength is the string "7".
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    /**
     * Counted down by a test or by tearDown to free the /hold handler.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down once a /hold request reaches the server.
     */
    private final CountDownLatch held = new CountDownLatch(1);
    /**
     * Written on the server's thread and read by the test thread, hence volatile.
     */
    private volatile String seenHeader;
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private BinaryMessenger messenger;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; fetch() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img", exchange -> {
            seenHeader = exchange.getRequestHeaders().getFirst("X-Token");
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.getResponseHeaders().add("ETag", "\"v1\"");
            exchange.sendResponseHeaders(200, PNG.length);
            exchange.getResponseBody().write(PNG);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            // Length -1 tells HttpServer there is no body, so the fetch sees zero body bytes.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/hold", exchange -> {
            held.countDown();
            try {
                // Waits at most ten seconds, so a test that never releases does not block the
                // server thread for good.
                release.await(10, TimeUnit.SECONDS);
                exchange.sendResponseHeaders(200, PNG.length);
                exchange.getResponseBody().write(PNG);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    @After
    public void tearDown() {
        // Releasing first lets a held handler finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    private Map<String, Object> fetch(String id, String path) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // Every fetch sends X-Token t1, which /img records in seenHeader.
        return Map.of("id", id, "url", url, "headers", Map.of("X-Token", "t1"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fetchAnswersStatusBodyHeadersAndTimings() {
        Map<String, Object> ok = (Map<String, Object>) DartSide.call(messenger, CHANNEL, "fetch", fetch("1", "/img")).value;
        assertEquals("t1", seenHeader);
        assertEquals(200, ok.get("status"));
        assertArrayEquals(PNG, (byte[]) ok.get("bodyBytes"));
        assertEquals("image/png", ok.get("contentType"));
        assertEquals("\"v1\"", ok.get("etag"));
        // The length header comes back as a string, not a number.
        assertEquals("7", ok.get("contentLength"));
        // completeMs is never earlier than headersMs.
        assertTrue((Long) ok.get("completeMs") >= (Long) ok.get("headersMs"));

        // A 404 is still a success reply carrying the status and an empty body, not an error.
        Map<String, Object> missing = (Map<String, Object>) DartSide.call(messenger, CHANNEL, "fetch", fetch("2", "/missing")).value;
        assertEquals(404, missing.get("status"));
        assertEquals(0, ((byte[]) missing.get("bodyBytes")).length);
    }

    @Test
    public void invalidRequestsAreRefused() {
        // An ftp URL is refused as invalid_request.
        assertEquals("invalid_request", DartSide.call(messenger, CHANNEL, "fetch",
                Map.of("id", "1", "url", "ftp://127.0.0.1/x")).code);
        // Left pending on /hold so the id is still in use when the second fetch with the same id
        // is tried.
        DartSide.Reply first = DartSide.send(messenger, CHANNEL, "fetch", fetch("same", "/hold"));
        assertEquals("invalid_request", DartSide.call(messenger, CHANNEL, "fetch", fetch("same", "/img")).code);
        DartSide.call(messenger, CHANNEL, "cancel", Map.of("id", "same"));
        // Cancelling by id ends the first fetch with cancelled.
        assertEquals("cancelled", first.code);
    }

    @Test
    public void cancelAnswersCancelledAndDropsTheLateReply() throws Exception {
        DartSide.Reply pending = DartSide.send(messenger, CHANNEL, "fetch", fetch("1", "/hold"));
        // Waiting for held makes sure the request is really in flight before it is cancelled.
        DartSide.await(() -> held.getCount() == 0);
        DartSide.Reply cancel = DartSide.call(messenger, CHANNEL, "cancel", Map.of("id", "1"));
        assertTrue(cancel.done());
        assertEquals("cancelled", pending.code);
        // Lets the server send its response after the cancel; the sleep and one more looper run
        // give a late reply time to arrive.
        release.countDown();
        Thread.sleep(200);
        DartSide.await(() -> true);
        // A count of 1 means the late response never completed the reply a second time.
        assertEquals(1, pending.count);
    }

    @Test
    public void finishingTheActivityCancelsPendingFetches() {
        DartSide.Reply pending = DartSide.send(messenger, CHANNEL, "fetch", fetch("1", "/hold"));
        DartSide.await(() -> held.getCount() == 0);
        // Destroying the activity answers the pending fetch with cancelled without any cancel
        // call.
        controller.pause().stop().destroy();
        assertEquals("cancelled", pending.code);
    }
}
