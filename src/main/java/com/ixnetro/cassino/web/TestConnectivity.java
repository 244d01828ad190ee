/*
 * Checks through the application context's ConnectivityManager whether the device has an active
 * network that is both available and connected, and logs an error when it does not.
 */
package com.ixnetro.cassino.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixnetro.cassino.CassinoApplication;
import com.ixnetro.cassino.Logg;

public class TestConnectivity {
    public static boolean isConnected() {
        CassinoApplication cassinoInstance = CassinoApplication.getInstance();
        ConnectivityManager connMgr = (ConnectivityManager) cassinoInstance
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // A null active network means there is no network at all, and it counts as not connected
        // instead of throwing.
        boolean ok = networkInfo != null && networkInfo.isAvailable() &&
                networkInfo.isConnected();
        if (!ok) {
            Logg.e("cassino", "TestConnectivity: not connected");
        }
        return ok;
    }
}
