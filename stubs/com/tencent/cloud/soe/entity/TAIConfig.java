// Stand-in for the speech-evaluation SDK (delivered by its maker as a local AAR, served by no
// reachable registry; it evaluates in the maker's cloud).
package com.tencent.cloud.soe.entity;

import com.tencent.cloud.soe.audio.data.TAIPcmDataSource;

import java.util.TreeMap;

public class TAIConfig {
    public final int appID;
    public final String secretID;
    public final String secretKey;
    public final String token;
    public final TreeMap<String, Object> apiParams;
    public final boolean enableVAD;
    public final long vadInterval;
    public final int vadDBThreshold;
    public final boolean stopOnVadDetected;
    public final TAIPcmDataSource dataSource;
    public final byte[] recordAudioData;

    private TAIConfig(Builder b) {
        appID = b.appID;
        secretID = b.secretID;
        secretKey = b.secretKey;
        token = b.token;
        apiParams = b.apiParams;
        enableVAD = b.enableVAD;
        vadInterval = b.vadInterval;
        vadDBThreshold = b.vadDBThreshold;
        stopOnVadDetected = b.stopOnVadDetected;
        dataSource = b.dataSource;
        recordAudioData = b.recordAudioData;
    }

    public static class Builder {
        private int appID;
        private String secretID;
        private String secretKey;
        private String token;
        private TreeMap<String, Object> apiParams = new TreeMap<>();
        private boolean enableVAD;
        private long vadInterval = 3000;
        private int vadDBThreshold = 20;
        private boolean stopOnVadDetected;
        private TAIPcmDataSource dataSource;
        private byte[] recordAudioData;

        public Builder appID(int value) {
            appID = value;
            return this;
        }

        public Builder secretID(String value) {
            secretID = value;
            return this;
        }

        public Builder secretKey(String value) {
            secretKey = value;
            return this;
        }

        public Builder token(String value) {
            token = value;
            return this;
        }

        public Builder apiParams(TreeMap<String, Object> value) {
            apiParams = value;
            return this;
        }

        public Builder enableVAD(boolean value) {
            enableVAD = value;
            return this;
        }

        public Builder vadInterval(long value) {
            vadInterval = value;
            return this;
        }

        public Builder vadDBThreshold(int value) {
            vadDBThreshold = value;
            return this;
        }

        public Builder stopOnVadDetected(boolean value) {
            stopOnVadDetected = value;
            return this;
        }

        public Builder dataSource(TAIPcmDataSource value) {
            dataSource = value;
            return this;
        }

        public Builder recordAudioData(byte[] value) {
            recordAudioData = value;
            return this;
        }

        public TAIConfig build() {
            return new TAIConfig(this);
        }
    }
}
