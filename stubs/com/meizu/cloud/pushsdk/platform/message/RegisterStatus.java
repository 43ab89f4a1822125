// Stand-in for Meizu's push SDK (served here by no usable build): a registration result.
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {
    private final int code;
    private final String message;
    private final String pushId;

    public RegisterStatus(int code, String message, String pushId) {
        this.code = code;
        this.message = message;
        this.pushId = pushId;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getPushId() {
        return pushId;
    }
}
