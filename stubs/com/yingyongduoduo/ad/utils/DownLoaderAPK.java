/*
 * Stand-in for the ad SDK's APK downloader, which no registry serves. With no ads there is nothing
 * for it to download; it only keeps its one instance.
 */
package com.yingyongduoduo.ad.utils;

import android.content.Context;

public class DownLoaderAPK {

    private static DownLoaderAPK instance;

    public static synchronized DownLoaderAPK getInstance(Context context) {
        if (instance == null) {
            instance = new DownLoaderAPK();
        }
        return instance;
    }
}
