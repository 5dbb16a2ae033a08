/*
 * Reports connectivity by asking the system ConnectivityManager for its active network. The answer
 * is true only when that network exists and is connected.
 */
package com.zalmelio.market.activity.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkStateUtils {

    //判断网络是否可用
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network means there is no network at all, and it counts as offline.
        return info != null && info.isConnected();
    }
}
