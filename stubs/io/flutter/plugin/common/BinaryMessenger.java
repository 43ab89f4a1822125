// Stand-in for the Flutter embedding's BinaryMessenger (io.flutter.*, served by no reachable
// registry). It carries method calls and event-channel subscriptions as objects, without a byte
// codec; the Dart side (tests, examples) calls invokeMethod, listen and cancel.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /** Whether a method or stream handler is registered under the channel name. */
    public boolean hasHandler(String channel) {
        return methodHandlers.containsKey(channel) || streamHandlers.containsKey(channel);
    }

    /** Delivers the call on the main looper; a channel without a handler answers notImplemented. */
    public void invokeMethod(final String channel, final MethodCall call, final MethodChannel.Result result) {
        main.post(new Runnable() {
            @Override
            public void run() {
                MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
                if (handler == null) {
                    result.notImplemented();
                } else {
                    handler.onMethodCall(call, result);
                }
            }
        });
    }

    /** Subscribes the sink to an event channel, on the main looper. */
    public void listen(final String channel, final Object arguments, final EventChannel.EventSink sink) {
        main.post(new Runnable() {
            @Override
            public void run() {
                EventChannel.StreamHandler handler = streamHandlers.get(channel);
                if (handler != null) {
                    handler.onListen(arguments, sink);
                }
            }
        });
    }

    public void cancel(final String channel, final Object arguments) {
        main.post(new Runnable() {
            @Override
            public void run() {
                EventChannel.StreamHandler handler = streamHandlers.get(channel);
                if (handler != null) {
                    handler.onCancel(arguments);
                }
            }
        });
    }
}
