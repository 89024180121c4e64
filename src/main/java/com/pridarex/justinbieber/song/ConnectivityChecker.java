/*
 * Answers whether an active network is connected, using the application context kept by init.
 */
package com.pridarex.justinbieber.song;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the system's connectivity state through the context handed on at start.
 */
public final class ConnectivityChecker {

    private static Context appContext;

    private ConnectivityChecker() {
    }

    public static void init(Context context) {
        // Keeps the application context rather than the one passed, so a passed Activity is not
        // held.
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {

        // Before init is called, it reports no connection.
        if (appContext == null) {
            return false;
        }

        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;

        // No connectivity service or no active network also counts as not connected.
        return (info != null && info.isConnected());
    }
}
