// Stand-in for the speech-evaluation SDK (delivered by its maker as a local AAR, served by no
// reachable registry; it evaluates in the maker's cloud).
package com.tencent.cloud.soe.entity;

import java.util.UUID;

/** One evaluation as the cloud knows it. */
public class OralEvaluationRequest {
    public final String requestId = UUID.randomUUID().toString();
}
