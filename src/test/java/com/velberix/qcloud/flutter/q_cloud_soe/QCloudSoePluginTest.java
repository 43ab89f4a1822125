/*
 * Drives the SOE plugin over its Flutter method channel, using the engine of a real MainActivity,
 * and collects the event channel's events in order. Realtime evaluation reads a scripted
 * microphone, while recording evaluation takes the PCM bytes it is given. The tests check event
 * order, tagging with the voice id, error codes for bad calls, release of a microphone that fails
 * to start, and coercion of API parameters.
 */
package com.velberix.qcloud.flutter.q_cloud_soe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.os.Parcel;

import com.example.inputbaby_app.DartSide;
import com.example.inputbaby_app.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class QCloudSoePluginTest {
    private static final String CHANNEL = "q_cloud_soe";
    private final DartSide.Events events = new DartSide.Events();
    private BinaryMessenger messenger;

    @Before
    public void setUp() {
        // Building and setting up the activity creates the Flutter engine whose messenger carries
        // the plugin's channels.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // The listener is registered before any call, so no event is missed.
        messenger.listen("q_cloud_soe/soe_events", null, events);
    }

    @After
    public void tearDown() {
        // Clears the scripted audio source so the next test's recorder does not read it.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Valid baseline arguments. The extra pairs override or add entries, as in args("appId", 0).
     * The values are copied into a HashMap because Map.of is immutable.
     */
    private static Map<String, Object> args(Object... extra) {
        Map<String, Object> args = new HashMap<>(Map.of("appId", 1300000000, "secretId", "id", "secretKey", "key",
                "sessionVoiceId", "voice-1", "apiParams", Map.of("RefText", "hello")));
        for (int i = 0; i < extra.length; i += 2) {
            args.put((String) extra[i], extra[i + 1]);
        }
        return args;
    }

    /** Microphone: loud chunks first, then silence; each read takes a few milliseconds. */
    private static void microphone(int loudReads) {
        // Counts reads across calls. The first loudReads chunks are filled with 8000 and later
        // ones with 0.
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, reads.getAndIncrement() < loudReads ? (short) 8000 : 0);
                try {
                    Thread.sleep(2);
                } catch (InterruptedException ignored) {
                }
                // Reports the whole requested size as read.
                return size;
            }
        });
    }

    /** A microphone that another app holds: the recorder fails to initialize. */
    @Implements(AudioRecord.class)
    public static class BusyMicrophone {
        /**
         * Counts release calls. It is static, so the assertion expects this to be the only test
         * that releases a recorder under this shadow.
         */
        static int released;

        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int audioFormat, int bufferSize, int[] session, Parcel source,
                long nativeRecord, int sharedHistoryMs, int halFlags) {
            // Returning ERROR makes the recorder's native setup fail, so it never initializes.
            return AudioRecord.ERROR;
        }

        @Implementation
        public void native_release() {
            released++;
        }
    }

    private Map<String, Object> awaitEvent(String name) {
        // Waits for an event with this name and returns the first one, even if more with that name
        // follow.
        DartSide.await(() -> events.names().contains(name));
        return events.events.get(events.names().indexOf(name));
    }

    @Test
    public void realtimeEvaluationReportsEveryEventWithTheVoiceId() throws Exception {
        // Three loud chunks, then silence, so a vad event can occur before recording stops.
        microphone(3);
        DartSide.Reply start = DartSide.call(messenger, CHANNEL, "startRealtimeEvaluation",
                args("callbackAudioData", true, "vadInterval", 300));
        assertTrue(start.done());
        JSONObject result = new JSONObject((String) awaitEvent("finish").get("msg"));
        List<String> names = events.names();
        for (String name : List.of("recordStart", "audioData", "volume", "vad", "recordStop")) {
            assertTrue(name, names.contains(name));
        }
        // The vad event must come before recordStop.
        assertTrue(names.indexOf("vad") < names.indexOf("recordStop"));
        for (Map<String, Object> event : events.events) {
            assertEquals("voice-1", event.get("voice_id"));
        }
        // The result echoes RefText from apiParams. MaxVolumeDb stays above 70 because of the loud
        // samples.
        assertEquals("hello", result.getString("RefText"));
        assertTrue(result.getDouble("MaxVolumeDb") > 70);
    }

    @Test
    public void recordingEvaluationEvaluatesTheGivenBytes() throws Exception {
        // 6400 bytes of 16-bit PCM make 3200 samples. 200 ms for them works out to 16000 samples
        // per second.
        DartSide.call(messenger, CHANNEL, "startRecordingEvaluation", args("pcmData", new byte[6400]));
        JSONObject result = new JSONObject((String) awaitEvent("finish").get("msg"));
        assertEquals(3200, result.getInt("SampleCount"));
        assertEquals(200, result.getInt("AudioLengthMs"));

        // Without pcmData the start fails with this code. Stopping when nothing is running fails
        // as well.
        assertEquals("start_recording_failed",
                DartSide.call(messenger, CHANNEL, "startRecordingEvaluation", args()).code);
        assertEquals("no_active_evaluation",
                DartSide.call(messenger, CHANNEL, "stopEvaluation", Map.of("voiceId", "voice-1")).code);
        // With appId 0 the call starts, but the failure comes back as an "error" event whose
        // serverException mentions AuthFailure.
        DartSide.call(messenger, CHANNEL, "startRecordingEvaluation", args("appId", 0, "pcmData", new byte[2]));
        assertTrue(((String) awaitEvent("error").get("serverException")).contains("AuthFailure"));
    }

    @Test
    public void stopAndCancelCheckTheVoiceId() {
        assertEquals("no_active_evaluation",
                DartSide.call(messenger, CHANNEL, "cancelEvaluation", Map.of("voiceId", "voice-1")).code);
        // A missing voice id or app id fails the start synchronously, so nothing is active and
        // stop finds no evaluation.
        Map<String, Object> noVoice = args();
        noVoice.remove("sessionVoiceId");
        assertEquals("start_realtime_failed", DartSide.call(messenger, CHANNEL, "startRealtimeEvaluation", noVoice).code);
        Map<String, Object> noAppId = args();
        noAppId.remove("appId");
        assertEquals("start_realtime_failed", DartSide.call(messenger, CHANNEL, "startRealtimeEvaluation", noAppId).code);
        assertEquals("no_active_evaluation",
                DartSide.call(messenger, CHANNEL, "stopEvaluation", Map.of("voiceId", "voice-1")).code);

        // Every read is loud, so recording goes on until it is stopped or cancelled.
        microphone(Integer.MAX_VALUE);
        DartSide.call(messenger, CHANNEL, "startRealtimeEvaluation", args());
        // Stop with another voice id is refused. Cancel with the right id succeeds with no error
        // code and emits "cancelled", after which nothing is active.
        assertEquals("voice_id_mismatch",
                DartSide.call(messenger, CHANNEL, "stopEvaluation", Map.of("voiceId", "other")).code);
        DartSide.Reply cancel = DartSide.call(messenger, CHANNEL, "cancelEvaluation", Map.of("voiceId", "voice-1"));
        assertEquals(null, cancel.code);
        assertEquals("voice-1", awaitEvent("cancelled").get("voice_id"));
        assertEquals("no_active_evaluation",
                DartSide.call(messenger, CHANNEL, "cancelEvaluation", Map.of("voiceId", "voice-1")).code);
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aMicrophoneThatFailsToInitializeIsReleased() {
        DartSide.call(messenger, CHANNEL, "startRealtimeEvaluation", args());
        assertTrue(((String) awaitEvent("error").get("clientException")).contains("AUDIO_RECORD_INIT_FAILED"));
        // The recorder that failed to initialize is released exactly once.
        assertEquals(1, BusyMicrophone.released);
    }

    @Test
    public void apiParamsAreSortedAndCoerced() {
        // Raw map with a float, two booleans, a null value and a non-String key.
        Map<Object, Object> raw = new HashMap<>();
        raw.put("b", true);
        raw.put("a", 1.5f);
        raw.put("c", null);
        raw.put(7, "x");
        raw.put("d", false);
        TreeMap<String, Object> params = SoeApiParamsCodec.INSTANCE.treeMapFromFlutter(raw);
        // Keys come out sorted, and the null value and the non-String key are dropped. The float
        // becomes the double 1.5, true becomes 1 and false becomes 0.
        assertEquals(List.of("a", "b", "d"), List.copyOf(params.keySet()));
        assertEquals(1.5d, params.get("a"));
        assertEquals(1, params.get("b"));
        assertEquals(0, params.get("d"));
    }
}
