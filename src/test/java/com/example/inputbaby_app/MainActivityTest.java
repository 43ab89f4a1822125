/*
 * Checks the activity's plugin lifecycle: after setup each listed channel has a handler and
 * answers a bad request as expected. After pause, stop and destroy, every handler is gone and the
 * activity holds no engine.
 */
package com.example.inputbaby_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velberix.ai.realtime.call.ai_realtime_call.AiRealtimeCallPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The first entry must stay the image fetch channel, which the fetch call below addresses by
     * index.
     */
    private static final String[] CHANNELS = {
            "com.velberix.picturebook/image_fetch", "apk_installer", "q_cloud_soe", "q_cloud_soe/soe_events"};

    @Test
    public void startAttachesEveryPluginAndDestroyRemovesTheirHandlers() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FlutterEngine engine = controller.get().getFlutterEngine();
        BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();
        for (String channel : CHANNELS) {
            assertTrue(channel, messenger.hasHandler(channel));
        }
        // The realtime call plugin is checked through the plugin registry rather than a channel.
        assertTrue(engine.getPlugins().has(AiRealtimeCallPlugin.class));
        // A fetch without url is refused as invalid_request, an unknown method gives
        // notImplemented, and stopping with no evaluation running gives no_active_evaluation.
        assertEquals("invalid_request", DartSide.call(messenger, CHANNELS[0], "fetch", Map.of("id", "a")).code);
        assertTrue(DartSide.call(messenger, "apk_installer", "nope", null).notImplemented);
        assertEquals("no_active_evaluation",
                DartSide.call(messenger, "q_cloud_soe", "stopEvaluation", Map.of("voiceId", "v")).code);

        // The messenger taken before destroy is queried again afterwards to see the handlers
        // removed.
        controller.pause().stop().destroy();
        for (String channel : CHANNELS) {
            assertFalse(channel, messenger.hasHandler(channel));
        }
        assertNull(controller.get().getFlutterEngine());
    }
}
