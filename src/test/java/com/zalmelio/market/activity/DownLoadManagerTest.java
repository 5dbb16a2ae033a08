/*
 * Robolectric tests that run real downloads through DownLoadManager. They cover adding, a
 * duplicate add, stop, start, resume from bytes on disk, and restoring stored tasks in a new
 * manager. A listener records every event, so a test can wait for a phase and then check the
 * files: path + ".apk" must be present and path must be gone. The first test uses the shared
 * manager from DownLoadService. The others clear DataKeeper and build their own manager, so
 * earlier records cannot change their counts.
 */
package com.zalmelio.market.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalmelio.market.activity.downloadmanager.DataKeeper;
import com.zalmelio.market.activity.downloadmanager.DownLoadListener;
import com.zalmelio.market.activity.downloadmanager.DownLoadManager;
import com.zalmelio.market.activity.downloadmanager.DownLoadService;
import com.zalmelio.market.activity.downloadmanager.GenerateIdUtils;
import com.zalmelio.market.activity.downloadmanager.TasksManagerModel;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * DownLoadManager with its DownLoader and DataKeeper, against the store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownLoadManagerTest {

    /**
     * Both constants name the apk of app 1001. APK_SIZE is its full length in bytes, used to check
     * the finished file and the stored sizes.
     */
    static final String APK = "http://127.0.0.1:" + StoreStandIn.PORT + "/apk/com.example.filemanager.apk";
    static final int APK_SIZE = 1737118;

    @BeforeClass
    public static void store() throws Exception {
        StoreStandIn.ensureRunning();
    }

    /**
     * Builds a task whose id is derived from both url and path; the restore test gives three tasks
     * one URL and separate paths. The sizes start as the text "0".
     */
    static TasksManagerModel task(String url, String path, int status) {
        TasksManagerModel task = new TasksManagerModel();
        task.setId(GenerateIdUtils.generateId(url, path));
        task.setAppId("1001");
        task.setDisplayName("星辰文件管理");
        task.setPackageName("com.example.filemanager");
        task.setUrl(url);
        task.setPath(path);
        task.setVersionName("4.0.3");
        task.setIcon("http://127.0.0.1:" + StoreStandIn.PORT + "/icon/1001.png");
        task.setApkSize("0");
        task.setDownSize("0");
        task.setStatus(status);
        return task;
    }

    /**
     * Puts the test's download paths in the app's cache directory.
     */
    private static String cache(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name).getPath();
    }

    /** Records each event as its name and the downloaded size it reported. */
    private static List<String> listen(DownLoadManager manager) {
        final List<String> events = new ArrayList<>();
        manager.setAllTaskListener(new DownLoadListener() {
            public void onStart(TasksManagerModel m) { events.add("start " + m.getDownSize()); }
            public void onProgress(TasksManagerModel m, boolean b) { events.add("progress " + m.getDownSize()); }
            public void onStop(TasksManagerModel m, boolean b) { events.add("stop " + m.getDownSize()); }
            public void onError(TasksManagerModel m) { events.add("error"); }
            public void onSuccess(TasksManagerModel m) { events.add("success " + m.getDownSize()); }
        });
        return events;
    }

    /**
     * Matches on the name prefix only, since each entry also carries the size it reported.
     */
    private static boolean has(List<String> events, String name) {
        return events.stream().anyMatch(e -> e.startsWith(name));
    }

    @Test
    public void downloadsPausesResumesAndFinishesAsApk() {
        DownLoadManager manager = DownLoadService.getDownLoadManager();
        List<String> events = listen(manager);
        TasksManagerModel task = task(APK, cache("plain"), TasksManagerModel.TASK_START);
        // The test expects 1 for a new task and 0 for an add of a task already queued. After
        // success the task leaves the manager, and a third add gives -1.
        assertEquals(1, manager.addTask(task));
        assertEquals(0, manager.addTask(task));
        Ui.waitFor("progress", () -> has(events, "progress"));
        manager.stopTask(task.getId());
        // Stopping is expected to write TASK_STOP to DataKeeper at once, with no wait in between.
        assertEquals(TasksManagerModel.TASK_STOP, DataKeeper.getDataKeeper().getDownLoadInfo(task.getId()).getStatus());
        manager.startTask(task.getId());
        Ui.waitFor("success", () -> has(events, "success"));
        assertEquals(APK_SIZE, new File(task.getPath() + ".apk").length());
        assertFalse(new File(task.getPath()).exists());
        TasksManagerModel stored = DataKeeper.getDataKeeper().getDownLoadInfo(task.getId());
        assertEquals(TasksManagerModel.TASK_SUCCESS, stored.getStatus());
        assertEquals("" + APK_SIZE, stored.getDownSize());
        assertEquals("" + APK_SIZE, stored.getApkSize());
        assertFalse(manager.getAllTaskID().contains(task.getId()));
        assertEquals(-1, manager.addTask(task));
    }

    @Test
    public void resumesFromTheBytesOnDiskWithBreakpoints() throws Exception {
        DataKeeper.getDataKeeper().deleteAllDownLoadInfo();
        // A separate manager with breakpoint support turned on, so the setting never reaches the
        // shared manager used by other tests.
        DownLoadManager manager = new DownLoadManager(RuntimeEnvironment.getApplication());
        manager.setSupportBreakpoint(true);
        List<String> events = listen(manager);
        TasksManagerModel task = task(APK, cache("resumed"), TasksManagerModel.TASK_START);
        manager.addTask(task);
        Ui.waitFor("progress", () -> has(events, "progress"));
        manager.stopTask(task.getId());
        // Gives the stopped download time to settle. The partial file must then be neither empty
        // nor complete.
        Thread.sleep(300);
        long kept = new File(task.getPath()).length();
        assertTrue(kept > 0 && kept < APK_SIZE);
        events.clear();
        manager.startTask(task.getId());
        Ui.waitFor("success", () -> has(events, "success"));
        // The event after the first one must report at least the kept bytes. That shows the
        // download went on from the file on disk rather than from zero.
        assertTrue(events.toString(), Long.parseLong(events.get(1).split(" ")[1]) >= kept);
        // The served apk is expected to be the SHA-256 of the package name repeated out to 1737118
        // bytes, so byte i equals pattern[i % 32]. A wrong resume offset would misplace the bytes
        // and fail the comparison.
        byte[] pattern = MessageDigest.getInstance("SHA-256").digest("com.example.filemanager".getBytes("UTF-8"));
        byte[] expected = new byte[APK_SIZE];
        for (int i = 0; i < APK_SIZE; i++) {
            expected[i] = pattern[i % pattern.length];
        }
        assertArrayEquals(expected, Files.readAllBytes(new File(task.getPath() + ".apk").toPath()));
    }

    @Test
    public void restoresUnfinishedTasksAtTheNextStart() {
        DataKeeper keeper = DataKeeper.getDataKeeper();
        keeper.deleteAllDownLoadInfo();
        TasksManagerModel stopped = task(APK, cache("stopped"), TasksManagerModel.TASK_STOP);
        TasksManagerModel running = task(APK, cache("running"), TasksManagerModel.TASK_PROGRESS);
        TasksManagerModel finished = task(APK, cache("finished"), TasksManagerModel.TASK_SUCCESS);
        keeper.saveDownLoadInfo(stopped);
        keeper.saveDownLoadInfo(running);
        keeper.saveDownLoadInfo(finished);

        // A new manager reads the stored tasks back. The stopped and in-progress tasks are
        // expected to be restored, and the successful one is not.
        DownLoadManager restarted = new DownLoadManager(RuntimeEnvironment.getApplication());
        List<Integer> ids = restarted.getAllTaskID();
        assertEquals(2, ids.size());
        assertTrue(ids.contains(stopped.getId()) && ids.contains(running.getId()));
        assertEquals(0, restarted.isTaskdownloading(stopped.getId()));
        // The task saved in TASK_PROGRESS reports 1, and the stopped one reports 0.
        assertEquals(1, restarted.isTaskdownloading(running.getId()));
        assertEquals(TasksManagerModel.TASK_STOP, restarted.getTaskInfo(stopped.getId()).getStatus());
        // Stops the restored tasks so they do not keep downloading during later tests.
        restarted.stopAllTask();
    }
}
