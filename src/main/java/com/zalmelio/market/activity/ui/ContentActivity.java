/*
 * Shows paged comments for the AppDetail passed under the "detail" extra, with an ad banner.
 * onCreate must run initIntent first, because initView reads the display name and the loads read
 * the id. A worker on the pool fetches a ContentBean for the id and pageIndex, then codes it for
 * the handler. Code 1000 builds the adapter around the first bean, 2000 appends later pages into
 * that bean's list and 3000 reports a failure. Reaching the bottom of the list calls onLoadMore,
 * which asks for page 0 again if no adapter exists yet.
 */
package com.zalmelio.market.activity.ui;

import android.annotation.SuppressLint;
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
import com.zalmelio.market.activity.adapter.ContentAdapter;
import com.zalmelio.market.activity.base.BaseActivity;
import com.zalmelio.market.activity.bean.AppDetail;
import com.zalmelio.market.activity.bean.ContentBean;
import com.zalmelio.market.activity.utils.DataHelper;
import com.zalmelio.market.activity.utils.NetWorkStateUtils;
import com.zalmelio.market.activity.utils.SwipeType;
import com.pjyxxz.vbd.R;
import com.yingyongduoduo.ad.ADControl;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ContentActivity extends BaseActivity implements OnLoadMoreListener, OnRefreshListener {

    private int pageIndex = 0;

    private final DataHelper dataHelper = DataHelper.getInstance();

    /**
     * Each load is one task, run on up to 5 threads with at most 128 tasks waiting.
     */
    private ThreadPoolExecutor executorService = new ThreadPoolExecutor(3, 5, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(128));

    /**
     * Stays null until a first page with at least one item arrives. onLoadMore treats null as
     * meaning no first page is shown yet.
     */
    private ContentAdapter adapter;

    /**
     * The first page's bean. The adapter is built on it, and later pages are appended into its
     * list, so the adapter sees them after notifyDataSetChanged.
     */
    private ContentBean bean;

    private ADControl adControl;

    private AppDetail appDetail;

    private LinearLayout adLinearLayout;

    private TextView et_search;

    /**
     * Kind of the latest request, read by both the worker and the handler when a result arrives.
     */
    private SwipeType loadType;

    private SwipeToLoadLayout swipeToLoadLayout;

    private RecyclerView recyclerView;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            // A load that ends after onDestroy, which shuts the pool down, is dropped.
            if (executorService.isShutdown()) {
                return;
            }
            switch (msg.what) {

                // An empty first page keeps adapter null and the list blank, so the next scroll to
                // the bottom retries page 0.
                case 1000:
                    hideLoadDialog();
                    ContentBean dataBean = (ContentBean) msg.obj;
                    bean = dataBean;
                    if (dataBean.getList() != null && dataBean.getList().size() > 0) {
                        adapter = new ContentAdapter(dataBean);
                        recyclerView.setAdapter(adapter);
                    }
                    break;

                // An empty further page undoes the increment, so the next scroll asks for the same
                // page. For example, pageIndex goes from 2 back to 1.
                case 2000:
                    ContentBean plusBean = (ContentBean) msg.obj;
                    swipeToLoadLayout.setLoadingMore(false);
                    if (plusBean.getList().size() > 0) {
                        bean.getList().addAll(plusBean.getList());
                        adapter.notifyDataSetChanged();
                    } else {
                        pageIndex--;
                    }
                    break;

                // An initial failure shows a toast, and a load-more failure undoes its page
                // increment. No branch here stops a refresh, since refresh is disabled.
                case 3000:
                    if (loadType == SwipeType.LOAD) {
                        hideLoadDialog();
                        Toast.makeText(ContentActivity.this, "亲,数据加载失败了!", Toast.LENGTH_SHORT).show();
                    } else if (loadType == SwipeType.LOAD_MORE) {
                        pageIndex--;
                        swipeToLoadLayout.setLoadingMore(false);
                    }
                    break;

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_content);

        // Must run before initView and initData, which both dereference appDetail.
        initIntent();

        initView();

        initData();

    }

    /**
     * @description init data
     */
    private void initData() {

        // A fresh load always starts again from page 0.
        pageIndex = 0;

        loadData(SwipeType.LOAD);

    }

    /**
     * @description load data
     */
    private void loadData(final SwipeType swipeType) {

        // With no network no task is queued and no handler message follows.
        if (!NetWorkStateUtils.isNetworkAvailable(ContentActivity.this)) {

            Toast.makeText(ContentActivity.this, "当前无网络连接!", Toast.LENGTH_SHORT).show();

            if (swipeToLoadLayout != null) {

                swipeToLoadLayout.setLoadingMore(false);

            }

            // A load-more that never ran undoes the increment from onLoadMore.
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

                    ContentBean dataBean = null;

                    try {

                        // Any exception leaves dataBean null, which becomes code 3000.
                        dataBean = dataHelper.getContentBean(ContentActivity.this, appDetail.getId(), pageIndex);

                    } catch (Exception e) {

                        e.printStackTrace();

                    }

                    Message message = Message.obtain();

                    // Any non-null bean counts as success, even one with an empty list. The
                    // handler sorts out empty pages.
                    if (dataBean != null) {

                        switch (loadType) {
                            case LOAD:
                                message.what = 1000;
                                message.obj = dataBean;
                                break;

                            case LOAD_MORE:
                                message.what = 2000;
                                message.obj = dataBean;
                                break;
                        }

                    } else {

                        message.what = 3000;

                    }

                    handler.sendMessage(message);

                }

            });

        }

    }

    private void initView() {

        adControl = new ADControl();

        adLinearLayout = (LinearLayout) findViewById(R.id.adLinearLayout);

        findViewById(R.id.la_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();

            }
        });

        et_search = (TextView) findViewById(R.id.et_search);

        // Relies on initIntent having set appDetail.
        et_search.setText("评论:" + appDetail.getDisplayName());

        swipeToLoadLayout = (SwipeToLoadLayout) findViewById(R.id.swipeToLoadLayout);

        recyclerView = (RecyclerView) findViewById(R.id.swipe_target_my);

        swipeToLoadLayout.setOnRefreshListener(this);

        swipeToLoadLayout.setOnLoadMoreListener(this);

        // Refresh is switched off, which is why onRefresh can stay empty.
        swipeToLoadLayout.setRefreshEnabled(false);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setHasFixedSize(true);

        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // When scrolling stops and the list cannot move further down, the footer is put into its
        // loading-more state, and this activity is the load-more listener.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    if (!ViewCompat.canScrollVertically(recyclerView, 1)) {

                        swipeToLoadLayout.setLoadingMore(true);

                    }

                }

            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        adControl.addAd(adLinearLayout, ContentActivity.this);

        // time is inherited from the base class. homeGet5Score runs only when more than 120000 ms
        // have passed since time was last set, and then time is reset. For example, resumes 60 s
        // apart skip the call, while a resume 150 s later makes it.
        if (System.currentTimeMillis() - time > 120000) {

            time = System.currentTimeMillis();

            adControl.homeGet5Score(this);

        }
    }

    private void initIntent() {

        // The extra must be an AppDetail stored as Serializable under "detail", or the cast fails.
        appDetail = (AppDetail) getIntent().getSerializableExtra("detail");

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

        // With no first page shown yet, the first page is asked for instead of a further one.
        if (adapter == null) {

            // The footer is stopped first, because the fresh load signals progress through the
            // dialog, not the footer.
            swipeToLoadLayout.setLoadingMore(false);

            initData();

            return;

        }

        // Raised before loadData, so the worker reads the next page number.
        pageIndex++;

        loadData(SwipeType.LOAD_MORE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops messages still queued. A result a running worker posts later is dropped by the
        // isShutdown check in handleMessage.
        handler.removeCallbacksAndMessages(null);

        executorService.shutdown();

    }
}
