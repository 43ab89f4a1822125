/*
 * Supplies live 16 kHz mono 16-bit microphone PCM to the SDK as its data source. start opens and
 * starts an AudioRecord, read copies samples into the SDK's buffer, and stop releases the recorder
 * so that start can run again. The recording flag makes a second start before stop throw
 * AUDIO_RECORD_MULTIPLE_START.
 */
package com.velberix.qcloud.flutter.q_cloud_soe

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build

import com.tencent.cloud.soe.audio.data.TAIPcmDataSource
import com.tencent.cloud.soe.entity.ClientException
import com.tencent.cloud.soe.entity.ClientExceptionType

import kotlin.math.max

/**
 * 在 [start] 中创建 [AudioRecord] 并 `startRecording()`。
 */
class SoePcmMicrophoneDataSource(
    private val callbackAudioData: Boolean,
) : TAIPcmDataSource {

  private var audioRecord: AudioRecord? = null
  private var recording = false

  /**
   * Returns -1 before start or after stop; otherwise it returns whatever AudioRecord.read gives
   * for the requested sample count.
   */
  override fun read(audioPcmData: ShortArray, length: Int): Int {
    val ar = audioRecord ?: return -1
    return ar.read(audioPcmData, 0, length)
  }

  @Throws(ClientException::class)
  override fun start() {
    if (recording) {
      throw ClientException(ClientExceptionType.AUDIO_RECORD_MULTIPLE_START)
    }
    val sampleRateInHz = 16000
    val channelConfig = AudioFormat.CHANNEL_IN_MONO
    val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    // The buffer is twice the minimum but at least 256 bytes above it: a minimum of 1280 gives
    // 2560, and 100 gives 356. An error or non-positive minimum falls back to 8192 bytes.
    val minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat)
    val bufferSizeInBytes =
        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE || minBufferSize <= 0) {
          8192
        } else {
          max(minBufferSize * 2, minBufferSize + 256)
        }
    val ar =
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
          AudioRecord(
              MediaRecorder.AudioSource.VOICE_COMMUNICATION,
              sampleRateInHz,
              channelConfig,
              audioFormat,
              bufferSizeInBytes,
          )
        } else {
          AudioRecord(
              MediaRecorder.AudioSource.MIC,
              sampleRateInHz,
              channelConfig,
              audioFormat,
              bufferSizeInBytes,
          )
        }
    // An uninitialized recorder is released before the init failure is thrown, so no half-built
    // recorder is kept.
    if (ar.state != AudioRecord.STATE_INITIALIZED) {
      ar.release()
      throw ClientException(ClientExceptionType.AUDIO_RECORD_INIT_FAILED)
    }
    // The recorder is stored and marked as recording before startRecording, so if that call
    // throws, stop still finds the recorder and releases it.
    audioRecord = ar
    recording = true
    try {
      ar.startRecording()
    } catch (e: IllegalStateException) {
      throw ClientException(ClientExceptionType.AUDIO_RECORD_START_FAILED)
    }
  }

  /**
   * AudioRecord.stop throws IllegalStateException on a recorder that is not initialized; that
   * exception is ignored so release still runs and the fields reset.
   */
  override fun stop() {
    audioRecord?.let {
      try {
        it.stop()
      } catch (_: IllegalStateException) {
      }
      it.release()
    }
    audioRecord = null
    recording = false
  }

  /**
   * Reports the session's callbackAudioData choice to the SDK.
   */
  override fun isCallbackAudioData(): Boolean = callbackAudioData
}
