// Stand-in for the speech-evaluation SDK (delivered by its maker as a local AAR, served by no
// reachable registry; it evaluates in the maker's cloud).
package com.tencent.cloud.soe.listener;

import com.tencent.cloud.soe.entity.OralEvaluationRequest;

public interface OralEvaluationStateListener {
    void onStartRecord(OralEvaluationRequest request);

    void onStopRecord(OralEvaluationRequest request);

    void onAudioData(short[] audioData, int readBufferLen);
}
