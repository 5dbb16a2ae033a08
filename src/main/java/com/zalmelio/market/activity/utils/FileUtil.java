/*
 * Deletes whatever is at a path if it exists; a missing path is simply skipped.
 */
package com.zalmelio.market.activity.utils;

import java.io.File;

public class FileUtil {

    //删除文件
    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }
}
