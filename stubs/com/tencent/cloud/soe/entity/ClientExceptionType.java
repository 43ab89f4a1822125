// Stand-in for the speech-evaluation SDK (delivered by its maker as a local AAR, served by no
// reachable registry; it evaluates in the maker's cloud).
package com.tencent.cloud.soe.entity;

public enum ClientExceptionType {
    AUDIO_RECORD_MULTIPLE_START,
    AUDIO_RECORD_INIT_FAILED,
    AUDIO_RECORD_START_FAILED,
}
