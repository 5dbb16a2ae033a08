/*
 * Shows a scrolling list of AppInfo rows loaded off the main thread, with the source picked by the
 * type argument. Type 0 fetches one list while nothing is shown yet, and type 1 fetches one page
 * per call by pageIndex. loadData checks the network, records the request kind in loadType and
 * queues a task on the pool. The task hands a coded Message to uiHandler, which appends results to
 * appInfoBeans on the main thread and stops the spinners. Reaching the bottom of the list turns on
 * loading-more, which leads to onLoadMore raising pageIndex before the next load.
 */
package com.zalmelio.market.activity.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.zalmelio.market.activity.adapter.QQShowAdapter;
import com.zalmelio.market.activity.base.BaseFragment;
import com.zalmelio.market.activity.bean.AppInfo;
import com.zalmelio.market.activity.downloadmanager.DownLoadManager;
import com.zalmelio.market.activity.downloadmanager.DownLoadService;
import com.zalmelio.market.activity.utils.DataHelper;
import com.zalmelio.market.activity.utils.NetWorkStateUtils;
import com.zalmelio.market.activity.utils.SwipeType;
import com.pjyxxz.vbd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppJingPinFragment extends BaseFragment implements OnLoadMoreListener {

    /**
     * Read from the arguments in onCreate. The worker acts on 0 and 1 only, so any other value
     * always yields an empty result and the failure message.
     */
    private int type;
    /**
     * Raised before each load-more and lowered again when that load fails, so it ends on the last
     * page that actually loaded. For example, with pages 0 and 1 shown it is 1, a scroll makes it
     * 2, and a failure returns it to 1.
     */
    private int pageIndex = 0;

    private final DataHelper dataHelper = DataHelper.getInstance();

    /**
     * The same list object is handed to the adapter, so appending to it and calling
     * notifyDataSetChanged is enough to show new rows. Items are only added inside uiHandler, on
     * the main thread.
     */
    private final List<AppInfo> appInfoBeans = new ArrayList<>();

    /**
     * Each load is a single task, run on up to 5 threads with at most 128 tasks waiting.
     */
    private ThreadPoolExecutor executorService = new ThreadPoolExecutor(3, 5, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(128));

    private DownLoadManager manager;

    private QQShowAdapter adapter;

    private SwipeToLoadLayout swipeToLoadLayout;

    private RecyclerView recyclerView;

    /**
     * Kind of the most recent request. Both the worker and the handler read this field rather than
     * the swipeType argument, so the code chosen for a result reflects the last request made.
     */
    private SwipeType loadType;

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A result that comes after onDestroy, which shuts the pool down, is dropped.
            if (executorService.isShutdown()) {
                return;
            }
            switch (msg.what) {
                // First page: close the loading dialog and append the rows.
                case 2000:
                    hideLoadDialog();
                    List<AppInfo> load = (List<AppInfo>) msg.obj;
                    appInfoBeans.addAll(load);
                    adapter.notifyDataSetChanged();
                    break;
                // Only type 1 appends a further page. For any type the loading footer is turned
                // off first.
                case 3000:
                    List<AppInfo> more = (List<AppInfo>) msg.obj;
                    swipeToLoadLayout.setLoadingMore(false);
                    if (type == 1) {
                        appInfoBeans.addAll(more);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // Failure or empty result. An initial load closes the dialog and shows a toast, a
                // load-more undoes its page increment, and any other kind only stops the refresh
                // spinner.
                case 4000:
                    if (loadType == SwipeType.LOAD) {
                        hideLoadDialog();
                        Toast.makeText(getActivity(), "亲,数据加载失败了!", Toast.LENGTH_SHORT).show();
                    } else if (loadType == SwipeType.LOAD_MORE) {
                        pageIndex--;
                        swipeToLoadLayout.setLoadingMore(false);
                    } else {
                        swipeToLoadLayout.setRefreshing(false);
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs a non-null arguments bundle. A missing "type" key reads as 0.
        type = getArguments().getInt("type");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.jingpinpage, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        initView(view);

    }

    @Override
    protected void onFragmentFirstVisible() {

        super.onFragmentFirstVisible();

        // Data is first requested when the fragment first becomes visible, not when its view is
        // created.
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

        // With no network no task is queued and only the footer is reset, so no handler message
        // follows.
        if (!NetWorkStateUtils.isNetworkAvailable(getActivity())) {

            Toast.makeText(getActivity(), "当前无网络连接!", Toast.LENGTH_SHORT).show();

            if (swipeToLoadLayout != null) {

                swipeToLoadLayout.setLoadingMore(false);

            }

            // A load-more that never ran undoes the increment from onLoadMore.
            if (swipeType == SwipeType.LOAD_MORE) {

                pageIndex--;

            }

        } else {

            if (swipeType == SwipeType.LOAD) {

                // Only the initial load shows the blocking dialog. A load-more relies on the swipe
                // footer instead.
                showLoadDialog();

            }

            loadType = swipeType;

            executorService.execute(new Runnable() {

                @Override
                public void run() {

                    List<AppInfo> showBeans = new ArrayList<>();

                    try {

                        // Type 0 fetches only while the list is empty, so a second call after rows
                        // exist returns nothing. Type 1 fetches the page at the current pageIndex
                        // each time.
                        if (type == 0 && appInfoBeans.size() == 0) {

                            showBeans = dataHelper.getZongJinPing(getActivity()).getAppinfos();

                        } else if (type == 1) {

                            showBeans = dataHelper.getZongPaiHang(getActivity(), pageIndex).getAppinfos();

                        }

                    } catch (Exception e) {

                    }

                    // An exception thrown by the fetch is swallowed and leaves showBeans empty, so
                    // a failure and an empty page both end as code 4000.
                    Message msg = Message.obtain();

                    // A non-empty result is coded 2000 for a first page or 3000 for a further
                    // page, using loadType as it stands when the task finishes.
                    if (showBeans.size() > 0)
                        switch (loadType) {
                            case LOAD:
                                msg.what = 2000;
                                msg.obj = showBeans;
                                break;
                            case LOAD_MORE:
                                msg.what = 3000;
                                msg.obj = showBeans;
                                break;
                        }
                    else
                        msg.what = 4000;

                    // The result is handed to the main thread, since only there may the list and
                    // the views be touched.
                    uiHandler.sendMessage(msg);

                }

            });

        }

    }

    private void initView(View view) {

        manager = DownLoadService.getDownLoadManager();

        adapter = new QQShowAdapter(getActivity(), appInfoBeans);

        swipeToLoadLayout = (SwipeToLoadLayout) view.findViewById(R.id.swipeToLoadLayout);

        recyclerView = (RecyclerView) view.findViewById(R.id.swipe_target_my);

        swipeToLoadLayout.setOnLoadMoreListener(this);

        // Refresh is switched off, so the load-more gesture is the only swipe action.
        swipeToLoadLayout.setRefreshEnabled(false);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.setHasFixedSize(true);

        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        // When scrolling stops and the list cannot move further down (direction 1), the footer is
        // put into its loading-more state. The layout's load-more listener, set above, is this
        // fragment.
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
    public void onResume() {
        super.onResume();

        // Every row is rebound each time the fragment resumes.
        adapter.notifyDataSetChanged();

    }


    @Override
    public void onLoadMore() {

        // Raised before loadData, so the worker reads the new page number.
        pageIndex++;

        loadData(SwipeType.LOAD_MORE);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops results still queued so they no longer reach the views. A running worker can still
        // post afterwards; handleMessage drops that, and the pool ends once it is done.
        uiHandler.removeCallbacksAndMessages(null);

        // shutdown lets a running task finish but accepts no new ones, and its isShutdown flag is
        // what makes handleMessage drop late results.
        executorService.shutdown();

    }
}
