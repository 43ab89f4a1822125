// Stand-in for the AIDL interface of the OpenID service on OPPO devices (served by no reachable
// registry). The device's service is a Stub bound in this process.
package com.heytap.openid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOpenID extends IInterface {
    String getSerID(String pkgName, String sign, String type) throws RemoteException;

    abstract class Stub extends Binder implements IOpenID {
        private static final String DESCRIPTOR = "com.heytap.openid.IOpenID";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenID asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IOpenID ? (IOpenID) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
