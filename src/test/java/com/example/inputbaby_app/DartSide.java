/*
 * Acts as the Dart end of the method and event channels for tests. send posts a method call with a
 * fresh Reply; call also blocks in await until that reply completes; Events records what an event
 * channel emits. await keeps running the main looper, so replies and events posted there are
 * delivered while a test waits.
 */
package com.example.inputbaby_app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Plays the Dart side over the stand-in messenger: calls methods, collects replies and events. */
public final class DartSide {
    private DartSide() {
    }

    /**
     * Records the outcome of a method call. count tells how many times any of the three callbacks
     * ran, so a test can check a call was answered exactly once.
     */
    public static final class Reply implements MethodChannel.Result {
        /**
         * volatile because a reply may be completed from another thread while the test thread
         * polls done().
         */
        public volatile int count;
        public Object value;
        /**
         * Set only by error; the error message and details are not kept.
         */
        public String code;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            finish();
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            finish();
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            finish();
        }

        private void finish() {
            count++;
        }

        /**
         * True after the first of success, error or notImplemented.
         */
        public boolean done() {
            return count > 0;
        }
    }

    /**
     * Keeps each success event in arrival order; error and end of stream record nothing.
     */
    public static final class Events implements EventChannel.EventSink {
        /**
         * A synchronized list, since events may be added from another thread while names() reads
         * them.
         */
        public final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        @SuppressWarnings("unchecked")
        public void success(Object event) {
            // Every event is taken to be a map; names() reads its "event" key.
            events.add((Map<String, Object>) event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void endOfStream() {
        }

        public List<String> names() {
            List<String> names = new ArrayList<>();
            // Iteration has to hold the list's own lock, because the synchronized wrapper does not
            // lock for iterators.
            synchronized (events) {
                for (Map<String, Object> event : events) {
                    names.add((String) event.get("event"));
                }
            }
            return names;
        }
    }

    /**
     * Returns at once; the reply may still be empty.
     */
    public static Reply send(BinaryMessenger messenger, String channel, String method, Object args) {
        Reply reply = new Reply();
        messenger.invokeMethod(channel, new MethodCall(method, args), reply);
        return reply;
    }

    public static Reply call(BinaryMessenger messenger, String channel, String method, Object args) {
        Reply reply = send(messenger, channel, method, args);
        await(reply::done);
        return reply;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        // Each round idles the main looper, checks the condition and then sleeps 5 ms, so at most
        // about 2000 rounds fit in the ten seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling before the check runs anything already posted, so a reply queued during the
            // call is seen on the first round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so one that becomes true in the last
            // round still passes.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
