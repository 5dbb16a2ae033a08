/*
 * Stand-in for the ad SDK's ADControl (com.yingyongduoduo.ad), which no registry serves. It shows
 * no ads: the splash ad always fails, so start-up goes on, and the exit ad just closes the screen.
 */
package com.yingyongduoduo.ad;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.yingyongduoduo.ad.interfaceimpl.KPAdListener;

public class ADControl {

    public static long lastshowadTime = 0;

    public void initAll(Activity activity) {
    }

    public void addAd(LinearLayout adLayout, Activity activity) {
    }

    public void homeGet5Score(Activity activity) {
    }

    public void ShowKp(Activity activity, RelativeLayout adLayout, KPAdListener listener) {
        listener.onAdFailed("no splash ad");
    }

    public void ShowTPAD(Activity activity) {
        activity.finish();
    }
}
