package com.zalmelio.market.activity.downloadmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalmelio.market.activity.MyApplication;

/**
 * Keeps the one DownLoadManager. Screens may ask for it before the service has started, so it is
 * made on the first call.
 */
public class DownLoadService extends Service {

    private static DownLoadManager downLoadManager;

    public static synchronized DownLoadManager getDownLoadManager() {
        if (downLoadManager == null) {
            downLoadManager = new DownLoadManager(MyApplication.appContext);
        }
        return downLoadManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getDownLoadManager();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
