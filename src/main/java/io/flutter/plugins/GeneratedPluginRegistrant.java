/*
 * Adds three plugins to the engine's plugin registry in turn. Each add sits in its own try block,
 * so a plugin whose constructor or attach throws an Exception is logged and skipped while the
 * later ones still register.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers this app's plugins with the engine; FlutterActivity calls it by reflection.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new com.example.apk_installer.ApkInstallerPlugin());
        } catch (Exception e) {
            // The log line names the plugin and its class, with the exception's stack trace.
            Log.e(TAG, "Error registering plugin apk_installer, com.example.apk_installer.ApkInstallerPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.velberix.qcloud.flutter.q_cloud_soe.QCloudSoePlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin q_cloud_soe, com.velberix.qcloud.flutter.q_cloud_soe.QCloudSoePlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.velberix.ai.realtime.call.ai_realtime_call.AiRealtimeCallPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin ai_realtime_call, com.velberix.ai.realtime.call.ai_realtime_call.AiRealtimeCallPlugin", e);
        }
    }
}
