/*
 * Robolectric tests of the launch path. The welcome screen is built, the intent it starts is
 * handed to TabMainActivity, and the featured list is read once it is filled. The second test runs
 * the same start with the phone-state permission denied. It restores the permission in finally, so
 * a failing assertion still leaves it granted.
 */
package com.zalmelio.market.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.pjyxxz.vbd.R;
import com.zalmelio.market.activity.ui.TabMainActivity;
import com.zalmelio.market.activity.ui.WelcomeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.List;

/**
 * The app's start: WelcomeActivity shows the version, passes the ad stand-in
 * and goes on by itself to TabMainActivity, whose featured list comes from the store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void store() throws Exception {
        StoreStandIn.ensureRunning();
    }

    @Test
    public void startsThroughWelcomeToTheFeaturedList() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("版本:1.0", ((TextView) welcome.findViewById(R.id.txtversiton)).getText().toString());
        // The started intent is only peeked here, which leaves it queued for the
        // getNextStartedActivity call below.
        Ui.waitFor("TabMainActivity to start", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(TabMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, welcome.isFinishing());

        // The welcome screen's own intent is reused to build TabMainActivity, so any extras it set
        // reach the main screen.
        TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class, next).setup().get();
        RecyclerView list = main.findViewById(R.id.swipe_target_my);
        Ui.waitFor("the featured list", () -> list.getAdapter().getItemCount() > 0);
        List<String> names = Ui.texts(list, R.id.tv_name);
        System.out.println("TabMainActivity 精品: " + names);
        assertEquals(9, names.size());
        assertEquals("星辰文件管理", names.get(0));
        assertEquals("三国策略", names.get(8));
    }

    @Test
    public void startsWithoutThePhoneStatePermission() {
        ShadowTelephonyManager phone = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        phone.setReadPhoneStatePermission(false);
        try {
            assertEquals(9, Ui.names(Ui.shownList(Ui.startApp())).size());
        } finally {
            phone.setReadPhoneStatePermission(true);
        }
    }
}
