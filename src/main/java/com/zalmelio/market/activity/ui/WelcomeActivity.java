/*
 * Splash screen that loads app and ad configuration, then either shows an opening ad or moves on
 * to TabMainActivity. initConfig fills the shared AppConfig and DataHelper values on the main
 * thread, runs AppConfig.Init on a pool thread, and posts back to the main thread to decide what
 * to show. The screen is left through jump, after a one-second delay, or through jumpWhenCanClick,
 * which waits for window focus or the next onResume using waitingOnRestart.
 */
package com.zalmelio.market.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalmelio.market.activity.base.BaseActivity;
import com.zalmelio.market.activity.utils.DataHelper;
import com.zalmelio.market.activity.utils.GetVersionCodeUtils;
import com.zalmelio.market.activity.utils.Tools;
import com.pjyxxz.vbd.R;
import com.yingyongduoduo.ad.ADControl;
import com.yingyongduoduo.ad.config.AppConfig;
import com.yingyongduoduo.ad.interfaceimpl.KPAdListener;
import com.yingyongduoduo.ad.utils.IData;

import java.io.File;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WelcomeActivity extends BaseActivity {

    private ADControl adControl;
    private TextView txtVersion;
    private RelativeLayout adLayout;
    public boolean waitingOnRestart = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.welcome);
        initConfig();
        initView();
    }

    private void initConfig() {
        adControl = new ADControl();
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Only an MD5 of the device id is kept in DataHelper.imei.
            DataHelper.imei = Tools.MD5(tm.getDeviceId());
        } catch (SecurityException e) {
            // Without the phone-state permission there is no device id to read.
            DataHelper.imei = Tools.MD5(null);
        }
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            // If the package lookup throws, the error is only logged, and versioncode, APPKEY and
            // Channel keep their previous values.
            AppConfig.versioncode = GetVersionCodeUtils.getVersionCode(this.getApplicationContext());
            AppConfig.APPKEY = appInfo.metaData.getString("UMENG_APPKEY");
            AppConfig.Channel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AppConfig.youkulibPath = getCacheDir() + File.separator + "videoparse.jar";
        // TabMainActivity.initJar reads appstorePath, so these paths must be set before that
        // screen opens.
        AppConfig.appstorePath = getCacheDir() + File.separator + "appstore.jar";
        AppConfig.GZHPath = IData.DEFAULT_GZH_CACHE;

        // InitLocal runs on this thread before the background Init starts.
        AppConfig.InitLocal(this);
        adControl.initAll(this);
        ADControl.lastshowadTime = 0;
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                AppConfig.Init(WelcomeActivity.this);
                // The ad decision touches views, so it is posted back to the main thread after
                // Init returns.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (AppConfig.isShowKP()) {
                            adControl.ShowKp(WelcomeActivity.this, adLayout, listener);
                        } else {
                            jump();
                        }
                    }
                });
            }
        });

    }

    /**
     * On failure the ad area is hidden and the delayed jump runs. On dismissal the screen is left
     * at once, but only when the window has focus.
     */
    private KPAdListener listener = new KPAdListener() {

        @Override
        public void onAdPresent() {

        }

        @Override
        public void onAdFailed(String msg) {
            adLayout.setVisibility(View.GONE);
            jump();
        }

        @Override
        public void onAdDismissed() {
            jumpWhenCanClick();
        }

        @Override
        public void onAdClick() {

        }
    };
    /**
     * Same sizing as the pool in TabMainActivity; here it only runs AppConfig.Init.
     */
    private ThreadPoolExecutor executorService = new ThreadPoolExecutor(3, 5, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(128));

    private void initView() {
        adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
        txtVersion = (TextView) findViewById(R.id.txtversiton);
        try {
            txtVersion.setText("版本:" + getVersionName(this, getPackageName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getVersionName(Context context, String pack) throws Exception {
        PackageInfo packInfo = context.getPackageManager().getPackageInfo(pack, 0);
        return packInfo.versionName;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set when the ad was dismissed while the window lacked focus; resuming finishes that
        // pending move.
        if (waitingOnRestart) {
            jumpWhenCanClick();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executorService.shutdown();
    }

    private void jump() {
        adControl.initAll(this);
        // The one-second delay keeps the splash visible before switching screens.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The user left during the delay.
                if (isFinishing()) {
                    return;
                }
                startActivity(new Intent(WelcomeActivity.this, TabMainActivity.class));
                finish();
            }
        }, 1000);
    }

    // without window focus, wait until the activity is resumed before leaving
    private void jumpWhenCanClick() {
        Log.d("test", "this.hasWindowFocus():" + this.hasWindowFocus());
        // With focus, or on the second call from onResume, opens the main screen and finishes this
        // one; otherwise it only sets the flag that onResume checks.
        if (this.hasWindowFocus() || waitingOnRestart) {
            adControl.initAll(this);
            startActivity(new Intent(this, TabMainActivity.class));
            finish();
        } else {
            waitingOnRestart = true;
        }
    }
}
