/*
 * Stand-in for the ad SDK's splash-ad listener, which no registry serves.
 */
package com.yingyongduoduo.ad.interfaceimpl;

public interface KPAdListener {

    void onAdPresent();

    void onAdFailed(String msg);

    void onAdDismissed();

    void onAdClick();
}
