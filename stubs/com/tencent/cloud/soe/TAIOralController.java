// Stand-in for the speech-evaluation SDK (delivered by its maker as a local AAR, served by no
// reachable registry; it evaluates in the maker's cloud). It refuses missing credentials as the
// cloud would, reads 16 kHz PCM from the data source (realtime) or the recorded bytes (recording)
// off the calling thread, reports audio, volume and VAD, and finishes with a result computed from
// what it received: sample count, duration, loudest volume and the reference text of apiParams.
package com.tencent.cloud.soe;

import com.tencent.cloud.soe.audio.data.TAIPcmDataSource;
import com.tencent.cloud.soe.entity.ClientException;
import com.tencent.cloud.soe.entity.OralEvaluationRequest;
import com.tencent.cloud.soe.entity.ServerException;
import com.tencent.cloud.soe.entity.TAIConfig;
import com.tencent.cloud.soe.listener.OralEvaluationStateListener;
import com.tencent.cloud.soe.listener.TAIListener;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

public class TAIOralController {
    private static final int SAMPLE_RATE = 16000;
    private static final int CHUNK = 1600;
    private final TAIConfig config;
    private final OralEvaluationRequest request = new OralEvaluationRequest();
    private volatile boolean stopped;
    private volatile boolean cancelled;

    public TAIOralController(TAIConfig config) {
        this.config = config;
    }

    public void startOralEvaluation(final TAIListener listener, final OralEvaluationStateListener stateListener) {
        if (config.appID <= 0 || isEmpty(config.secretID) || isEmpty(config.secretKey)) {
            new Thread(() -> listener.onError(request, null,
                    new ServerException("AuthFailure", "invalid appID, secretID or secretKey"),
                    "{\"Error\":{\"Code\":\"AuthFailure\"}}")).start();
            return;
        }
        final TAIPcmDataSource source = config.dataSource;
        if (source != null) {
            try {
                source.start();
            } catch (ClientException e) {
                listener.onError(request, e, null, null);
                return;
            }
            stateListener.onStartRecord(request);
        } else if (config.recordAudioData == null) {
            throw new IllegalArgumentException("neither dataSource nor recordAudioData");
        }
        new Thread(() -> evaluate(listener, stateListener, source)).start();
    }

    public void stopOralEvaluation() {
        stopped = true;
    }

    public void cancelOralEvaluation() {
        cancelled = true;
    }

    public void release() {
        cancelled = true;
    }

    private void evaluate(TAIListener listener, OralEvaluationStateListener stateListener, TAIPcmDataSource source) {
        ShortBuffer recorded = source != null ? null
                : ByteBuffer.wrap(config.recordAudioData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] buffer = new short[CHUNK];
        long samples = 0;
        long silentMs = 0;
        float loudest = 0;
        while (!stopped && !cancelled) {
            int n;
            if (source != null) {
                n = source.read(buffer, CHUNK);
            } else {
                n = Math.min(CHUNK, recorded.remaining());
                recorded.get(buffer, 0, n);
            }
            if (n <= 0) {
                break;
            }
            samples += n;
            if (source != null && source.isCallbackAudioData()) {
                stateListener.onAudioData(Arrays.copyOf(buffer, n), n);
            }
            float db = volumeDb(buffer, n);
            loudest = Math.max(loudest, db);
            listener.onVolumeDb(db);
            if (config.enableVAD) {
                silentMs = db < config.vadDBThreshold ? silentMs + n * 1000L / SAMPLE_RATE : 0;
                if (silentMs >= config.vadInterval) {
                    listener.onVad();
                    silentMs = 0;
                    if (config.stopOnVadDetected) {
                        break;
                    }
                }
            }
        }
        if (source != null) {
            source.stop();
        }
        if (cancelled) {
            return;
        }
        if (source != null) {
            stateListener.onStopRecord(request);
        }
        try {
            Object refText = config.apiParams == null ? null : config.apiParams.get("RefText");
            listener.onFinish(new JSONObject()
                    .put("RequestId", request.requestId)
                    .put("RefText", refText == null ? "" : refText)
                    .put("SampleCount", samples)
                    .put("AudioLengthMs", samples * 1000 / SAMPLE_RATE)
                    .put("MaxVolumeDb", (double) loudest)
                    .toString());
        } catch (Exception e) {
            listener.onError(request, null, new ServerException("InternalError", e.getMessage()), null);
        }
    }

    /** 20·log10 of the RMS amplitude; silence is 0 dB. */
    private static float volumeDb(short[] samples, int n) {
        double sum = 0;
        for (int i = 0; i < n; i++) {
            sum += (double) samples[i] * samples[i];
        }
        double rms = Math.sqrt(sum / n);
        return rms < 1 ? 0f : (float) (20 * Math.log10(rms));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
