/*
 * Lists the related apps carried by an AppDetail from the launching intent, under a header reading
 * 相关: followed by that app's display name. initIntent must run before initView, since both the
 * header and the adapter use the detail and list it reads. The list is shown once with no further
 * loading, and the header links go back, open search or open the download list. On each resume an
 * ad is added, homeGet5Score runs at most once per two minutes, and the rows are redrawn.
 */
package com.zalmelio.market.activity.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmelio.market.activity.adapter.QQShowAdapter;
import com.zalmelio.market.activity.base.BaseActivity;
import com.zalmelio.market.activity.bean.AppDetail;
import com.zalmelio.market.activity.bean.AppInfo;
import com.zalmelio.market.activity.downloadmanager.DownLoadManager;
import com.zalmelio.market.activity.downloadmanager.DownLoadService;
import com.pjyxxz.vbd.R;
import com.yingyongduoduo.ad.ADControl;

import java.util.List;

public class RelateActivity extends BaseActivity {
    private DownLoadManager manager;
    private AppDetail appDetail;
    private List<AppInfo> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relate);
        initIntent();
        initView();
    }

    private ADControl adControl;
    private LinearLayout adLinearLayout;
    private LinearLayout la_search, la_down;
    private TextView et_search;

    private void initView() {
        manager = DownLoadService.getDownLoadManager();
        adControl = new ADControl();
        adLinearLayout = findViewById(R.id.adLinearLayout);
        findViewById(R.id.la_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelateActivity.this.finish();
            }
        });
        la_down = findViewById(R.id.la_down);
        la_search = findViewById(R.id.la_search);
        la_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RelateActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });
        la_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RelateActivity.this, DownLoadActivity.class));
            }
        });
        et_search = findViewById(R.id.et_search);
        et_search.setText("相关:" + appDetail.getDisplayName());

        // The adapter gets the detail's own list, so it shows exactly the related apps, with no
        // paging or refresh.
        adapter = new QQShowAdapter(this, list);
        recyclerView = (RecyclerView) findViewById(R.id.swipe_target_my);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    private void initIntent() {
        // The extra named detail must hold an AppDetail. Without it, appDetail is null and the
        // next line throws before any view is set up.
        appDetail = (AppDetail) getIntent().getSerializableExtra("detail");
        list = appDetail.getRelateAppInfoList();
    }

    private RecyclerView recyclerView;
    private QQShowAdapter adapter;

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd(adLinearLayout, this);

        // More than 120000 ms since the inherited time value was last set resets it to now and
        // lets homeGet5Score run; sooner resumes skip the call.
        if (System.currentTimeMillis() - time > 120000) {
            time = System.currentTimeMillis();
            adControl.homeGet5Score(this);        //添加5星返利
        }

        // Rows are rebound on every resume, including the first one right after onCreate.
        adapter.notifyDataSetChanged();
    }
}
