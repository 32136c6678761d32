package com.belrelix.smhamobeka;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** Whether a network is connected, so a requested download can run. */
    public static boolean isConnected() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether queued downloads may restart by themselves: connected, and not on a metered network. */
    public static boolean isDownloadAllowed() {
        return isConnected() && !manager().isActiveNetworkMetered();
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
