/*
 * Bridges Flutter to native speech evaluation. Calls on the q_cloud_soe method channel go to one
 * SoeAndroidSession, and the session's events flow back through the q_cloud_soe/soe_events event
 * channel. The start calls take an argument map. Stop and cancel take a voiceId that must match
 * the session's active id. Each handled method catches any Throwable and reports it as a Flutter
 * error code. Detaching from the engine clears both handlers and releases the session.
 */
package com.velberix.qcloud.flutter.q_cloud_soe

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** 腾讯云语音评测（Android）。 */
class QCloudSoePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

  private lateinit var methodChannel: MethodChannel
  private lateinit var eventChannel: EventChannel

  /**
   * One session lives as long as the plugin and is shared by every call, so a new start call
   * replaces whatever run the session already has.
   */
  private val session = SoeAndroidSession()

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    val messenger = binding.binaryMessenger
    methodChannel = MethodChannel(messenger, "q_cloud_soe")
    methodChannel.setMethodCallHandler(this)

    eventChannel = EventChannel(messenger, "q_cloud_soe/soe_events")
    eventChannel.setStreamHandler(
        object : EventChannel.StreamHandler {
          // Listening hands the sink to the session, and cancelling sets it back to null; while it
          // is null, the session's posted events are dropped.
          override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            session.attachEventSink(events)
          }

          override fun onCancel(arguments: Any?) {
            session.attachEventSink(null)
          }
        })
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "startRealtimeEvaluation" -> {
        try {
          // A missing or non-map argument becomes an empty map, which then fails the session's
          // sessionVoiceId check and is reported as start_realtime_failed.
          @Suppress("UNCHECKED_CAST")
          session.startRealtime(call.arguments as? Map<String, Any?> ?: emptyMap())
          result.success(null)
        } catch (t: Throwable) {
          result.error("start_realtime_failed", t.message, null)
        }
      }
      "startRecordingEvaluation" -> {
        try {
          @Suppress("UNCHECKED_CAST")
          session.startRecordingAsync(call.arguments as? Map<String, Any?> ?: emptyMap())
          result.success(null)
        } catch (t: Throwable) {
          result.error("start_recording_failed", t.message, null)
        }
      }
      "stopEvaluation" -> {
        try {
          val voiceId = call.argument<String>("voiceId")
              ?: throw IllegalArgumentException("voiceId is required")
          session.stopOralEvaluationForVoice(voiceId)
          result.success(null)
        } catch (t: Throwable) {
          // Stop and cancel share one error mapper, so the Dart side can tell a wrong or stale
          // voiceId apart from a general failure.
          result.error(mapStopCancelErrorCode(t, "stopEvaluation"), t.message, null)
        }
      }
      "cancelEvaluation" -> {
        try {
          val voiceId = call.argument<String>("voiceId")
              ?: throw IllegalArgumentException("voiceId is required")
          session.cancelOralEvaluationForVoice(voiceId)
          result.success(null)
        } catch (t: Throwable) {
          result.error(mapStopCancelErrorCode(t, "cancelEvaluation"), t.message, null)
        }
      }
      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
    session.release()
  }

  /**
   * Matches substrings of the IllegalStateException messages thrown by SoeAndroidSession, ignoring
   * case. For example, stopping with a voiceId other than the active one raises "voice_id
   * mismatch" and yields voice_id_mismatch. Any other message, or a null one, falls back to
   * stop_failed or cancel_failed depending on the method name.
   */
  private fun mapStopCancelErrorCode(t: Throwable, method: String): String {
    val msg = t.message ?: ""
    if (msg.contains("voice_id mismatch", ignoreCase = true)) {
      return "voice_id_mismatch"
    }
    if (msg.contains("no active evaluation", ignoreCase = true)) {
      return "no_active_evaluation"
    }
    return when (method) {
      "stopEvaluation" -> "stop_failed"
      else -> "cancel_failed"
    }
  }
}
