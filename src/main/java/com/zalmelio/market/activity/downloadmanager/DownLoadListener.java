package com.zalmelio.market.activity.downloadmanager;

/**
 * Told of a download task's changes; every call comes on the main thread.
 */
public interface DownLoadListener {

    void onStart(TasksManagerModel sqlDownLoadInfo);

    void onProgress(TasksManagerModel sqlDownLoadInfo, boolean isSupportBreakpoint);

    void onStop(TasksManagerModel sqlDownLoadInfo, boolean isSupportBreakpoint);

    void onError(TasksManagerModel sqlDownLoadInfo);

    void onSuccess(TasksManagerModel sqlDownLoadInfo);
}
