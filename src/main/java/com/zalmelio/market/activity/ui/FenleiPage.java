/*
 * Lists the apps of one category for one tab; type picks the query. Type 0 calls getFenleiJinPing
 * only while the list is empty, and types 1 and 2 call getFenleiPaiHang and getFenleiXinPing with
 * pageIndex. Loading starts the first time the page becomes visible and again when the list is
 * scrolled to its end. Each request runs on a small thread pool and posts its result as a Message
 * to uiHandler, which updates appInfoBeans and the adapter on the main thread. loadType records
 * the kind of the latest request, and both the worker and the handler read it to choose the reply
 * code and which indicator to stop.
 */
package com.zalmelio.market.activity.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.zalmelio.market.activity.adapter.QQShowAdapter;
import com.zalmelio.market.activity.base.BaseFragment;
import com.zalmelio.market.activity.bean.AppInfo;
import com.zalmelio.market.activity.bean.AppInfoList;
import com.zalmelio.market.activity.utils.DataHelper;
import com.zalmelio.market.activity.utils.NetWorkStateUtils;
import com.zalmelio.market.activity.utils.SwipeType;
import com.pjyxxz.vbd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressLint({"HandlerLeak", "ValidFragment"})
public class FenleiPage extends BaseFragment implements
        OnRefreshListener, OnLoadMoreListener {

    private SwipeToLoadLayout swipeToLoadLayout;
    private QQShowAdapter adapter;
    private RecyclerView recyclerView;
    // There are three core threads, and further tasks wait in a queue of 128. Only when that queue
    // is full are up to two more threads started, and these stop after 1 second idle. Past that,
    // execute throws RejectedExecutionException.
    private ThreadPoolExecutor executorService = new ThreadPoolExecutor(3, 5,
            1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(128));
    private int pageIndex = 0;
    private final DataHelper dataHelper = DataHelper.getInstance();
    private final List<AppInfo> appInfoBeans = new ArrayList<>();
    private final String typeID;
    private final int type;
    private SwipeType loadType; // 加载类型
    private Context context;

    // type (0, 1 or 2) selects the query loadData runs, and typeID is the category passed to it;
    // both stay fixed for the page's life.
    public FenleiPage(int _type, String _typeID) {
        this.typeID = _typeID;
        this.type = _type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fenleipage, container, false);
        adapter = new QQShowAdapter(getActivity(), appInfoBeans);
        swipeToLoadLayout = view.findViewById(R.id.swipeToLoadLayout);
        recyclerView = view.findViewById(R.id.swipe_target_my);
        swipeToLoadLayout.setOnRefreshListener(this);
        swipeToLoadLayout.setOnLoadMoreListener(this);
        // Pull-down refresh is switched off, so the user can trigger only load-more here, by
        // scrolling to the bottom.
        swipeToLoadLayout.setRefreshEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // canScrollVertically with direction 1 is false once the list is at its bottom.
            // Stopping there turns on the layout's load-more state, which reaches onLoadMore
            // through the listener set above.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // 手指不再滑动并且不能往上滑动了，开始加载
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !ViewCompat.canScrollVertically(recyclerView, 1))
                    swipeToLoadLayout.setLoadingMore(true);
            }
        });
        return view;
    }

    /**
     * 第一次可见时调用
     */
    @Override
    protected void onFragmentFirstVisible() {
        super.onFragmentFirstVisible();
        initData();
    }

    private void initData() {
        // pageIndex goes back to 0, so types 1 and 2 fetch their first page.
        pageIndex = 0;
        loadData(SwipeType.LOAD);
    }

    private void loadData(SwipeType swipeType) {
        // With no network, nothing is queued; a started load-more indicator is stopped, so the
        // user is not left with a spinner.
        if (!NetWorkStateUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, "当前无网络连接!", Toast.LENGTH_SHORT).show();
            if (swipeToLoadLayout != null)
                swipeToLoadLayout.setLoadingMore(false);
            // A load-more that never ran undoes the increment from onLoadMore.
            if (swipeType == SwipeType.LOAD_MORE)
                pageIndex--;
        } else {
            // Only the first load shows the dialog. Refresh and load-more are ended through
            // swipeToLoadLayout when uiHandler gets the reply.
            if (swipeType == SwipeType.LOAD)
                showLoadDialog();
            // Kept in a field rather than captured, so the worker and uiHandler read whichever
            // kind was requested last.
            loadType = swipeType;
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    List<AppInfo> showBeans = new ArrayList<>();
                    try {
                        // Once type 0 shows items, it fetches nothing, and the empty showBeans
                        // ends as code 4000. For example, a type-0 load-more raises pageIndex from
                        // 0 to 1, nothing is fetched, and the 4000 branch sets it back to 0.
                        if (type == 0 && appInfoBeans.size() == 0) {
                            AppInfoList appInfoList = dataHelper.getFenleiJinPing(context, typeID);
                            showBeans = appInfoList.getAppinfos();
                        } else if (type == 1) {
                            AppInfoList appInfoList = dataHelper.getFenleiPaiHang(context, typeID, pageIndex);
                            showBeans = appInfoList.getAppinfos();
                        } else if (type == 2) {
                            AppInfoList appInfoList = dataHelper.getFenleiXinPing(context, typeID, pageIndex);
                            showBeans = appInfoList.getAppinfos();
                        }
                    } catch (Exception ignored) {}

                    // 1000, 2000 and 3000 answer refresh, first load and load-more, and each
                    // carries the new items in obj; 4000 means no items and carries nothing.
                    Message msg = Message.obtain();
                    if (showBeans.size() > 0) {
                        switch (loadType) {
                            case REFRESH:
                                msg.what = 1000;
                                msg.obj = showBeans;
                                break;
                            case LOAD:
                                msg.what = 2000;
                                msg.obj = showBeans;
                                break;
                            case LOAD_MORE:
                                msg.what = 3000;
                                msg.obj = showBeans;
                                break;
                        }
                    } else {
                        msg.what = 4000;
                    }
                    uiHandler.sendMessage(msg);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops results that are still queued, and handleMessage drops those that come later, so
        // no view is touched after the fragment is destroyed.
        uiHandler.removeCallbacksAndMessages(null);
        executorService.shutdown();
    }

    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (executorService.isShutdown())
                return;
            switch (msg.what) {
                case 1000:
                    List<AppInfo> refresh = (List<AppInfo>)msg.obj;
                    swipeToLoadLayout.setRefreshing(false);
                    // A refresh replaces the whole list only for types 1 and 2; type 0 keeps the
                    // list it already has.
                    if (type != 0){
                        appInfoBeans.clear();
                        appInfoBeans.addAll(refresh);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 2000:
                    hideLoadDialog();
                    List<AppInfo> load = (List<AppInfo>)msg.obj;
                    // The first load appends to appInfoBeans, which is still empty at that point
                    // because initData runs only on first visibility.
                    appInfoBeans.addAll(load);
                    adapter.notifyDataSetChanged();

                    break;
                case 3000:
                    List<AppInfo> more = (List<AppInfo>)msg.obj;
                    swipeToLoadLayout.setLoadingMore(false);
                    // Type 0 never appends a further page, even if one arrives.
                    if (type != 0){
                        appInfoBeans.addAll(more);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 4000:
                    // Code 4000 stops the indicator of the latest request. For load-more it also
                    // lowers pageIndex, so the same page number is asked for next time.
                    if (loadType == SwipeType.LOAD) {
                        hideLoadDialog();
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
    public void onRefresh() {
        pageIndex = 0;
        loadData(SwipeType.REFRESH);
    }

    @Override
    public void onLoadMore() {
        // pageIndex is raised before the request so the worker reads the next page number.
        // loadData lowers it again if there is no network, and the 4000 branch does so if nothing
        // arrives.
        pageIndex++;
        loadData(SwipeType.LOAD_MORE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds all rows on each resume; adapter is set by then because onCreateView runs before
        // onResume.
        adapter.notifyDataSetChanged();
    }
}
