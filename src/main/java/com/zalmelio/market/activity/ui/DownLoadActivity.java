/*
 * Shows every stored download task in a RecyclerView through DownLoadAdapter. onCreate loads the
 * tasks from DataKeeper and hands the adapter both the list and this screen's handler; the adapter
 * posts message 0 to that handler, which replaces the adapter's data with a fresh read from the
 * database.
 */
package com.zalmelio.market.activity.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalmelio.market.activity.adapter.DownLoadAdapter;
import com.zalmelio.market.activity.base.BaseActivity;
import com.zalmelio.market.activity.downloadmanager.DataKeeper;
import com.zalmelio.market.activity.downloadmanager.TasksManagerModel;
import com.pjyxxz.vbd.R;

import java.util.List;

/**
 * 下载管理: unfinished tasks first, then finished ones. The adapter sends message 0 when a task is
 * deleted or finishes, and the list is then read again from the database.
 */
public class DownLoadActivity extends BaseActivity {

    private DownLoadAdapter adapter;

    /**
     * Made while the activity is constructed on the main thread, so its messages are handled there
     * and touching the adapter is allowed.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any other message code is ignored; 0 reloads the whole list instead of patching one
            // row.
            if (msg.what == 0) {
                adapter.setData(DataKeeper.getDataKeeper().getAllDownLoadInfo());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        findViewById(R.id.la_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        List<TasksManagerModel> list = DataKeeper.getDataKeeper().getAllDownLoadInfo();
        // The adapter keeps the handler to ask for reloads.
        adapter = new DownLoadAdapter(this, list, handler);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.swipe_target_my);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are dropped so no reload runs on the adapter after the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }
}
