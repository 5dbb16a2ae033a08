/*
 * Shows one category of apps as three tabs labelled in tv1 to tv3, with a thin bar under the
 * selected tab. The category name and id come from the launching intent, and the id is handed to
 * each FenleiPage when it is built. Tapping a tab calls setSelected, which hides every page built
 * so far and then either adds a new page to the container or shows the one kept in its field. Each
 * tab's page is therefore built once and reused, and moveImgIndex then moves the bar under that
 * tab. The header links go back, open search or open the download list, and onResume places an ad
 * and calls homeGet5Score at most once per two minutes.
 */
package com.zalmelio.market.activity.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmelio.market.activity.base.BaseActivity;
import com.pjyxxz.vbd.R;
import com.yingyongduoduo.ad.ADControl;

import java.util.ArrayList;
import java.util.List;

public class FenleiDetailActivity extends BaseActivity implements View.OnClickListener {
    private Activity context;
    private FragmentManager fManager;
    private ImageView imgIndex;
    private int width;
    private DisplayMetrics dm;
    private LinearLayout la_back, la_down, la_search;
    private TextView et_search;
    private String typeName;
    private String typeID;

    private TextView tv1, tv2, tv3;
    private List<TextView> titleViews;
    private FenleiPage page0, page1, page2;
    private FragmentTransaction fragmentTransaction;
    /**
     * Because the list is static, every instance of this screen shares it, and each instance
     * refills it in initView.
     */
    private static final List<String> CONTENT = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No page is restored after a recreate: setSelected adds its own again, so none is shown
        // twice (and FenleiPage has no empty constructor to be restored with).
        super.onCreate(null);
        setContentView(R.layout.ui_fenleidetail);
        context = this;

        initData();
        initView();
        initClick();
    }

    private void initData() {
        // getExtras() returns null when the intent carries no extras, so callers must always put
        // both typeName and typeID; typeID is what every page queries with.
        typeName = getIntent().getExtras().getString("typeName");
        typeID = getIntent().getExtras().getString("typeID");
    }

    private ADControl adControl;
    private LinearLayout adLinearLayout;
    private void initView() {
        adControl = new ADControl();
        adLinearLayout = findViewById(R.id.adLinearLayout);

        la_back = (LinearLayout) findViewById(R.id.la_back);
        la_down = (LinearLayout) findViewById(R.id.la_down);
        la_search = (LinearLayout) findViewById(R.id.la_search);
        et_search = findViewById(R.id.et_search);
        et_search.setText(typeName);

        fManager = getSupportFragmentManager();
        tv1 = (TextView) findViewById(R.id.tv1);
        tv2 = (TextView) findViewById(R.id.tv2);
        tv3 = (TextView) findViewById(R.id.tv3);
        // Clearing first keeps the static list at exactly three labels when the activity is
        // created again. Without it, the labels an earlier instance added would stay at indexes 0
        // to 2.
        CONTENT.clear();
        CONTENT.add("精品");
        CONTENT.add("排行");
        CONTENT.add("新品");
        tv1.setText(CONTENT.get(0));
        tv2.setText(CONTENT.get(1));
        tv3.setText(CONTENT.get(2));
        //添加到list中
        titleViews = new ArrayList<TextView>();
        titleViews.add(tv1);
        titleViews.add(tv2);
        titleViews.add(tv3);

        imgIndex = (ImageView) findViewById(R.id.imgIndex);

        // The screen width must be read before initImgIndex, which sizes the bar from it. The bar
        // starts with a left margin of 0, which already matches tab 0 chosen by setSelected(0).
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        initImgIndex();
        setSelected(0);

        tv1.setOnClickListener(this);
        tv2.setOnClickListener(this);
        tv3.setOnClickListener(this);
    }

    /**
     * 设置选中
     */
    private void setSelected(int index) {
        //每次选中之前先清楚掉上次的选中状态
        fragmentTransaction = fManager.beginTransaction();
        //清除其他fragment
        hideFragment(fragmentTransaction);
        //设置具体的某一个fragment
        switch (index) {
            case 0:
                //判断该页面是否已有数据
                if (page0 == null) {
                    //若为null 则新建一个，并添加至ft
                    page0 = new FenleiPage(index,typeID);
                    fragmentTransaction.add(R.id.container, page0);
                } else {
                    //如果不为null 则直接显示
                    fragmentTransaction.show(page0);
                }

                break;
            case 1:
                //判断该页面是否已有数据
                if (page1 == null) {
                    //若为null 则新建一个，并添加至ft
                    page1 = new FenleiPage(index,typeID);
                    fragmentTransaction.add(R.id.container, page1);
                } else {
                    //如果不为null 则直接显示
                    fragmentTransaction.show(page1);
                }

                break;
            case 2:
                //判断该页面是否已有数据
                if (page2 == null) {
                    //若为null 则新建一个，并添加至ft
                    page2 = new FenleiPage(index,typeID);
                    fragmentTransaction.add(R.id.container, page2);
                } else {
                    //如果不为null 则直接显示
                    fragmentTransaction.show(page2);
                }

                break;
        }
        // commitAllowingStateLoss lets a tab switch go through even after the activity state was
        // saved; such a change is then not kept in the saved state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * 清除掉当前的选中状态
     *
     * @param fragmentTransaction fragmentTransaction
     */
    private void hideFragment(FragmentTransaction fragmentTransaction) {
        // Only pages already built are hidden; a tab never opened has a null field and no fragment
        // in the manager.
        if (page0 != null) {
            fragmentTransaction.hide(page0);
        }
        if (page1 != null) {
            fragmentTransaction.hide(page1);
        }
        if (page2 != null) {
            fragmentTransaction.hide(page2);
        }
    }

    private void initClick() {
        la_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        la_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FenleiDetailActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });
        la_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FenleiDetailActivity.this, DownLoadActivity.class));
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Each label maps to its tab index, and the offset of 0 places the bar exactly under that
        // tab rather than partway between two tabs.
        switch (view.getId()) {
            case R.id.tv1:
                setSelected(0);
                moveImgIndex(0, 0);
                break;
            case R.id.tv2:
                setSelected(1);
                moveImgIndex(1, 0);
                break;
            case R.id.tv3:
                setSelected(2);
                moveImgIndex(2, 0);
                break;
        }
    }

    /**
     * 初始化下标条的尺寸
     */
    private void initImgIndex() {
        width = dm.widthPixels;
        // The bar is a third of the screen wide and 5 pixels tall, so it covers exactly one of the
        // three tabs; on a 1080-pixel-wide screen it is 360 by 5.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width / 3, 5);
        imgIndex.setLayoutParams(params);
    }

    /**
     * 布局上侧的下标滑动过渡
     */
    private void moveImgIndex(int position, float offset) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgIndex.getLayoutParams();
        // width / 3 is integer division done before the float multiply. With width 1080, position
        // 2 and offset 0, this gives 360 * 2.0 = 720 pixels of left margin; an offset of 0.5 would
        // put the bar halfway between two tabs.
        int left = (int) (width / 3 * (position + offset));
        params.setMargins(left, 0, 0, 0);
        imgIndex.requestLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        adControl.addAd(adLinearLayout, this);

        // The ad is added on every resume, but this call is throttled by the inherited time value.
        // Once more than 120000 ms (two minutes) have passed since time was set, time is stamped
        // with now and homeGet5Score runs.
        if (System.currentTimeMillis() - time > 120000) {
            time = System.currentTimeMillis();
            adControl.homeGet5Score(this);        //添加5星返利
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each page that was built is queued for removal on the transaction kept from the last
        // setSelected call, and its field is then cleared.
        if (page0 != null) {
            fragmentTransaction.remove(page0);
            page0 = null;
        }
        if (page1 != null) {
            fragmentTransaction.remove(page1);
            page1 = null;
        }
        if (page2 != null) {
            fragmentTransaction.remove(page2);
            page2 = null;
        }
    }

}
