/*
 * Tests FenleiDetailActivity opened for one category, whose name and id come in the typeName and
 * typeID extras. The test reads the first tab's list, then switches tabs by clicking tv2 and tv3,
 * and loads a second page on each of those two tabs. It then recreates the activity and checks
 * that it comes back on the first tab with one fragment. Pool threads are snapshotted before
 * setup, so the final wait covers only the threads this screen started.
 */
package com.zalmelio.market.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.pjyxxz.vbd.R;
import com.zalmelio.market.activity.ui.FenleiDetailActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * A category's 精品, 排行 and 新品 tabs, the last two paged.
 */
@RunWith(RobolectricTestRunner.class)
public class FenleiDetailActivityTest {

    @BeforeClass
    public static void store() throws Exception {
        // Starts the local store server process on its fixed port unless something already answers
        // there.
        StoreStandIn.ensureRunning();
    }

    @Test
    public void tabsShowFeaturedRankingAndNewestOfTheCategory() {
        // Category 工具 with id "3", the same extras the main screen's app grid puts on this
        // screen's intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FenleiDetailActivity.class)
                .putExtra("typeName", "工具").putExtra("typeID", "3");
        // Taken before the activity is built, so waitForPoolsToEnd below ignores pool threads that
        // other tests left alive.
        Set<Thread> pools = Ui.poolThreads();
        ActivityController<FenleiDetailActivity> controller = Robolectric.buildActivity(FenleiDetailActivity.class, intent).setup();
        FenleiDetailActivity screen = controller.get();
        // The category name is shown in the et_search view.
        assertEquals("工具", Ui.text(screen.getWindow().getDecorView(), R.id.et_search));
        assertEquals(Arrays.asList("星辰文件管理", "极速清理 lite"), Ui.names(Ui.shownList(screen)));

        screen.findViewById(R.id.tv2).performClick();
        RecyclerView ranking = Ui.shownList(screen);
        assertEquals(Arrays.asList("星辰文件管理", "极速清理 lite", "WiFi 助手"), Ui.names(ranking).subList(0, 3));
        // Ui.loadMore scrolls to the bottom and waits for exactly 12 rows, so the two names
        // checked here are the last two of those 12.
        assertEquals(Arrays.asList("手电筒 LITE", "输入法 Lite"), Ui.loadMore(ranking, 12).subList(10, 12));

        screen.findViewById(R.id.tv3).performClick();
        RecyclerView newest = Ui.shownList(screen);
        List<String> names = Ui.names(newest);
        assertEquals(Arrays.asList("WiFi 助手", "手电筒 LITE", "天气预报 Lite"), names.subList(0, 3));
        assertEquals(Arrays.asList("二维码扫描", "指南针"), Ui.loadMore(newest, 12).subList(10, 12));

        // After recreation the featured tab shows again, and only one fragment is held, so
        // restored state adds no second fragment.
        controller.recreate();
        assertEquals(Arrays.asList("星辰文件管理", "极速清理 lite"), Ui.names(Ui.shownList(controller.get())));
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        // Destroys the screen, then waits until every pool thread it started has ended.
        controller.pause().stop().destroy();
        Ui.waitForPoolsToEnd(pools);
    }
}
