/*
 * Runs a keyword search over apps and shows the results in a list that pages further on scroll.
 * Pressing search checks the text and the network, clears the list and calls loadData for page 0.
 * loadData fetches a page on a worker thread and posts a coded Message to uiHandler. uiHandler
 * replaces or appends rows in appInfoBeans on the main thread and stops the matching dialog or
 * spinner. keyword, pageIndex and loadType carry the query state between the click handler, the
 * worker and uiHandler.
 */
package com.zalmelio.market.activity.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.zalmelio.market.activity.adapter.QQShowAdapter;
import com.zalmelio.market.activity.base.BaseActivity;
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

@SuppressLint({ "HandlerLeak", "ValidFragment" })
public class SearchActivity extends BaseActivity implements OnLoadMoreListener,OnRefreshListener{

	private Context context;
	private QQShowAdapter adapter;
	private SwipeToLoadLayout swipeToLoadLayout;
	private RecyclerView recyclerView;
	// Three core threads, five at most, 128 queued tasks. uiHandler also reads its isShutdown
	// state to tell that the screen has been destroyed.
	private ThreadPoolExecutor executorService = new ThreadPoolExecutor(3, 5, 1,
			TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(128));
	// Page passed to getSearchResult. A new search or a refresh resets it to 0; onLoadMore raises
	// it first, and a load-more that returns nothing or cannot start lowers it back.
	private int pageIndex = 0;
	private final DataHelper dataHelper=DataHelper.getInstance();
    private SwipeType loadType;
	private final List<AppInfo> appInfoBeans = new ArrayList<AppInfo>();
	private EditText et_search;
	private LinearLayout la_back,la_search;
	private LinearLayout adLinearLayout;
	private ADControl adControl;
	private DownLoadManager manager;
	// Query used by every request. It is set from the box when search is pressed and again in
	// onLoadMore, and read by the worker when that runs.
	private String keyword = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchpage);
		context = this;
		initView();
		initClick();
	}

	private void initView() {
		adControl = new ADControl();
		manager = DownLoadService.getDownLoadManager();
		adLinearLayout = (LinearLayout) findViewById(R.id.adLinearLayout);
		la_back = (LinearLayout) findViewById(R.id.la_back);
		la_search = (LinearLayout) findViewById(R.id.la_search);
		et_search = (EditText) findViewById(R.id.et_search);
		adapter = new QQShowAdapter(context, appInfoBeans);
		swipeToLoadLayout = (SwipeToLoadLayout) findViewById(R.id.swipeToLoadLayout);
		recyclerView = (RecyclerView) findViewById(R.id.swipe_target_my);
		swipeToLoadLayout.setOnRefreshListener(this);
		swipeToLoadLayout.setOnLoadMoreListener(this);
		swipeToLoadLayout.setRefreshEnabled(false);
		// Load-more stays off until a first search returns rows (code 2000), so scrolling an empty
		// list starts no fetch.
		swipeToLoadLayout.setLoadMoreEnabled(false);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(adapter);
		recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_IDLE && !ViewCompat.canScrollVertically(recyclerView, 1)) {
					swipeToLoadLayout.setLoadingMore(true);
				}
			}
		});
	}

	private void initClick() {
		la_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((Activity) context).finish();
			}
		});
		// Checks the trimmed text and the network, then hides the keyboard and empties the list,
		// showing the empty list at once. It then starts page 0 as a LOAD, so the dialog appears.
		la_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String s = et_search.getText().toString().trim();
				if (s == null || "".equals(s))
					Toast.makeText(context, "亲,请输入关键字后点击查询!",Toast.LENGTH_SHORT).show();
				else {
					keyword = et_search.getText().toString().trim();
					if (keyword.equals("")) {
						Toast.makeText(context, "请输入搜索关键字", Toast.LENGTH_SHORT)
								.show();
					} else {
						if(!NetWorkStateUtils.isNetworkAvailable(context)){
							Toast.makeText(context, "当前无网络连接!", Toast.LENGTH_SHORT).show();
						}else {
							hideSoftInput(arg0.getWindowToken());
							appInfoBeans.clear();
							adapter.notifyDataSetChanged();
							pageIndex = 0;
							loadData(SwipeType.LOAD);
						}
					}
				}
			}
		});
	}

	private void loadData(SwipeType swipeType){
		if(!NetWorkStateUtils.isNetworkAvailable(context)){
			Toast.makeText(context,"当前无网络连接!",Toast.LENGTH_SHORT).show();
			swipeToLoadLayout.setRefreshing(false);
			swipeToLoadLayout.setLoadingMore(false);
			// A load-more that never ran undoes the increment from onLoadMore.
			if (swipeType == SwipeType.LOAD_MORE) {
				pageIndex--;
			}
			return;
		}
        // Only a new search shows the blocking dialog; refresh and load-more rely on the layout's
        // own spinners.
        if(swipeType==SwipeType.LOAD){
         showLoadDialog();
         }
		loadType=swipeType;
			executorService.execute(new Runnable() {
				@Override
				public void run() {
					List<AppInfo> showBeans = new ArrayList<>();
					try{
					// If this throws, showBeans stays empty and the reply becomes code 4000.
					AppInfoList appInfoList=dataHelper.getSearchResult(context,keyword,pageIndex);
					showBeans  = appInfoList.getAppinfos();
					}catch (Exception e){
						e.printStackTrace();
					}
					// Codes: 1000 refresh replaces the list, 2000 first page appends and enables
					// load-more, 3000 later page appends, 4000 nothing returned.
					Message msg = Message.obtain();
					if (showBeans.size() > 0) {
					switch (loadType){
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
	// A view that is not attached to a window gives a null token, and then the keyboard is left as
	// it is.
	private void hideSoftInput(IBinder token) {
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(
					INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A load that ends after onDestroy, which shuts the pool down, is dropped.
			if (executorService.isShutdown()) {
				return;
			}
			switch (msg.what) {
			case 1000:
				List<AppInfo> refresh = (List<AppInfo>) msg.obj;
				swipeToLoadLayout.setRefreshing(false);
				// A refresh replaces the rows rather than appending, so afterwards only page 0 is
				// shown.
				appInfoBeans.clear();
				appInfoBeans.addAll(refresh);
				adapter.notifyDataSetChanged();
				break;
			case 2000:
				hideLoadDialog();
				List<AppInfo> load = (List<AppInfo>) msg.obj;
				appInfoBeans.addAll(load);
				swipeToLoadLayout.setLoadMoreEnabled(true);
				adapter.notifyDataSetChanged();
				break;
			case 3000:
				List<AppInfo> more = (List<AppInfo>) msg.obj;
				swipeToLoadLayout.setLoadingMore(false);
				appInfoBeans.addAll(more);
				adapter.notifyDataSetChanged();
				break;
			case 4000:
				// Empty reply. A new search closes the dialog and shows a message. A load-more
				// rolls back the page so the next scroll retries it. A refresh stops its spinner
				// and keeps the old rows.
				if(loadType==SwipeType.LOAD) {
					hideLoadDialog();
					Toast.makeText(context,"亲,数据加载失败了!",Toast.LENGTH_SHORT).show();
				}else if(loadType==SwipeType.LOAD_MORE){
					pageIndex--;
					swipeToLoadLayout.setLoadingMore(false);
				}else {
					swipeToLoadLayout.setRefreshing(false);
				}
				break;
			default:
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		adControl.addAd(adLinearLayout,this);
		// The score call runs at most once per two minutes, measured against time.
		if(System.currentTimeMillis()-time>2*60*1000) {
			time=System.currentTimeMillis();
			adControl.homeGet5Score(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Queued results are removed first; once the pool is shut down, uiHandler's isShutdown
		// check ignores any result posted later.
		uiHandler.removeCallbacksAndMessages(null);
		executorService.shutdown();
	}

	@Override
	public void onRefresh() {
		// With no submitted query there is nothing to reload, so the spinner stops at once.
		if(TextUtils.isEmpty(keyword)){
			swipeToLoadLayout.setRefreshing(false);
			Toast.makeText(context,"亲,请输入关键字后点击查询!",Toast.LENGTH_SHORT).show();
		}else{
			pageIndex=0;
			loadData(SwipeType.REFRESH);
		}
	}

	@Override
	public void onLoadMore() {
		// The box is read again here, so the next page is asked for the text now in it. Example:
		// after a search, typing a new word without pressing search and then scrolling down
		// fetches page 1 for the new word.
		keyword=et_search.getText().toString().trim();
		if(TextUtils.isEmpty(keyword)){
			swipeToLoadLayout.setLoadingMore(false);
			Toast.makeText(context,"亲,请输入关键字后点击查询!",Toast.LENGTH_SHORT).show();
		}else{
			pageIndex++;
			loadData(SwipeType.LOAD_MORE);
		}
	}
}
