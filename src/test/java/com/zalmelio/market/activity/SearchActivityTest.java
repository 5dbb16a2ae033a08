/*
 * Tests SearchActivity through three searches, each started by clicking la_search. A blank keyword
 * gets a prompt toast and leaves the list empty. "LITE" fills a first page of 10 rows and a second
 * page that brings the count to 12, and every row must match the keyword in any letter case. "zzz"
 * gets the load-failure toast and empties the list of the earlier rows.
 */
package com.zalmelio.market.activity;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.pjyxxz.vbd.R;
import com.zalmelio.market.activity.ui.SearchActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Keyword search with paging; an empty keyword only prompts, no match reports failure.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @BeforeClass
    public static void store() throws Exception {
        StoreStandIn.ensureRunning();
    }

    @Test
    public void searchesPagesAndReportsNoMatch() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText keyword = search.findViewById(R.id.et_search);
        RecyclerView list = search.findViewById(R.id.swipe_target_my);

        // Two spaces count as no keyword, so the prompt toast shows and the adapter stays at 0
        // rows.
        keyword.setText("  ");
        search.findViewById(R.id.la_search).performClick();
        assertEquals("亲,请输入关键字后点击查询!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getItemCount());

        keyword.setText("LITE");
        search.findViewById(R.id.la_search).performClick();
        List<String> names = Ui.names(list);
        assertEquals(10, names.size());
        assertEquals("比价助手 Lite", names.get(0));
        // Scrolling to the bottom fetches the next page, and the wait ends once the adapter holds
        // exactly 12 rows.
        List<String> both = Ui.loadMore(list, 12);
        assertEquals("手电筒 LITE", both.get(10));
        for (String name : both) {
            // The row name is the assertion message, so a failure names the row that did not
            // match.
            assertEquals(name, true, name.toLowerCase().contains("lite"));
        }

        keyword.setText("zzz");
        search.findViewById(R.id.la_search).performClick();
        // The failure toast appears only after the fetch answers on a worker thread, so the main
        // looper is run until the toast shows.
        Ui.waitFor("the failure toast", () -> "亲,数据加载失败了!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getItemCount());
        // Beyond the adapter count, the laid-out child views from the LITE results must be gone as
        // well.
        assertEquals("no LITE row is left on screen", 0, list.getChildCount());
    }
}
