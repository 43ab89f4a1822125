/*
 * Runs one oral-evaluation at a time. It builds a TAIOralController from Flutter arguments, feeds
 * it either the live microphone or a supplied PCM buffer, and relays SDK callbacks as map events
 * to the Flutter event sink. A run is keyed by the caller's sessionVoiceId, held as activeVoiceId
 * under sessionLock. Stop and cancel must name that id, while finish, error, cancel and release
 * clear it. Each start first releases the previous controller and microphone source. Every event
 * is posted to the main looper and tagged with whichever id is active when it is emitted.
 */
package com.velberix.qcloud.flutter.q_cloud_soe

import android.os.Handler
import android.os.Looper

import com.tencent.cloud.soe.TAIOralController
import com.tencent.cloud.soe.entity.ClientException
import com.tencent.cloud.soe.entity.OralEvaluationRequest
import com.tencent.cloud.soe.entity.ServerException
import com.tencent.cloud.soe.entity.TAIConfig
import com.tencent.cloud.soe.listener.OralEvaluationStateListener
import com.tencent.cloud.soe.listener.TAIListener

import io.flutter.plugin.common.EventChannel

/**
 * 实时模式用 [SoePcmMicrophoneDataSource]；录音模式使用 [TAIConfig.Builder.recordAudioData]。
 */
class SoeAndroidSession {
  /**
   * Every sink call is posted to the main looper, because Flutter expects event sink calls on the
   * platform thread whatever thread an SDK callback ran on.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private var eventSink: EventChannel.EventSink? = null

  /**
   * Guards only activeVoiceId; controller and pcmSource are read and written outside this lock.
   */
  private val sessionLock = Any()
  /** 当前评测会话唯一标识（与 EventChannel 上报一致）；无 active 时为 null。 */
  private var activeVoiceId: String? = null

  private var controller: TAIOralController? = null
  private var pcmSource: SoePcmMicrophoneDataSource? = null

  fun attachEventSink(sink: EventChannel.EventSink?) {
    eventSink = sink
  }

  /**
   * Clears the active id first, so events emitted during teardown carry no voice_id. SDK cancel
   * and release errors are swallowed so that a failing call does not skip the remaining steps.
   * With nothing running, every step is a no-op.
   */
  fun release() {
    synchronized(sessionLock) { activeVoiceId = null }
    try {
      controller?.cancelOralEvaluation()
    } catch (_: Throwable) {
    }
    pcmSource?.stop()
    pcmSource = null
    try {
      controller?.release()
    } catch (_: Throwable) {
    }
    controller = null
  }

  fun startRealtime(args: Map<String, Any?>) {
    val sessionVoiceId = requireSessionVoiceId(args)
    // Tears down any earlier run before this run's id becomes active.
    release()
    synchronized(sessionLock) { activeVoiceId = sessionVoiceId }
    // Defaults to false and is passed to the microphone source, which reports it to the SDK.
    val callbackAudio = args["callbackAudioData"] as? Boolean ?: false
    val ds = SoePcmMicrophoneDataSource(callbackAudioData = callbackAudio)
    pcmSource = ds
    try {
      // The id is already set at this point, so a config error (such as a missing appId or
      // secretId) or a start error lands in the catch, which releases everything and clears the id
      // again.
      val config = buildRealtimeConfig(args, ds)
      val ctrl = TAIOralController(config)
      controller = ctrl
      ctrl.startOralEvaluation(taiListener(), oralStateListener())
    } catch (t: Throwable) {
      // Tears down a failed start, so stop or cancel report no active evaluation.
      release()
      throw t
    }
  }

  fun startRecordingAsync(args: Map<String, Any?>) {
    val sessionVoiceId = requireSessionVoiceId(args)
    // The previous run is released before the arguments are checked, so even a call missing
    // pcmData ends any running evaluation.
    release()
    val pcm = args["pcmData"] as? ByteArray
        ?: throw IllegalArgumentException("pcmData (Uint8List) is required for recording evaluation")
    val config = buildRecordingConfig(args, pcm)
    // The id is set only after the config builds, so argument errors leave no active evaluation,
    // and a failing start clears the id again.
    synchronized(sessionLock) { activeVoiceId = sessionVoiceId }
    val ctrl = TAIOralController(config)
    controller = ctrl
    try {
      ctrl.startOralEvaluation(taiListener(), oralStateListener())
    } catch (t: Throwable) {
      synchronized(sessionLock) { activeVoiceId = null }
      throw t
    }
  }

  /**
   * Stop only checks the id and asks the controller to finish. The id stays active until the SDK
   * reports finish or error, so a second stop with the same id passes the check again.
   */
  fun stopOralEvaluationForVoice(voiceId: String) {
    synchronized(sessionLock) {
      val active = activeVoiceId ?: throw IllegalStateException("no active evaluation")
      if (active != voiceId) {
        throw IllegalStateException("voice_id mismatch")
      }
    }
    controller?.stopOralEvaluation()
  }

  /**
   * Clears the id inside the lock, so a second cancel with the same id fails with "no active
   * evaluation". The cancelled event is then sent by emitCancelled, because emit would find no id
   * to attach.
   */
  fun cancelOralEvaluationForVoice(voiceId: String) {
    synchronized(sessionLock) {
      val active = activeVoiceId ?: throw IllegalStateException("no active evaluation")
      if (active != voiceId) {
        throw IllegalStateException("voice_id mismatch")
      }
      activeVoiceId = null
    }
    try {
      controller?.cancelOralEvaluation()
    } catch (_: Throwable) {
    }
    pcmSource?.stop()
    pcmSource = null
    emitCancelled(voiceId)
  }

  private fun emit(event: String, payload: Map<String, Any?> = emptyMap()) {
    // The id is read at emit time rather than captured per run. The finish event still carries it
    // because onFinish clears the id only after emitting, while events after a cancel or release
    // carry none.
    val vid = synchronized(sessionLock) { activeVoiceId }
    val base = HashMap<String, Any?>(payload.size + 2)
    base["event"] = event
    base.putAll(payload)
    if (!vid.isNullOrEmpty()) {
      base["voice_id"] = vid
    }
    mainHandler.post { eventSink?.success(base) }
  }

  /** 在会话已被 clear 之后仍上报 `cancelled`。 */
  private fun emitCancelled(voiceId: String) {
    val base =
        mapOf(
            "event" to "cancelled",
            "voice_id" to voiceId,
        )
    mainHandler.post { eventSink?.success(base) }
  }

  private fun taiListener(): TAIListener =
      object : TAIListener {
        // A null message becomes an empty string, so Dart always receives a String under "msg".
        override fun onMessage(msg: String?) {
          emit(
              "message",
              mapOf(
                  "msg" to (msg ?: ""),
              ),
          )
        }

        override fun onVad() {
          emit("vad")
        }

        // Finish and error end a run: each emits its event first and then clears the id, so the
        // emitted event still carries voice_id.
        override fun onFinish(msg: String?) {
          emit(
              "finish",
              mapOf(
                  "msg" to (msg ?: ""),
              ),
          )
          synchronized(sessionLock) { activeVoiceId = null }
        }

        override fun onError(
            request: OralEvaluationRequest?,
            clientException: ClientException?,
            serverException: ServerException?,
            response: String?,
        ) {
          emit(
              "error",
              mapOf(
                  "clientException" to (clientException?.toString() ?: ""),
                  "serverException" to (serverException?.toString() ?: ""),
                  "response" to (response ?: ""),
              ),
          )
          synchronized(sessionLock) { activeVoiceId = null }
        }

        // The volume is sent as a Double, so Dart receives a double.
        override fun onVolumeDb(volumeDb: Float) {
          emit(
              "volume",
              mapOf(
                  "volumeDb" to volumeDb.toDouble(),
              ),
          )
        }
      }

  private fun oralStateListener(): OralEvaluationStateListener =
      object : OralEvaluationStateListener {
        override fun onStartRecord(request: OralEvaluationRequest?) {
          emit("recordStart")
        }

        override fun onStopRecord(request: OralEvaluationRequest?) {
          emit("recordStop")
        }

        // Only the buffer length is forwarded, never the samples, and a null buffer sends nothing.
        override fun onAudioData(audioData: ShortArray?, readBufferLen: Int) {
          if (audioData == null) {
            return
          }
          emit(
              "audioData",
              mapOf(
                  "length" to readBufferLen,
              ),
          )
        }
      }

  /**
   * Shared setup for both modes. appId must be a Number, and secretId and secretKey must be
   * Strings, or this throws. token is optional, and apiParams pass through SoeApiParamsCodec.
   */
  private fun baseBuilder(args: Map<String, Any?>): TAIConfig.Builder {
    val appId = (args["appId"] as Number).toInt()
    val secretId = args["secretId"] as? String ?: throw IllegalArgumentException("secretId required")
    val secretKey = args["secretKey"] as? String ?: throw IllegalArgumentException("secretKey required")
    val token = args["token"] as? String ?: ""
    val apiParams = SoeApiParamsCodec.treeMapFromFlutter(args["apiParams"])
    return TAIConfig.Builder()
        .appID(appId)
        .secretID(secretId)
        .secretKey(secretKey)
        .token(token)
        .apiParams(apiParams)
  }

  private fun buildRealtimeConfig(args: Map<String, Any?>, ds: SoePcmMicrophoneDataSource): TAIConfig {
    // A missing or wrongly typed argument falls back to: VAD on, interval 3000, threshold 20, stop
    // on VAD. Numbers are read through Number, so a vadInterval of 2500.0 from Dart becomes 2500L.
    val enableVad = args["enableVAD"] as? Boolean ?: true
    val vadInterval = (args["vadInterval"] as? Number)?.toLong() ?: 3000L
    val vadDb = (args["vadDBThreshold"] as? Number)?.toInt() ?: 20
    val stopOnVad = args["stopOnVadDetected"] as? Boolean ?: true
    return baseBuilder(args).enableVAD(enableVad)
        .vadInterval(vadInterval)
        .vadDBThreshold(vadDb)
        .stopOnVadDetected(stopOnVad)
        .dataSource(ds)
        .build()
  }

  private fun buildRecordingConfig(args: Map<String, Any?>, pcm: ByteArray): TAIConfig =
      baseBuilder(args)
          .recordAudioData(pcm)
          .build()

  /**
   * Blank ids are rejected as well as missing ones, so "   " throws the same error.
   */
  private fun requireSessionVoiceId(args: Map<String, Any?>): String {
    val v = args["sessionVoiceId"] as? String
    if (v.isNullOrBlank()) {
      throw IllegalArgumentException("sessionVoiceId is required")
    }
    return v
  }
}
