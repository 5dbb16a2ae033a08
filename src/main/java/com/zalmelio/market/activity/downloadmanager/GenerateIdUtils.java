/*
 * Derives a download task's integer id from its url and save path through FileDownloader's helper.
 */
package com.zalmelio.market.activity.downloadmanager;

import com.liulishuo.filedownloader.util.FileDownloadUtils;

public class GenerateIdUtils {

    //由下载地址和保存路径生成任务id
    public static int generateId(String url, String path) {
        return FileDownloadUtils.generateId(url, path);
    }
}
