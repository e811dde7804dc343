package com.renvafen.d2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a download can start now, from the device's network state.
 */
public class NetworkChecker {
    public static boolean canDownload() {
        try {
            // The running application, whichever of its components is alive.
            final Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            final NetworkInfo info = ((ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // No active network gives false.
            return (null != info) && info.isConnected();
        }
        catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
