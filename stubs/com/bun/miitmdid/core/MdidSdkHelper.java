// Stand-in for MSA's OAID SDK (com.bun.miitmdid, 1.0.22 layout): the entry FYOAIDHelper reflects on.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.UUID;

public class MdidSdkHelper {

    private static String oaid;

    /** Answers the listener at once with this device's OAID (made once per process); returns 0. */
    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        synchronized (MdidSdkHelper.class) {
            if (oaid == null) {
                // Unlike a real OAID, this changes every process.
                oaid = UUID.randomUUID().toString();
            }
        }
        final String deviceOaid = oaid;
        listener.OnSupport(true, new IdSupplier() {
            @Override
            public String getOAID() {
                return deviceOaid;
            }
        });
        return 0;
    }
}
