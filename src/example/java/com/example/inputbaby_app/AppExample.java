/*
 * Starts a local HTTP server and the activity, then sends one method call on each of three plugin
 * channels through DartSide and prints each reply. It then waits for a finish event on the
 * evaluation event channel. The event sink is registered before the evaluation call, so events
 * that call produces land in its list. The activity is torn down before the server stops.
 */
package com.example.inputbaby_app;

import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Starts the app under Robolectric and plays the Dart side: one call on each channel, replies
 * printed. Run: mvn -B -q test -Dtest=AppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port; the URL below reads it back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every request with the seven bytes of "picture", typed image/png, which print
        // below shows as body=picture.
        server.createContext("/cover.png", exchange -> {
            byte[] body = "picture".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // setup() drives the activity through create, start and resume, after which its engine's
        // channels have handlers.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        DartSide.Events events = new DartSide.Events();
        messenger.listen("q_cloud_soe/soe_events", null, events);

        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png";
        print("image_fetch fetch", DartSide.call(messenger, "com.velberix.picturebook/image_fetch", "fetch",
                Map.of("id", "cover", "url", url)));
        print("apk_installer canRequestPackageInstalls",
                DartSide.call(messenger, "apk_installer", "canRequestPackageInstalls", null));
        print("q_cloud_soe startRecordingEvaluation", DartSide.call(messenger, "q_cloud_soe",
                "startRecordingEvaluation", Map.of("appId", 1300000000, "secretId", "id", "secretKey", "key",
                        "sessionVoiceId", "voice-1", "pcmData", new byte[32000],
                        "apiParams", Map.of("RefText", "apple"))));
        // Runs the main looper until an event named finish has been collected, failing after ten
        // seconds.
        DartSide.await(() -> events.names().contains("finish"));
        // indexOf finds the first finish name; events are only ever appended, so the same index
        // picks that map out of events.
        System.out.println("q_cloud_soe/soe_events finish -> " + events.events.get(events.names().indexOf("finish")));
        // Ending the lifecycle removes the channel handlers, as MainActivityTest checks, before
        // the server goes away.
        controller.pause().stop().destroy();
        server.stop(0);
        System.out.println("MainActivity destroyed");
    }

    /**
     * Turns a reply into one line: an error code wins, then notImplemented, then a null value
     * printed as success, else the value itself.
     */
    private static void print(String what, DartSide.Reply reply) {
        Object answer = reply.code != null ? "error " + reply.code
                : reply.notImplemented ? "notImplemented" : reply.value == null ? "success" : reply.value;
        // Any map reply is read as a fetch result with status, contentType and bodyBytes; the
        // fetch above prints as status=200 contentType=image/png body=picture.
        if (answer instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) answer;
            answer = "status=" + map.get("status") + " contentType=" + map.get("contentType")
                    + " body=" + new String((byte[]) map.get("bodyBytes"));
        }
        System.out.println(what + " -> " + answer);
    }
}
