/*
 * Shows other apps from the publisher of the app passed in the intent as "detail", in a list that
 * pages further as the user scrolls to the bottom. initIntent must run first, then initView, which
 * reads that detail to fill the title box. initData asks for page 0. loadData sends each page
 * request to a worker thread, which posts a coded Message to handler. handler appends the rows to
 * appInfoBeans on the main thread and notifies the adapter. pageIndex and loadType are shared
 * between the thread that starts a load, the worker and handler.
 */
package com.zalmelio.market.activity.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.zalmelio.market.activity.adapter.QQShowAdapter;
import com.zalmelio.market.activity.base.BaseActivity;
import com.zalmelio.market.activity.bean.AppDetail;
import com.zalmelio.market.activity.bean.AppInfo;
import com.zalmelio.market.activity.bean.AppInfoList;
import com.zalmelio.market.activity.downloadmanager.DownLoadManager;
import com.zalmelio.market.activity.downloadmanager.DownLoadService;
import com.zalmelio.market.activity.utils.DataHelper;
import com.zalmelio.market.activity.utils.NetWorkStateUtils;
import com.zalmelio.market.activity.utils.SwipeType;
import com.pjyxxz.vbd.R;
import com.yingyongduoduo.ad.ADControl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SameDevActivity extends BaseActivity implements OnLoadMoreListener, OnRefreshListener {

    private LinearLayout la_down, la_search;

    private SwipeToLoadLayout swipeToLoadLayout;
    private QQShowAdapter adapter;
    /**
     * Zero-based page passed to getSameDev. onLoadMore raises it before the request, and every
     * path where no page arrives lowers it again. Example: at 0, reaching the bottom sets 1; an
     * empty reply puts it back to 0, so the next attempt asks for page 1 again.
     */
    private int pageIndex = 0;
    /**
     * Set on the main thread when a load starts, then read by the worker to pick a message code
     * and by handler to choose whether to close the dialog or stop the load-more spinner.
     */
    private SwipeType loadType;
    /**
     * The list instance given to QQShowAdapter; only handleMessage changes it, and every change is
     * followed by notifyDataSetChanged.
     */
    private final List<AppInfo> appInfoBeans = new ArrayList<>();
    private RecyclerView recyclerView;
    private LinearLayout adLinearLayout;
    private ADControl adControl;
    private final DataHelper dataHelper = DataHelper.getInstance();
    private DownLoadManager manager;
    private TextView et_search;
    private AppDetail appDetail;
    /**
     * Three core threads, five at most, one second idle time and a queue of 128. Extra threads
     * start only when the queue is full, so execute throws RejectedExecutionException when five
     * are busy and 128 tasks wait.
     */
    private ThreadPoolExecutor executorService = new ThreadPoolExecutor(3, 5, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(128));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_same_dev);
        initIntent();
        initView();
        initData();
    }

    private void initData() {
        pageIndex = 0;
        loadData(SwipeType.LOAD);
    }

    private void loadData(SwipeType swipeType) {
        // Without a network the load-more spinner is stopped and a load-more's increment undone.
        // The loading dialog is never shown in that case.
        if (!NetWorkStateUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, "当前无网络连接!", Toast.LENGTH_SHORT).show();
            if (swipeToLoadLayout != null) {
                swipeToLoadLayout.setLoadingMore(false);
            }
            if (swipeType == SwipeType.LOAD_MORE) {
                pageIndex--;
            }
        } else {
            if (swipeType == SwipeType.LOAD) {
                showLoadDialog();
            }
            loadType = swipeType;
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // If getSameDev throws, showBeans stays the empty list made here, so the reply
                    // becomes code 3000 rather than an exception on the worker.
                    AppInfoList appInfoList = new AppInfoList();
                    List<AppInfo> showBeans = new ArrayList<>();
                    try {
                        appInfoList = dataHelper.getSameDev(SameDevActivity.this, appDetail.getId(), pageIndex);
                        showBeans = appInfoList.getAppinfos();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Codes: 1000 is a first page, 2000 a further page, 3000 nothing returned. The
                    // rows travel in msg.obj, so the shared list is only touched on the main
                    // thread.
                    Message msg = Message.obtain();
                    if (showBeans.size() > 0) {
                        switch (loadType) {
                            case LOAD:
                                msg.what = 1000;
                                msg.obj = showBeans;
                                break;
                            case LOAD_MORE:
                                msg.what = 2000;
                                msg.obj = showBeans;
                                break;
                        }
                    } else {
                        msg.what = 3000;
                    }
                    handler.sendMessage(msg);
                }
            });
        }
    }

    private void initView() {
        manager = DownLoadService.getDownLoadManager();
        adControl = new ADControl();
        adLinearLayout = (LinearLayout) findViewById(R.id.adLinearLayout);
        findViewById(R.id.la_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        la_down = (LinearLayout) findViewById(R.id.la_down);
        la_search = (LinearLayout) findViewById(R.id.la_search);
        la_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(SameDevActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });
        la_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SameDevActivity.this, DownLoadActivity.class));
            }
        });

        et_search = (TextView) findViewById(R.id.et_search);
        et_search.setText(appDetail.getPublisherName());

        adapter = new QQShowAdapter(this, appInfoBeans);


        swipeToLoadLayout = (SwipeToLoadLayout) findViewById(R.id.swipeToLoadLayout);
        recyclerView = (RecyclerView) findViewById(R.id.swipe_target_my);
        swipeToLoadLayout.setOnRefreshListener(this);
        swipeToLoadLayout.setOnLoadMoreListener(this);
        // Pull-to-refresh is off, so only the load-more half of the layout is in play and
        // onRefresh has nothing to do.
        swipeToLoadLayout.setRefreshEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // A false canScrollVertically(..., 1) means the list cannot move further down.
                // Setting loading-more there puts the layout into its load-more state, the route
                // by which onLoadMore runs.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !ViewCompat.canScrollVertically(recyclerView, 1)) {
                    swipeToLoadLayout.setLoadingMore(true);
                }
            }
        });
    }

    private void initIntent() {
        appDetail = (AppDetail) getIntent().getSerializableExtra("detail");
    }

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd(adLinearLayout, this);
        // The score call runs at most once per two minutes, measured against time, which is
        // updated before the call.
        if(System.currentTimeMillis()-time>2*60*1000) {
            time=System.currentTimeMillis();
            adControl.homeGet5Score(this);
        }
        // Rebinds every row each time the screen returns, not only after a load.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued results, and handleMessage drops later ones, so a load finishing after
        // destroy does not touch released views.
        handler.removeCallbacksAndMessages(null);
        executorService.shutdown();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (executorService.isShutdown()) {
                return;
            }
            switch (msg.what) {
                // First page: closes the dialog that loadData showed for LOAD and appends the rows
                // to the list, which is still empty at that point.
                case 1000:
                    hideLoadDialog();
                    List<AppInfo> load = (List<AppInfo>) msg.obj;
                    appInfoBeans.addAll(load);
                    adapter.notifyDataSetChanged();
                    break;
                case 2000:
                    List<AppInfo> more = (List<AppInfo>) msg.obj;
                    // The spinner is stopped before the size check, so it ends whether or not rows
                    // are added.
                    swipeToLoadLayout.setLoadingMore(false);
                    if (more.size() > 0) {
                        appInfoBeans.addAll(more);
                        adapter.notifyDataSetChanged();
                    } else {
                        pageIndex--;
                    }
                    break;
                case 3000:
                    // Nothing came back. For LOAD the dialog closes and the list is left as it
                    // was. For LOAD_MORE the page number is rolled back, as in the no-network
                    // path, so the same page is tried next time.
                    if (loadType == SwipeType.LOAD) {
                        hideLoadDialog();
                    } else if (loadType == SwipeType.LOAD_MORE) {
                        pageIndex--;
                        swipeToLoadLayout.setLoadingMore(false);
                    }
                    break;
            }
        }
    };

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        // Raised before loadData so the worker reads the new page; loadData or handler lowers it
        // again when no rows arrive.
        pageIndex++;
        loadData(SwipeType.LOAD_MORE);
    }

}
