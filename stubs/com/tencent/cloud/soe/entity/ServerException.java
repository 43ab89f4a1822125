// Stand-in for the speech-evaluation SDK (delivered by its maker as a local AAR, served by no
// reachable registry; it evaluates in the maker's cloud).
package com.tencent.cloud.soe.entity;

public class ServerException extends Exception {
    public final String code;

    public ServerException(String code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public String toString() {
        return "ServerException{code=" + code + ", message=" + getMessage() + "}";
    }
}
