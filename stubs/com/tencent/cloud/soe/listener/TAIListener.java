// Stand-in for the speech-evaluation SDK (delivered by its maker as a local AAR, served by no
// reachable registry; it evaluates in the maker's cloud).
package com.tencent.cloud.soe.listener;

import com.tencent.cloud.soe.entity.ClientException;
import com.tencent.cloud.soe.entity.OralEvaluationRequest;
import com.tencent.cloud.soe.entity.ServerException;

public interface TAIListener {
    void onMessage(String msg);

    void onVad();

    void onFinish(String msg);

    void onError(OralEvaluationRequest request, ClientException clientException, ServerException serverException,
                 String response);

    void onVolumeDb(float volumeDb);
}
