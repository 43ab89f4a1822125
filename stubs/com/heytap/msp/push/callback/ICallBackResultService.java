// Stand-in for the Heytap (OPPO) push SDK (served by no reachable registry).
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int responseCode, String registerID, String packageName, String miniProgramPkg);

    void onUnRegister(int responseCode, String packageName, String miniProgramPkg);

    void onError(int responseCode, String message, String packageName, String miniProgramPkg);

    void onGetPushStatus(int responseCode, int status);

    void onGetNotificationStatus(int responseCode, int status);

    void onSetPushTime(int responseCode, String s);
}
