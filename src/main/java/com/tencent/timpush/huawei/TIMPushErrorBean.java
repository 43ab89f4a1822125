package com.tencent.timpush.huawei;

/**
 * One registration result: code 0 carries the token in the message, any other code an error.
 */
public class TIMPushErrorBean {
    private long code;
    private String message;

    public long getCode() {
        return code;
    }

    public void setCode(long code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
