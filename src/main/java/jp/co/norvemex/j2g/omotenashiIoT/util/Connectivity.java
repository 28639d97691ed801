/*
 * Asks the system ConnectivityManager on every call, with nothing cached, whether there is an
 * active network that is connected.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device currently has a connected network.
 */
public class Connectivity {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null, so the null check must come first. A network
        // that exists but is still connecting counts as offline.
        return info != null && info.isConnected();
    }
}
