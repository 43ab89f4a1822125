/*
 * Hosts the Flutter engine and owns one image fetch handler, created after the engine is
 * configured and closed before the engine is cleaned up.
 */
package com.example.inputbaby_app

import com.ryanheise.audioservice.AudioServiceActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : AudioServiceActivity() {
    private var picturebookImages: PicturebookImageFetch? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        picturebookImages = PicturebookImageFetch(flutterEngine.dartExecutor.binaryMessenger)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Closing first cancels pending fetches while their channel still exists.
        picturebookImages?.close()
        picturebookImages = null
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
