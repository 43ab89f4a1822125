// Stand-in for the speech-evaluation SDK (delivered by its maker as a local AAR, served by no
// reachable registry; it evaluates in the maker's cloud).
package com.tencent.cloud.soe.entity;

public class ClientException extends Exception {
    public final ClientExceptionType type;

    public ClientException(ClientExceptionType type) {
        super(type.name());
        this.type = type;
    }

    @Override
    public String toString() {
        return "ClientException{type=" + type + "}";
    }
}
