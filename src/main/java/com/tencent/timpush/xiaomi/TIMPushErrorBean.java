package com.tencent.timpush.xiaomi;

/**
 * One registration result: code 0 carries the token in the message, any other code an error.
 */
public class TIMPushErrorBean {
    private long errorCode;
    private String errorMessage;

    public long getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(long errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
