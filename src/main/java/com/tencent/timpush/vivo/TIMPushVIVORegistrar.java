/*
 * Requests a vivo push token. It initializes the vivo PushClient with the privacy statement
 * agreed, checks device support, turns push on and, on state 0, fetches the registration id. Every
 * outcome, whether synchronous or from the listeners, is written into one result bean and handed
 * to the manager's callbackData.
 */
package com.tencent.timpush.vivo;

import android.content.Context;

import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;

public class TIMPushVIVORegistrar {
    public static final String TAG = TIMPushVIVORegistrar.class.getSimpleName();

    public void register(final Context context) {
        // One bean per call, shared by all listeners; the manager keeps it as the last result for
        // throttled replays.
        final TIMPushErrorBean error = new TIMPushErrorBean();
        try {
            TIMPushLog.i(TAG, "VIVO request token start");

            PushConfig config = new PushConfig.Builder()
                    .agreePrivacyStatement(true)
                    .build();
            PushClient.getInstance(context)
                    .initialize(config);
            // Unsupported devices report code -1 and stop before turnOnPush.
            if (!PushClient.getInstance(context).isSupport()) {
                TIMPushLog.e(TAG, "not support vivo push");
                error.setErrorCode(-1);
                error.setErrorMessage("VIVO push not supported");
                TIMPushVIVOManager.getInstance().callbackData(error);
                return;
            }

            PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                    // Only state 0 goes on to getRegId; any other state is reported with the state
                    // itself as the error code.
                    if (state == 0) {
                        PushClient.getInstance(context).getRegId(new IPushQueryActionListener() {
                            @Override
                            public void onSuccess(String regId) {
                                TIMPushLog.i(TAG, "VIVO get token success, tokenLength = " +
                                        (regId == null ? 0 : regId.length()));
                                // On success the token travels in the message with code 0. An
                                // empty id becomes code -1, so code 0 never arrives with an empty
                                // message.
                                if (regId == null || regId.length() == 0) {
                                    error.setErrorCode(-1);
                                    error.setErrorMessage("VIVO token empty");
                                } else {
                                    error.setErrorCode(0);
                                    error.setErrorMessage(regId);
                                }
                                TIMPushVIVOManager.getInstance().callbackData(error);
                            }

                            @Override
                            public void onFail(Integer code) {
                                // A null code from the listener is reported as -1.
                                long c = code == null ? -1 : code;
                                TIMPushLog.e(TAG, "get token failed, code: " + c);
                                error.setErrorCode(c);
                                error.setErrorMessage("VIVO getRegId failed code=" + c);
                                TIMPushVIVOManager.getInstance().callbackData(error);
                            }
                        });
                    } else {
                        TIMPushLog.e(TAG, "onStateChanged: " + state);
                        error.setErrorCode(state);
                        error.setErrorMessage("VIVO turnOnPush failed code=" + state);
                        TIMPushVIVOManager.getInstance().callbackData(error);
                    }
                }
            });
        } catch (Exception e) {
            TIMPushLog.e(TAG, "registerPush exception = " + e);
            error.setErrorCode(-1);
            error.setErrorMessage("VIVO register exception: " + e.getClass().getSimpleName());
            TIMPushVIVOManager.getInstance().callbackData(error);
        }
    }
}
