package com.zalmelio.market.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.pjyxxz.vbd.R;
import com.zalmelio.market.activity.adapter.ContentAdapter;
import com.zalmelio.market.activity.bean.AppDetail;
import com.zalmelio.market.activity.bean.Content;
import com.zalmelio.market.activity.bean.ContentBean;
import com.zalmelio.market.activity.ui.APPDetailActivity;
import com.zalmelio.market.activity.ui.ContentActivity;
import com.zalmelio.market.activity.ui.RelateActivity;
import com.zalmelio.market.activity.ui.SameDevActivity;
import com.zalmelio.market.activity.ui.ShowImageActivity;
import com.zalmelio.market.activity.ui.TabMainActivity;
import com.zalmelio.market.activity.utils.DataHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * The detail screen, and the screenshot, comment, same-developer and related screens
 * that it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDetailScreensTest {

    @BeforeClass
    public static void store() throws Exception {
        StoreStandIn.ensureRunning();
    }

    /**
     * Fetches the detail of app 1001 directly on the test thread. Several tests pass it as the
     * "detail" extra or take its screenshot list from it.
     */
    private static AppDetail detail() throws Exception {
        return DataHelper.getInstance().getAppDetail(RuntimeEnvironment.getApplication(), "1001");
    }

    /**
     * Aims the given intent at the screen class before building it, so a caller can pass a bare
     * intent that carries only extras or data. setClass changes the caller's intent itself, which
     * the market-link test relies on when it reuses its intent.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /**
     * Clicks the view with the given id and returns the class name of the activity that click
     * started. Each call consumes its own intent, so calls made one after another never see an
     * earlier click.
     */
    private static String opened(Activity from, int button) {
        from.findViewById(button).performClick();
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void detailShowsTheAppAndOpensItsLinks() {
        APPDetailActivity screen = open(APPDetailActivity.class, new Intent().putExtra("id", "1001"));
        View root = screen.getWindow().getDecorView();
        Ui.waitFor("the detail", () -> "星辰文件管理".equals(Ui.text(root, R.id.tv_appname)));
        assertEquals("1.66M", Ui.text(root, R.id.tv_size));
        assertEquals("星辰工作室", Ui.text(root, R.id.tv_publisher));
        assertEquals("更新版本4.0.3", Ui.text(root, R.id.version));
        assertEquals("下载", Ui.text(root, R.id.btn_install));
        LinearLayout shots = screen.findViewById(R.id.linear_layout);
        // There is one child per screenshot. App 1001 has four, which matches the size of the list
        // that the viewer intent carries below.
        assertEquals(4, shots.getChildCount());

        screen.findViewById(R.id.btn_otherStore).performClick();
        assertEquals("market://details?id=com.example.filemanager", shadowOf(screen).getNextStartedActivity().getDataString());
        assertEquals(ContentActivity.class.getName(), opened(screen, R.id.content));
        assertEquals(SameDevActivity.class.getName(), opened(screen, R.id.same_publisher));
        assertEquals(RelateActivity.class.getName(), opened(screen, R.id.relate_app));
        // Clicking the third screenshot (index 2) should open the viewer at position 2. The viewer
        // should get the whole list of four under "uri", not only the clicked shot.
        shots.getChildAt(2).performClick();
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(2, viewer.getIntExtra("position", -1));
        assertEquals(4, ((List<?>) viewer.getSerializableExtra("uri")).size());

        // A package-added broadcast for the shown package is expected to turn the button from 下载
        // to 打开. The data names the package in the package: scheme form used with this action.
        screen.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.filemanager")));
        Ui.waitFor("打开", () -> "打开".equals(Ui.text(root, R.id.btn_install)));
    }

    @Test
    public void marketLinkOpensTheDetailByPackage() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.sanguo"));
        assertEquals(APPDetailActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        APPDetailActivity screen = open(APPDetailActivity.class, link);
        View root = screen.getWindow().getDecorView();
        Ui.waitFor("the detail", () -> "三国策略".equals(Ui.text(root, R.id.tv_appname)));
        assertEquals("下载", Ui.text(root, R.id.btn_install));

        // Reuses the same intent, already aimed at APPDetailActivity by open(), but with an
        // unknown package id. The screen should show a toast, start TabMainActivity and finish.
        APPDetailActivity unknown = open(APPDetailActivity.class, link.setData(Uri.parse("market://details?id=com.example.unknown")));
        Ui.waitFor("the failure", unknown::isFinishing);
        assertEquals("暂时无法获取该应用信息", ShadowToast.getTextOfLatestToast());
        assertEquals(TabMainActivity.class.getName(), shadowOf(unknown).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Reads which drawable resource an indicator dot was created from, through the shadow of its
     * drawable, so the selected dot can be checked without comparing bitmaps.
     */
    private static int resId(ImageView dot) {
        return shadowOf(dot.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void screenshotViewerHasOneDotPerShot() throws Exception {
        // The viewer takes its start page from "position" and its shots from "uri". The cast picks
        // the Serializable overload of putExtra for the screenshot list.
        ShowImageActivity viewer = open(ShowImageActivity.class,
                new Intent().putExtra("position", 1).putExtra("uri", (Serializable) detail().getScreenshot()));
        LinearLayout dots = viewer.findViewById(R.id.layout);
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        assertEquals(4, dots.getChildCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.install_necessary_indicator_select, resId((ImageView) dots.getChildAt(1)));
        assertEquals(R.drawable.install_necessary_indicator_normal, resId((ImageView) dots.getChildAt(0)));
        // The switch to page 3 waits until the pager has a width, and it runs without smooth
        // scrolling, so no animation stands between the switch and the dot check.
        Ui.waitFor("the pager's layout", () -> pager.getWidth() > 0);
        pager.setCurrentItem(3, false);
        Ui.waitFor("the last dot", () -> resId((ImageView) dots.getChildAt(3)) == R.drawable.install_necessary_indicator_select);
        assertEquals(R.drawable.install_necessary_indicator_normal, resId((ImageView) dots.getChildAt(1)));
        // A click on the pager's first child is expected to close the viewer.
        pager.getChildAt(0).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void commentsShowTheRatingSummaryThenPage() throws Exception {
        ContentActivity screen = open(ContentActivity.class, new Intent().putExtra("detail", detail()));
        assertEquals("评论:星辰文件管理", Ui.text(screen.getWindow().getDecorView(), R.id.et_search));
        RecyclerView list = screen.findViewById(R.id.swipe_target_my);
        Ui.waitFor("comments", () -> list.getAdapter() != null);
        // The first page holds ten comments. The rating summary sits in title_layout of the first
        // row only, and every later row hides it.
        assertEquals(10, Ui.texts(list, R.id.nick_name).size());
        View first = list.getChildAt(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.title_layout).getVisibility());
        assertEquals("3.8", Ui.text(first, R.id.title_score));
        assertEquals("13份评论", Ui.text(first, R.id.content_count));
        // With 13 comments, 38.46% matches 5/13 rounded to two places and 7.69% matches 1/13. The
        // progress bar holds 38, the whole-number part.
        assertEquals("38.46%", Ui.text(first, R.id.pb_percent1));
        assertEquals(38, ((ProgressBar) first.findViewById(R.id.content_pb1)).getProgress());
        assertEquals("7.69%", Ui.text(first, R.id.pb_percent5));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.title_layout).getVisibility());
        // Reaching the bottom loads the next page, which takes the adapter from 10 to 13 items,
        // the same 13 that the summary counts.
        Ui.scrollToBottom(list);
        Ui.waitFor("the second page", () -> list.getAdapter().getItemCount() == 13);
    }

    @Test
    public void commentsOpenedOfflineLoadTheirFirstPageOnLoadMore() throws Exception {
        // Going offline before the screen opens makes the first load fail with the no-network
        // toast. After the network returns, the load-more must fetch page one instead of page two.
        Ui.online(false);
        ContentActivity screen = open(ContentActivity.class, new Intent().putExtra("detail", detail()));
        assertEquals("当前无网络连接!", ShadowToast.getTextOfLatestToast());
        Ui.online(true);
        ((SwipeToLoadLayout) screen.findViewById(R.id.swipeToLoadLayout)).setLoadingMore(true);
        RecyclerView list = screen.findViewById(R.id.swipe_target_my);
        Ui.waitFor("comments", () -> list.getAdapter() != null);
        assertEquals("13份评论", Ui.text(list.getChildAt(0), R.id.content_count));
        // The 13-comment summary on the first row, together with ten items in all, shows that
        // load-more started from the first page.
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void commentCountsAboveTenThousandShowIn万() {
        // The adapter is fed a hand-made bean that holds one empty comment, so only the format of
        // the count is exercised.
        ContentBean bean = new ContentBean();
        bean.getList().add(new Content());
        bean.setPointCount(23456);
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(new ContentAdapter(bean));
        // 23456 is over ten thousand and leaves a remainder (23456 / 10000 = 2, remainder 3456),
        // so it shows 2万+. 20000 divides exactly and shows 2万.
        assertEquals("2万+份评论", Ui.texts(list, R.id.content_count).get(0));
        bean.setPointCount(20000);
        // notifyDataSetChanged makes the list rebind its row, so the new count is read.
        list.getAdapter().notifyDataSetChanged();
        assertEquals("2万份评论", Ui.texts(list, R.id.content_count).get(0));
    }

    @Test
    public void sameDeveloperListPages() throws Exception {
        // These threads are taken before the screen is built and handed to the final wait, which
        // comes after the screen is destroyed.
        Set<Thread> pools = Ui.poolThreads();
        ActivityController<SameDevActivity> controller = Robolectric.buildActivity(SameDevActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SameDevActivity.class).putExtra("detail", detail())).setup();
        SameDevActivity screen = controller.get();
        // Right after setup, the latest dialog must be a ProgressDialog, and it must be gone once
        // the first names have been read.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        assertEquals("星辰工作室", Ui.text(screen.getWindow().getDecorView(), R.id.et_search));
        RecyclerView list = screen.findViewById(R.id.swipe_target_my);
        List<String> first = Ui.names(list);
        assertFalse(loading.isShowing());
        assertEquals(10, first.size());
        assertEquals("星辰社区", first.get(0));
        // With the network off, reaching the bottom should only show the no-network toast. The
        // next load happens back online and must bring the list to 12 items.
        Ui.online(false);
        Ui.scrollToBottom(list);
        assertEquals("当前无网络连接!", ShadowToast.getTextOfLatestToast());
        Ui.online(true);
        assertEquals(12, Ui.loadMore(list, 12).size());
        // The screen goes through pause, stop and destroy before the wait on the pool threads, so
        // loads it started have a chance to end before the next test.
        controller.pause().stop().destroy();
        Ui.waitForPoolsToEnd(pools);
    }

    @Test
    public void relatedAppsComeFromTheDetail() throws Exception {
        RelateActivity screen = open(RelateActivity.class, new Intent().putExtra("detail", detail()));
        assertEquals("相关:星辰文件管理", Ui.text(screen.getWindow().getDecorView(), R.id.et_search));
        List<String> names = Ui.names(screen.findViewById(R.id.swipe_target_my));
        assertEquals(10, names.size());
        assertEquals("极速清理 lite", names.get(0));
        // The related list is expected to leave out the app whose detail opened it.
        assertFalse(names.contains("星辰文件管理"));
    }
}
