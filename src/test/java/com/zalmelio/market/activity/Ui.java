package com.zalmelio.market.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pjyxxz.vbd.R;
import com.zalmelio.market.activity.ui.TabMainActivity;
import com.zalmelio.market.activity.ui.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * What the tests do to screens: let time pass on the main thread while workers answer, read the
 * rows a list shows, and scroll a list to its bottom.
 */
public final class Ui {

    private Ui() {
    }

    /** Runs the main looper, 100 ms of its clock at a time, until the condition holds (10 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lays the list out tall enough for every row and gives each row's text of the view textId. */
    public static List<String> texts(RecyclerView list, int textId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100_000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Flings the list, laid out at screen size, to its bottom and lets the scroll settle. */
    public static void scrollToBottom(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 400);
        list.smoothScrollBy(0, 1_000_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** The list of the fragment that is shown now, for screens that switch fragments. */
    public static RecyclerView shownList(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                return fragment.getView().findViewById(R.id.swipe_target_my);
            }
        }
        throw new AssertionError("no fragment is shown");
    }

    /** Waits for a list's first page, then gives the app names that it shows. */
    public static List<String> names(RecyclerView list) {
        waitFor("the list to fill", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return texts(list, R.id.tv_name);
    }

    /** Scrolls to the bottom and waits until the list holds the given number of rows. */
    public static List<String> loadMore(RecyclerView list, int rows) {
        scrollToBottom(list);
        waitFor("load-more", () -> list.getAdapter().getItemCount() == rows);
        return texts(list, R.id.tv_name);
    }

    /** Takes the network away or gives it back, as NetWorkStateUtils sees it. */
    public static void online(boolean on) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The worker threads of thread pools that are alive now. */
    public static Set<Thread> poolThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().matches("pool-\\d+-thread-\\d+")).collect(Collectors.toSet());
    }

    /** Waits until no pool thread is alive that was not alive before. */
    public static void waitForPoolsToEnd(Set<Thread> before) {
        waitFor("the screen's pool threads to end", () -> before.containsAll(poolThreads()));
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Starts the app as its launcher does: WelcomeActivity, which goes on to TabMainActivity. */
    public static TabMainActivity startApp() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor("TabMainActivity to start", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(TabMainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
    }
}
