/*
 * Holds a lazily created shared instance whose one check asks the system whether there is an
 * active network and whether it is connected.
 */
package com.drarirex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppUtils {

    private static AppUtils sharedInstance;

    public static AppUtils getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new AppUtils();
        }
        return sharedInstance;
    }

    /**
     * 是否连上网络
     */
    public boolean isConnectedInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
