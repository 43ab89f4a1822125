// Stand-in for the identifier class that exists only on Xiaomi devices, loaded by name: it answers
// the device's OAID.
package com.android.id.impl;

import android.content.Context;

import standin.Device;

public class IdProviderImpl {
    public String getOAID(Context context) {
        return Device.oaid(context);
    }
}
