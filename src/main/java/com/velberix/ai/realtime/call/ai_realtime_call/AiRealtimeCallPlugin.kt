/*
 * Registers a Flutter plugin that sets up nothing when attached to an engine and does nothing when
 * detached from it.
 */
package com.velberix.ai.realtime.call.ai_realtime_call

import io.flutter.embedding.engine.plugins.FlutterPlugin

class AiRealtimeCallPlugin : FlutterPlugin {
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Intentionally empty
  }
}
