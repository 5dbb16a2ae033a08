/*
 * Stand-in for the ad SDK's AppConfig, which no registry serves. It has no remote config: no
 * splash ad is to be shown, publicConfigBean stays null and no jar is ever downloaded.
 */
package com.yingyongduoduo.ad.config;

import android.content.Context;

import java.io.IOException;

public class AppConfig {

    public static class PublicConfigBean {
        public String appjarversion = "";
    }

    public static int versioncode;
    public static String APPKEY;
    public static String Channel;
    public static String youkulibPath;
    public static String appstorePath;
    public static String GZHPath;
    public static PublicConfigBean publicConfigBean = null;

    public static void InitLocal(Context context) {
    }

    public static void Init(Context context) {
    }

    public static boolean isShowKP() {
        return false;
    }

    public static void downloadAppJar(String url) throws Exception {
        throw new IOException("the ad SDK stand-in downloads nothing: " + url);
    }
}
