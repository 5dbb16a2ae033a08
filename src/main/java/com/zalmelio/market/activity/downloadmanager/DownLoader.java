/*
 * Runs one download task on the given pool and reports it through keyed listeners. start() marks
 * the record running, saves it and queues a DownLoadThread; the thread streams the url into the
 * task's path, resuming from the file's length when breakpoints are supported, and posts progress,
 * success or error to the main thread. notifyListeners drops events from a thread that stop() or
 * destroy() has replaced, and for the running thread's events sets the status and saves the record
 * before listeners see it. The pool thread writes the model's sizes, the main thread its status.
 */
package com.zalmelio.market.activity.downloadmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Downloads one task's url in the manager's pool into the task's path (the file without ".apk"),
 * and renames it to path + ".apk" when complete. Status, sizes and the stored record follow the
 * download; every listener call runs on the main thread.
 */
public class DownLoader {

    public interface DownLoadSuccess {
        void onTaskSuccess(int taskID);
    }

    /**
     * Event codes passed from start, stop and the download thread to notifyListeners, which maps
     * each to one listener method.
     */
    private static final int START = 0, PROGRESS = 1, STOP = 2, ERROR = 3, SUCCESS = 4;

    private final TasksManagerModel downloadInfo;
    private final ThreadPoolExecutor pool;
    private final int taskID;
    private boolean isSupportBreakpoint;
    /**
     * One listener per key; setting a key again replaces its listener.
     */
    private final HashMap<String, DownLoadListener> listenerMap = new HashMap<>();
    private DownLoadSuccess downloadsuccess;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The running download, or null. Only the main thread changes it; news from a thread that is
     * no longer this one is dropped.
     */
    private DownLoadThread downLoadThread;

    /**
     * A new task has its downloaded size reset to "0" and its record saved at once, before any
     * start().
     */
    public DownLoader(Context context, TasksManagerModel downloadInfo, ThreadPoolExecutor pool, int taskID,
                      boolean isSupportBreakpoint, boolean isNewTask) {
        this.downloadInfo = downloadInfo;
        this.pool = pool;
        this.taskID = taskID;
        this.isSupportBreakpoint = isSupportBreakpoint;
        if (isNewTask) {
            downloadInfo.setDownSize("0");
            saveDownloadInfo();
        }
    }

    public int getTaskID() {
        return taskID;
    }

    public TasksManagerModel getSQLDownLoadInfo() {
        return downloadInfo;
    }

    /**
     * Returns 1 while a download thread is set and 0 otherwise.
     */
    public int isDownLoading() {
        return downLoadThread != null ? 1 : 0;
    }

    public void setSupportBreakpoint(boolean isSupportBreakpoint) {
        this.isSupportBreakpoint = isSupportBreakpoint;
    }

    public void setDownLoadListener(String key, DownLoadListener listener) {
        if (listener == null) {
            listenerMap.remove(key);
        } else {
            listenerMap.put(key, listener);
        }
    }

    public void removeDownLoadListener(String key) {
        listenerMap.remove(key);
    }

    public void setDownLoadSuccessListener(DownLoadSuccess downloadsuccess) {
        this.downloadsuccess = downloadsuccess;
    }

    /**
     * Calling start while a thread is set does nothing. The thread object is stored before it is
     * queued, so its events are recognised as current in notifyListeners.
     */
    public void start() {
        if (downLoadThread == null) {
            downloadInfo.setStatus(TasksManagerModel.TASK_START);
            downloadInfo.setIsOnDownloading(1);
            saveDownloadInfo();
            downLoadThread = new DownLoadThread();
            notifyListeners(null, START);
            pool.execute(downLoadThread);
        }
    }

    /**
     * Setting stopped ends the read loop, and clearing downLoadThread makes notifyListeners drop
     * any events the old thread has already posted. STOP is posted from here, since the thread
     * itself posts nothing once stopped.
     */
    public void stop() {
        if (downLoadThread != null) {
            downLoadThread.stopped = true;
            downLoadThread = null;
            downloadInfo.setStatus(TasksManagerModel.TASK_STOP);
            downloadInfo.setIsOnDownloading(0);
            saveDownloadInfo();
            notifyListeners(null, STOP);
        }
    }

    //删除任务时调用,停止下载;该下载线程之后的消息不再送达
    public void destroy() {
        if (downLoadThread != null) {
            downLoadThread.stopped = true;
            downLoadThread = null;
        }
    }

    private void saveDownloadInfo() {
        DataKeeper.getDataKeeper().saveDownLoadInfo(downloadInfo);
    }

    /**
     * Posts an event to the main thread. Events from a download thread count only while that
     * thread is still the running one, and its status changes are made there, in step with stop().
     */
    private void notifyListeners(final DownLoadThread from, final int event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null sender means start or stop, which have already set and saved the status
                // themselves.
                if (from != null) {
                    if (from != downLoadThread) {
                        return;
                    }
                    if (event == PROGRESS) {
                        downloadInfo.setStatus(TasksManagerModel.TASK_PROGRESS);
                    } else {
                        // Success and error end the run, so the thread is cleared and start() can
                        // queue a new one.
                        downLoadThread = null;
                        downloadInfo.setStatus(event == SUCCESS ? TasksManagerModel.TASK_SUCCESS : TasksManagerModel.TASK_ERROR);
                        downloadInfo.setIsOnDownloading(0);
                    }
                    saveDownloadInfo();
                }
                // Listeners are iterated over a copy, so one that adds or removes a listener
                // during its call does not disturb the loop.
                for (DownLoadListener listener : new ArrayList<>(listenerMap.values())) {
                    switch (event) {
                        case START:
                            listener.onStart(downloadInfo);
                            break;
                        case PROGRESS:
                            listener.onProgress(downloadInfo, isSupportBreakpoint);
                            break;
                        case STOP:
                            listener.onStop(downloadInfo, isSupportBreakpoint);
                            break;
                        case ERROR:
                            listener.onError(downloadInfo);
                            break;
                        case SUCCESS:
                            listener.onSuccess(downloadInfo);
                            break;
                    }
                }
                if (event == SUCCESS && downloadsuccess != null) {
                    downloadsuccess.onTaskSuccess(taskID);
                }
            }
        });
    }

    private class DownLoadThread implements Runnable {

        /**
         * Volatile because stop and destroy set it on the main thread while run reads it on a pool
         * thread.
         */
        private volatile boolean stopped = false;

        @Override
        public void run() {
            // A task stopped while still queued never opens a connection.
            if (stopped) {
                return;
            }
            HttpURLConnection conn = null;
            try {
                File file = new File(downloadInfo.getPath());
                // 支持断点续传时从已下载的字节继续,否则重新下载
                long downSize = isSupportBreakpoint && file.exists() ? file.length() : 0;
                conn = (HttpURLConnection) new URL(downloadInfo.getUrl()).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (downSize > 0) {
                    conn.setRequestProperty("Range", "bytes=" + downSize + "-");
                }
                int code = conn.getResponseCode();
                // Only 200 (whole file) and 206 (the requested range) go on; any other code ends
                // as an error.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code);
                }
                // A 200 means the server sent the file from its start, so writing restarts at byte
                // 0.
                if (code == HttpURLConnection.HTTP_OK) {
                    downSize = 0;
                }
                // For a 206 with 7000 bytes of body after 3000 on disk, the expected total is
                // 10000.
                long apkSize = downSize + conn.getContentLength();
                downloadInfo.setApkSize("" + apkSize);
                downloadInfo.setDownSize("" + downSize);
                // setLength cuts the file back to the resume point, dropping any old bytes past it
                // (all of them after a 200), and seek makes the writes append from there.
                RandomAccessFile out = new RandomAccessFile(file, "rw");
                out.setLength(downSize);
                out.seek(downSize);
                InputStream in = conn.getInputStream();
                byte[] buffer = new byte[8192];
                long lastNotify = 0;
                int len;
                try {
                    while (!stopped && (len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        downSize += len;
                        downloadInfo.setDownSize("" + downSize);
                        // Progress is posted at most once per 200 ms, while downSize is updated on
                        // every buffer.
                        if (System.currentTimeMillis() - lastNotify > 200) {
                            lastNotify = System.currentTimeMillis();
                            notifyListeners(this, PROGRESS);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A stopped run posts nothing more; stop() has already reported it.
                if (stopped) {
                    return;
                }
                // The task succeeds only when the bytes written match the expected total and the
                // file is renamed to path + ".apk"; either failure is reported as an error.
                if (downSize != apkSize || !file.renameTo(new File(downloadInfo.getPath() + ".apk"))) {
                    throw new IOException("incomplete download of " + downloadInfo.getUrl());
                }
                notifyListeners(this, SUCCESS);
            } catch (Exception e) {
                e.printStackTrace();
                // Failures after a stop are not reported, since the task is already stopped.
                if (!stopped) {
                    notifyListeners(this, ERROR);
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}
