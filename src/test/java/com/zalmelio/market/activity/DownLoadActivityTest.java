/*
 * A single Robolectric test puts one finished task and one live download in place. It opens the
 * download manager through the main screen's la_down button, then pauses and deletes the live
 * task. All records are cleared first, so these two tasks are the only ones in the groups. The
 * live task goes through the shared manager from DownLoadService.
 */
package com.zalmelio.market.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pjyxxz.vbd.R;
import com.zalmelio.market.activity.downloadmanager.DataKeeper;
import com.zalmelio.market.activity.downloadmanager.DownLoadService;
import com.zalmelio.market.activity.downloadmanager.TasksManagerModel;
import com.zalmelio.market.activity.ui.DownLoadActivity;
import com.zalmelio.market.activity.ui.TabMainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The download manager screen groups unfinished and finished tasks, acts on a task and
 * deletes one with its record and files.
 */
@RunWith(RobolectricTestRunner.class)
public class DownLoadActivityTest {

    @BeforeClass
    public static void store() throws Exception {
        StoreStandIn.ensureRunning();
    }

    @Test
    public void groupsTasksPausesAndDeletes() throws Exception {
        TabMainActivity main = Ui.startApp();
        DataKeeper keeper = DataKeeper.getDataKeeper();
        keeper.deleteAllDownLoadInfo();
        // The finished task is saved straight to DataKeeper with 3 of 3 bytes, which the screen
        // shows as 100%. A 3-byte file is written at its path plus ".apk".
        TasksManagerModel done = DownLoadManagerTest.task("http://127.0.0.1:1/done.apk",
                TabMainActivity.downloadPath + "com.example.done", TasksManagerModel.TASK_SUCCESS);
        done.setPackageName("com.example.done");
        done.setApkSize("3");
        done.setDownSize("3");
        keeper.saveDownLoadInfo(done);
        Files.write(new File(done.getPath() + ".apk").toPath(), new byte[3]);
        TasksManagerModel running = DownLoadManagerTest.task(DownLoadManagerTest.APK,
                TabMainActivity.downloadPath + "com.example.filemanager", TasksManagerModel.TASK_START);
        DownLoadService.getDownLoadManager().addTask(running);
        // The screen opens only after the live task reaches TASK_PROGRESS, so its button reads 暂停.
        Ui.waitFor("progress", () -> running.getStatus() == TasksManagerModel.TASK_PROGRESS);

        main.findViewById(R.id.la_down).performClick();
        DownLoadActivity screen = Robolectric.buildActivity(DownLoadActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = screen.findViewById(R.id.swipe_target_my);
        // There are two rows, one per task. Each group header sits on its group's first row, which
        // gives 下载任务(1) above the live task and 下载完成(1) above the finished one.
        assertEquals(2, Ui.texts(list, R.id.task_name_tv).size());
        View first = list.getChildAt(0);
        assertEquals("下载任务(1)", Ui.text(first, R.id.title));
        assertEquals("下载完成(1)", Ui.text(list.getChildAt(1), R.id.title));
        assertEquals("安装", Ui.text(list.getChildAt(1), R.id.task_action_btn));
        assertEquals("100%", Ui.text(list.getChildAt(1), R.id.size));
        assertEquals("暂停", Ui.text(first, R.id.task_action_btn));
        first.findViewById(R.id.task_action_btn).performClick();
        assertEquals("继续", Ui.text(first, R.id.task_action_btn));
        assertEquals(TasksManagerModel.TASK_STOP, keeper.getDownLoadInfo(running.getId()).getStatus());

        // Clicking indicator_layout brings up the row's delete action. The rows are read again
        // before delete_tv is looked up.
        first.findViewById(R.id.indicator_layout).performClick();
        Ui.texts(list, R.id.task_name_tv);
        View delete = list.getChildAt(0).findViewById(R.id.delete_tv);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // After the delete, the list reloads to hold only the finished task. The record, the
        // partial file at the path and the .apk beside it must all be gone.
        Ui.waitFor("the list to reload", () -> list.getAdapter().getItemCount() == 1);
        assertNull(keeper.getDownLoadInfo(running.getId()));
        assertFalse(new File(running.getPath()).exists());
        assertFalse(new File(running.getPath() + ".apk").exists());
        assertEquals("下载完成(1)", Ui.text(list.getChildAt(0), R.id.title));
    }
}
