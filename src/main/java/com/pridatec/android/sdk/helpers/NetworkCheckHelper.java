/*
 * Reports whether the device has an active data network, using network capabilities on Android 6.0
 * and later and the older NetworkInfo call before that.
 */
package com.pridatec.android.sdk.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

public class NetworkCheckHelper {

    public static boolean isConnected(Context ctx) {

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Network nw = cm.getActiveNetwork();
            if (nw == null) return false;
            NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);

            // Only cellular or Wi-Fi transports count, so a network that offers only Ethernet, for
            // example, reports false.
            isConnected = actNw != null
                    && (actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));

        } else {
            isConnected = cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
        }

        return isConnected;
    }
}
