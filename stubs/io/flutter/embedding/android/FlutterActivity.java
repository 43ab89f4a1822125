// Stand-in for the Flutter embedding's FlutterActivity (io.flutter.*, served by no reachable
// registry). No Dart VM and no view: onCreate creates an engine, attaches this activity to its
// plugins and calls configureFlutterEngine, whose default registers the generated plugins by
// reflection; onDestroy calls cleanUpFlutterEngine, detaches the plugins and destroys the engine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private static final String TAG = "FlutterActivity";
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        flutterEngine.getPlugins().attachToActivity(this);
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (Exception e) {
            Log.w(TAG, "GeneratedPluginRegistrant not registered: " + e);
        }
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().detachFromActivity();
        flutterEngine.destroy();
        flutterEngine = null;
        super.onDestroy();
    }
}
