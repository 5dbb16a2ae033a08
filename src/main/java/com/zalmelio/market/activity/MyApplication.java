/*
 * Sets up app-wide state when the process starts: a static reference to the application, the
 * Fresco image pipeline, the APK downloader singleton, the download service, and FileDownloader
 * with 15-second connect and read timeouts. The steps in onCreate run in order, so appContext is
 * set before any of the init calls run. Fresco is initialized there before the memory callbacks
 * can ask its pipeline to clear caches. Later, onTrimMemory and onLowMemory free Fresco's
 * in-memory image caches when the system asks for memory.
 */
package com.zalmelio.market.activity;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalmelio.market.activity.downloadmanager.DownLoadService;
import com.zalmelio.market.activity.utils.ConfigConstants;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.yingyongduoduo.ad.utils.DownLoaderAPK;

import java.util.List;

/**
 * 自定义的Application.其中封装一些必要的初始化操作
 */
public class MyApplication extends Application {
    /**
     * Static handle to the running application, assigned at the start of onCreate; it is null
     * until then.
     */
    public static MyApplication appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        //初始化context
        appContext = this;
        //初始化Fresco图片库
        initFresco();
        //初始化简单的APK下载
        initDownloaderAPK();
        //初始化下载服务
        initService();

        FileDownloader.setupOnApplicationOnCreate(this)
                .connectionCreator(new FileDownloadUrlConnection
                        .Creator(new FileDownloadUrlConnection.Configuration()
                        .connectTimeout(15_000) // set connection timeout.
                        .readTimeout(15_000) // set read timeout.
                ))
                .commit();
    }

    /**
     * Starts DownLoadService only when isServiceRunning reports false for its class name.
     */
    private void initService() {

        // 判断如果服务没有运行，那么开启服务
        Log.i("hehe", isServiceRunning(DownLoadService.class.getName()) + "_________service");
        // Starting it only when the check reports it absent avoids sending a second start request
        // to a DownLoadService that is already running.
        if (!isServiceRunning(DownLoadService.class.getName())) {
            Intent startService = new Intent(this, DownLoadService.class);
            startService(startService);
        }
    }

    /**
     * 判断一个服务是否正在运行
     */
    private boolean isServiceRunning(String serviceClassName) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(Integer.MAX_VALUE);

        // Linear scan over the reported services that compares fully qualified class names; an
        // empty list leaves isRunning false.
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceClassName.equals(serviceList.get(i).service.getClassName())) {
                isRunning = true;
                break;
            }

        }
        return isRunning;
    }

    /**
     * 初始化 Fresco
     */
    private void initFresco() {
        Fresco.initialize(this, ConfigConstants.getImagePipelineConfig(this));
    }

    private void initDownloaderAPK() {
        DownLoaderAPK.getInstance(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Levels at or above moderate trim, such as TRIM_MEMORY_COMPLETE, clear the caches, while
        // lower levels such as TRIM_MEMORY_RUNNING_LOW leave them; any exception from the pipeline
        // is swallowed, so a trim callback cannot crash the app.
        if (level >= TRIM_MEMORY_MODERATE) { // 60
            try {
                ImagePipelineFactory.getInstance().getImagePipeline().clearMemoryCaches();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Unlike onTrimMemory, this call is not wrapped in a try, so an exception from the
        // pipeline propagates.
        ImagePipelineFactory.getInstance().getImagePipeline().clearMemoryCaches();
    }
}
