/*
 * Static helpers that act on other packages through the PackageManager and intents, plus an MD5
 * hex digest of text. None of them keeps state, so they can be called in any order from any
 * screen.
 */
package com.zalmelio.market.activity.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.security.MessageDigest;

public class Tools {

    //打开已安装的应用
    public static void startApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A package with no launcher activity gives a null intent, and then nothing is started.
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    //打开应用市场的详情页
    public static void startMarket(Activity activity, String packageName) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    public static boolean isInstalled(String packageName, Context context) {
        try {
            // Only whether this lookup throws matters; the returned info is discarded.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text. A null text, such as a device id that the phone does
     * not give, is hashed as the empty text.
     */
    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((text == null ? "" : text).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as ff
                // instead of a sign-extended value; %02x pads 0x0a to 0a, which keeps the result
                // at 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
