// Stand-in for the speech-evaluation SDK (delivered by its maker as a local AAR, served by no
// reachable registry; it evaluates in the maker's cloud).
package com.tencent.cloud.soe.audio.data;

import com.tencent.cloud.soe.entity.ClientException;

/** 16 kHz mono 16-bit PCM for a realtime evaluation. */
public interface TAIPcmDataSource {
    int read(short[] audioPcmData, int length);

    void start() throws ClientException;

    void stop();

    boolean isCallbackAudioData();
}
