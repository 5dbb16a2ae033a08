/*
 * Robolectric tests that start the app and act on rows of its shown list, or of a related list
 * built by hand. Each test checks the status text, the task that DataKeeper stores and the apk
 * file on external storage, all together. Task ids come from GenerateIdUtils.generateId on the
 * download URL and on TabMainActivity.downloadPath plus the package name. That lets a test look up
 * the same record the row works with.
 */
package com.zalmelio.market.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pjyxxz.vbd.R;
import com.zalmelio.market.activity.bean.AppDetail;
import com.zalmelio.market.activity.bean.AppInfo;
import com.zalmelio.market.activity.downloadmanager.DataKeeper;
import com.zalmelio.market.activity.downloadmanager.GenerateIdUtils;
import com.zalmelio.market.activity.downloadmanager.TasksManagerModel;
import com.zalmelio.market.activity.ui.APPDetailActivity;
import com.zalmelio.market.activity.ui.RelateActivity;
import com.zalmelio.market.activity.ui.TabMainActivity;
import com.zalmelio.market.activity.utils.DataHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * An app row's status button runs its download, 下载 -> 等待 -> 暂停 <-> 继续 -> 安装, and the
 * row opens the app's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRowsTest {

    @BeforeClass
    public static void store() throws Exception {
        StoreStandIn.ensureRunning();
    }

    /**
     * This wait is used for the changes the download makes by itself. Changes caused by a click
     * are asserted at once.
     */
    private static void waitForStatus(TextView status, String text) {
        Ui.waitFor(text, () -> text.equals(status.getText().toString()));
    }

    @Test
    public void statusButtonDownloadsPausesResumesAndInstalls() {
        TabMainActivity main = Ui.startApp();
        RecyclerView list = Ui.shownList(main);
        assertEquals("星辰文件管理", Ui.names(list).get(0));
        View row = list.getChildAt(0);
        TextView status = row.findViewById(R.id.status);
        assertEquals("下载", status.getText().toString());
        status.performClick();
        // The click alone sets 等待. 暂停 comes later, without another click.
        assertEquals("等待", status.getText().toString());
        waitForStatus(status, "暂停");
        status.performClick();
        // A click while 暂停 is shown stops the task and shows 继续. The next click resumes it and
        // shows 暂停 again.
        assertEquals("继续", status.getText().toString());
        status.performClick();
        assertEquals("暂停", status.getText().toString());
        waitForStatus(status, "安装");
        // The finished apk is named after the package under download_cache. It must be the full
        // 1737118 bytes, the same size that DownLoadManagerTest expects for this package.
        File apk = new File(Environment.getExternalStorageDirectory(), "download_cache/com.example.filemanager.apk");
        assertEquals(1737118, apk.length());

        // Clicking la_content on the row opens the detail screen with the app id in the "id"
        // extra.
        row.findViewById(R.id.la_content).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(APPDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", detail.getStringExtra("id"));
    }

    @Test
    public void aStoredTaskWithNoVersionGivesWayToTheListedVersion() throws Exception {
        TabMainActivity main = Ui.startApp();
        RecyclerView list = Ui.shownList(main);
        Ui.names(list);
        AppDetail app = DataHelper.getInstance().getAppDetail(main, "1001");
        TasksManagerModel old = new TasksManagerModel();
        // The record gets the same URL and path as the listed app, so its id matches the row's. No
        // version name is set on it, and the row is expected to show 下载 and remove the record.
        old.setId(GenerateIdUtils.generateId(app.getUrl(), TabMainActivity.downloadPath + app.getPackageName()));
        old.setPackageName(app.getPackageName());
        old.setUrl(app.getUrl());
        old.setPath(TabMainActivity.downloadPath + app.getPackageName());
        old.setStatus(TasksManagerModel.TASK_STOP);
        DataKeeper.getDataKeeper().saveDownLoadInfo(old);
        list.getAdapter().notifyDataSetChanged();
        assertEquals("下载", Ui.texts(list, R.id.status).get(0));
        assertNull(DataKeeper.getDataKeeper().getDownLoadInfo(old.getId()));
    }

    @Test
    public void unreachableDownloadEndsInDownload() {
        Ui.startApp();
        AppInfo gone = new AppInfo();
        gone.setId("9999");
        gone.setDisplayName("下架应用");
        gone.setPackageName("com.example.gone");
        // This package is not in the featured list but uses the same host and path pattern. Its
        // download is expected to fail, leaving the row at 下载 and the record at TASK_ERROR.
        gone.setUrl("http://127.0.0.1:" + StoreStandIn.PORT + "/apk/com.example.gone.apk");
        gone.setIcon("http://127.0.0.1:" + StoreStandIn.PORT + "/icon/9999.png");
        gone.setVersionName("1.0");
        AppDetail detail = new AppDetail();
        detail.setDisplayName("宿主");
        detail.getRelateAppInfoList().add(gone);
        // The row is shown through RelateActivity, built from a hand-made detail whose only
        // related app is this one, so it sits at position 0.
        RelateActivity screen = Robolectric.buildActivity(RelateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RelateActivity.class).putExtra("detail", detail)).setup().get();
        RecyclerView list = screen.findViewById(R.id.swipe_target_my);
        Ui.names(list);
        TextView status = list.getChildAt(0).findViewById(R.id.status);
        status.performClick();
        assertEquals("等待", status.getText().toString());
        waitForStatus(status, "下载");
        int id = GenerateIdUtils.generateId(gone.getUrl(), TabMainActivity.downloadPath + "com.example.gone");
        assertEquals(TasksManagerModel.TASK_ERROR, DataKeeper.getDataKeeper().getDownLoadInfo(id).getStatus());
    }
}
