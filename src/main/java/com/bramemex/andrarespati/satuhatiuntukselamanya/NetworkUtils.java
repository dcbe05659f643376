/*
 * Reports whether an active network is connected, asking ConnectivityManager through the static
 * context, so isConnected must not run before that context is set.
 */
package com.bramemex.andrarespati.satuhatiuntukselamanya;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    /**
     * The application context, handed on by AudioCacheService.onCreate.
     */
    static Context context;

    private NetworkUtils() {}

    public static boolean isConnected() {
        ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when no network is active at all.
        return info != null && info.isConnected();
    }
}
