/*
 * Tests TabMainActivity after a start through WelcomeActivity, as the launcher does it. Before
 * each test, main and its five-tab bottom bar are kept in fields. select clicks a tab and returns
 * the one fragment left visible. The tests cover tab colours and the top buttons, the featured
 * list with no further pages, and ranking paging. They also cover the category grids and
 * PlatformAdapter, recreation, a fetch that fails after the screen is destroyed, and the 我的 tab's
 * rate, feedback and update actions.
 */
package com.zalmelio.market.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pjyxxz.vbd.R;
import com.zalmelio.market.activity.adapter.PlatformAdapter;
import com.zalmelio.market.activity.bean.PlatformBean;
import com.zalmelio.market.activity.ui.AboutFragment;
import com.zalmelio.market.activity.ui.DownLoadActivity;
import com.zalmelio.market.activity.ui.FenleiDetailActivity;
import com.zalmelio.market.activity.ui.SearchActivity;
import com.zalmelio.market.activity.ui.TVPlatformFragment;
import com.zalmelio.market.activity.ui.TabMainActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The main screen's tabs and buttons, the featured and ranking lists, the
 * category grids and the 我的 tab.
 */
@RunWith(RobolectricTestRunner.class)
public class TabMainActivityTest {

    private TabMainActivity main;
    private LinearLayout tabs;

    @BeforeClass
    public static void store() throws Exception {
        StoreStandIn.ensureRunning();
    }

    @Before
    public void open() {
        main = Ui.startApp();
        tabs = main.findViewById(R.id.bottom_layout);
    }

    private Fragment select(int tab) {
        tabs.getChildAt(tab).performClick();
        // The condition is always true, so this runs the main looper exactly one 100 ms step,
        // enough for the fragment transaction to commit before the fragments are read.
        Ui.waitFor("tab " + tab, () -> true);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                return fragment;
            }
        }
        // Reached when no fragment exists or all of them are hidden.
        throw new AssertionError("no tab shown");
    }

    private int tabColor(int tab) {
        return ((TextView) tabs.getChildAt(tab).findViewById(R.id.main_spec_text)).getCurrentTextColor();
    }

    @Test
    public void tabsSwitchFragmentsAndButtonsOpenScreens() {
        assertEquals(5, tabs.getChildCount());
        assertEquals("我的", Ui.text(tabs.getChildAt(4), R.id.main_spec_text));
        // The selected tab's label is 0xff2188f2. After tab 3 is selected, tab 3 takes that colour
        // and tab 0 turns 0xffcdcdcd.
        assertEquals(0xff2188f2, tabColor(0));
        assertTrue(select(3) instanceof TVPlatformFragment);
        assertEquals(0xff2188f2, tabColor(3));
        assertEquals(0xffcdcdcd, tabColor(0));
        assertTrue(select(4) instanceof AboutFragment);
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> !f.isHidden()).count());

        main.findViewById(R.id.la_search).performClick();
        // getNextStartedActivity consumes the intent, so the next check sees only what la_down
        // starts.
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.la_down).performClick();
        assertEquals(DownLoadActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void featuredListIsOneListWithNoFurtherPages() {
        // At this point the latest dialog is the loading dialog shown while the featured list is
        // fetched. Once the list has filled, that dialog must be dismissed.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        RecyclerView list = Ui.shownList(main);
        List<String> names = Ui.names(list);
        assertFalse(loading.isShowing());
        assertEquals(Arrays.asList("星辰文件管理", "极速清理 lite", "星辰视频", "聊聊 Lite", "好物优选", "开心消消乐",
                "街头格斗", "中国象棋", "三国策略"), names);
        // The page is scrolled to its bottom and the looper is given time to answer any load-more
        // request. The rows must stay the same nine names.
        Ui.scrollToBottom(list);
        Ui.waitFor("the load-more answer", () -> true);
        assertEquals(names, Ui.texts(list, R.id.tv_name));
    }

    @Test
    public void rankingLoadsItsNextPageAtTheBottom() {
        RecyclerView list = select(1).getView().findViewById(R.id.swipe_target_my);
        List<String> first = Ui.names(list);
        assertEquals(Arrays.asList("星辰社区", "街头格斗", "开心消消乐"), first.subList(0, 3));
        assertEquals(10, first.size());
        // Paging brings the list to 20 rows. The first 10 stay in place, and all 20 names differ,
        // so the second page repeats nothing from the first.
        List<String> both = Ui.loadMore(list, 20);
        assertEquals(first, both.subList(0, 10));
        assertEquals(20, new HashSet<>(both).size());
    }

    @Test
    public void categoryGridsOpenTheirCategory() {
        RecyclerView games = select(3).getView().findViewById(R.id.swipe_target_my);
        // Waits until the game grid holds its four category tiles before reading their labels.
        Ui.waitFor("game tiles", () -> games.getAdapter().getItemCount() == 4);
        assertEquals(Arrays.asList("休闲", "动作", "棋牌", "策略"), Ui.texts(games, R.id.item_name));
        RecyclerView apps = select(2).getView().findViewById(R.id.swipe_target_my);
        Ui.waitFor("app tiles", () -> apps.getAdapter().getItemCount() == 4);
        assertEquals(Arrays.asList("影音", "社交", "工具", "购物"), Ui.texts(apps, R.id.item_name));
        // The third app tile, 工具, opens FenleiDetailActivity with typeName 工具 and typeID "3".
        apps.getChildAt(2).findViewById(R.id.item_layout).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(FenleiDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("工具", opened.getStringExtra("typeName"));
        assertEquals("3", opened.getStringExtra("typeID"));

        // A separate grid is built on PlatformAdapter with a bean holding the intent just opened.
        // texts lays the grid out once so its row is bound.
        List<PlatformBean> beans = new ArrayList<>(Arrays.asList(new PlatformBean("工具", R.drawable.type_tool, opened)));
        RecyclerView grid = new RecyclerView(main);
        grid.setLayoutManager(new LinearLayoutManager(main));
        grid.setAdapter(new PlatformAdapter(main, beans));
        Ui.texts(grid, R.id.item_name);
        // The bean is replaced with one that has no intent, and the grid is laid out again.
        // Because the earlier intent was already consumed, a null next intent shows that the click
        // started nothing.
        beans.set(0, new PlatformBean("敬请期待", R.drawable.type_tool, null));
        grid.getAdapter().notifyDataSetChanged();
        assertEquals(Arrays.asList("敬请期待"), Ui.texts(grid, R.id.item_name));
        grid.getChildAt(0).findViewById(R.id.item_layout).performClick();
        assertNull("a tile with no screen opens none", shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void recreatedMainShowsOneTab() {
        // Uses its own controller and waits for the featured list to fill before recreating. It
        // then expects the same 9 rows and a single fragment.
        ActivityController<TabMainActivity> controller = Robolectric.buildActivity(TabMainActivity.class).setup();
        Ui.names(Ui.shownList(controller.get()));
        controller.recreate();
        assertEquals(9, Ui.names(Ui.shownList(controller.get())).size());
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void aFetchThatFailsAfterTheScreenClosedIsDropped() throws Exception {
        Set<Thread> pools = Ui.poolThreads();
        // kill -STOP suspends the server process, so the featured fetch that setup starts gets no
        // answer.
        StoreStandIn.signal("STOP");
        try {
            ActivityController<TabMainActivity> controller = Robolectric.buildActivity(TabMainActivity.class).setup();
            // Waits until a pool thread that was not in the snapshot appears, meaning the fetch is
            // under way.
            Ui.waitFor("the featured fetch", () -> !pools.containsAll(Ui.poolThreads()));
            controller.pause().stop().destroy();
            // The screen is destroyed first, then kill -KILL ends the server, so the fetch fails
            // only after the screen has closed. The test passes if its pool threads then end
            // without an error reaching the dead screen.
            StoreStandIn.signal("KILL");
            Ui.waitForPoolsToEnd(pools);
        } finally {
            // The KILL signal left no server running, so a new server process is started for later
            // tests, even when this test fails.
            StoreStandIn.ensureRunning();
        }
    }

    @Test
    public void aboutTabRatesTakesFeedbackAndChecksUpdates() {
        View about = select(4).getView();
        about.findViewById(R.id.good).performClick();
        // The good button opens the market details page for the app's package.
        assertEquals("market://details?id=com.pjyxxz.vbd", shadowOf(main).getNextStartedActivity().getDataString());

        // The bad button opens the feedback dialog. Submitting it empty gives a prompt and keeps
        // the dialog open. Submitting it with text confirms the submission and closes the dialog.
        about.findViewById(R.id.bad).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.feedback_submit).performClick();
        assertEquals("请输入建议或意见", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.feedback_text)).setText("希望多些游戏");
        dialog.findViewById(R.id.feedback_submit).performClick();
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        // The update check reports that the installed version is the latest.
        about.findViewById(R.id.update).performClick();
        assertEquals("已经是最新版本了!", ShadowToast.getTextOfLatestToast());
    }
}
