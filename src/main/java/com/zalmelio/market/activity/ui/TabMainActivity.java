/*
 * Hosts the main screen: a bottom bar of five tabs that switch fragments in one container, plus
 * search and download entries and an ad area. Tab clicks and every onResume go through
 * setCurrentClick, which restyles the bar and calls setTabSelection. That method hides each
 * created fragment, then adds the chosen one on first use or shows it again. On create, initJar
 * compares a stored jar version with the loaded config and, when a download is needed, fetches the
 * jar on a pool thread and reports back through handler, whose setConfig records or clears the
 * version.
 */
package com.zalmelio.market.activity.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmelio.market.activity.base.BaseActivity;
import com.pjyxxz.vbd.R;
import com.umeng.analytics.MobclickAgent;
import com.yingyongduoduo.ad.ADControl;
import com.yingyongduoduo.ad.config.AppConfig;

import java.io.File;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TabMainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set by initPath to a folder under external storage; static, so it can be read without an
     * instance of this activity.
     */
    public static String downloadPath = "";

    private AppJingPinFragment jingPinFragment;
    private AppJingPinFragment paiHangFragment;
    private AboutFragment aboutFragment;
    private TVPlatformFragment appFragment;
    private TVPlatformFragment gameFragment;

    /**
     * Number of tabs. Each index from 0 to 4 picks the same slot in selectDrawable, normalDrawable
     * and tabString, so those three arrays must keep five entries in tab order.
     */
    private int size = 5;
    /**
     * -1 means no tab has been chosen yet; onResume then selects tab 0.
     */
    private int currentClick = -1;//当前点击
    private int[] selectDrawable = {R.drawable.tab_recommended_pressed, R.drawable.tab_top_pressed, R.drawable.tab_app_pressed, R.drawable.tab_game_pressed, R.drawable.tab_downloads_pressed};
    private int[] normalDrawable = {R.drawable.tab_recommended_normal, R.drawable.tab_top_normal, R.drawable.tab_app_normal, R.drawable.tab_game_normal, R.drawable.tab_downloads_normal};
    private String[] tabString = {"精品", "排行", "应用", "游戏", "我的"};
    private LinearLayout la_search, adLinearLayout;

    private FragmentManager fragmentManager;
    private LinearLayout bottomLayout;
    private FragmentTransaction fragmentTransaction;
    private LinearLayout la_down;

    private ADControl adControl;
    SharedPreferences mSettings;

    /**
     * Receives the jar download result on the main thread: what 1 means a mirror succeeded, what 2
     * means all failed, and obj carries the boolean for setConfig.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    setConfig((boolean) msg.obj);
                    break;
                case 2:
                    setConfig((boolean) msg.obj);
                    // Failure first runs setConfig(false), deleting the jar and clearing the
                    // stored version; the dialog cannot be cancelled, so the user must either
                    // retry initJar or close the activity.
                    new AlertDialog.Builder(TabMainActivity.this).setTitle("初始化资源失败").setMessage("亲,非常抱歉,由于您的网络不稳定,导致暂时无法获取初始化资源,请检查您的网络").setPositiveButton("重新初始化", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            initJar();
                        }
                    }).setNegativeButton("暂时退出", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setCancelable(false).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 3 core and 5 maximum threads, idle extra threads stop after 1 second, and at most 128 tasks
     * wait in the queue; in this class it only runs the jar download.
     */
    private ThreadPoolExecutor executorService = new ThreadPoolExecutor(3, 5, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(128));

    /**
     * true stores the config's appjarversion as the downloaded version, so the next initJar sees a
     * match and skips the download. false deletes the jar and stores an empty version, so the
     * missing file triggers a new download on the next initJar. commit writes synchronously.
     */
    private void setConfig(boolean b) {
        if (b) {
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString("appstorejarversion", AppConfig.publicConfigBean.appjarversion);
            editor.commit();
        } else {
            // appstorePath is an absolute path, so delete it directly
            new File(AppConfig.appstorePath).delete();
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString("appstorejarversion", "");
            editor.commit();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No tab fragment is restored after a recreate: the tabs add their own again, so none
        // is shown twice.
        super.onCreate(null);

        setContentView(R.layout.activity_tab_main);
        initJar();
        initPath();
        initView();
    }

    private void initJar() {
        mSettings = getSharedPreferences("AppConfig", MODE_PRIVATE);
        boolean isneedUpdate = false;
        // A download is needed when the config is loaded with a non-empty version that differs
        // from the stored one, e.g. stored "3" and config "4". The second test also downloads when
        // the jar file is missing and such a version exists. With stored "4", config "4" and the
        // file present, nothing runs; a null config never downloads.
        if (null != AppConfig.publicConfigBean && !"".equals(AppConfig.publicConfigBean.appjarversion) && !AppConfig.publicConfigBean.appjarversion.equals(mSettings.getString("appstorejarversion", ""))) {
            isneedUpdate = true;
        }

        if (isneedUpdate || (!new File(AppConfig.appstorePath).exists() && null != AppConfig.publicConfigBean && !"".equals(AppConfig.publicConfigBean.appjarversion))) {
            executorService.execute(new Runnable() {

                @Override
                public void run() {
                    boolean isSuccess = true;
                    Message msg = Message.obtain();
                    // try each mirror in turn
                    try {
                        AppConfig.downloadAppJar("http://203.0.113.10/appstore/video/appstore.jar");
                        msg.what = 1;
                        msg.obj = isSuccess;
                    } catch (Exception e) {
                        try {
                            AppConfig.downloadAppJar("http://storage.example/appstore/video/appstore.jar");
                            msg.what = 1;
                            msg.obj = isSuccess;
                        } catch (Exception e1) {
                            try {
                                AppConfig.downloadAppJar("http://www.market.example/appstore/video/appstore.jar");
                                msg.what = 1;
                                msg.obj = isSuccess;
                            } catch (Exception e2) {
                                isSuccess = false;
                                msg.obj = isSuccess;
                                msg.what = 2;
                            }
                        }
                    }
                    // Sent from the pool thread so that setConfig and any dialog run on the main
                    // thread.
                    handler.sendMessage(msg);
                }
            });
        }
    }

    private void initPath() {
        adControl = new ADControl();
        downloadPath = Environment.getExternalStorageDirectory() + "/download_cache/";

        File file = new File(downloadPath);

        // The folder is only created when absent; an existing one is left as it is.
        if (!file.exists()) {
            file.mkdir();
        }
    }

    private void initView() {

        initFragmentManager();

        adLinearLayout = (LinearLayout) findViewById(R.id.adLinearLayout);
        la_search = (LinearLayout) findViewById(R.id.la_search);
        la_search.setOnClickListener(this);
        la_down = (LinearLayout) findViewById(R.id.la_down);
        la_down.setOnClickListener(this);
    }

    private void initFragmentManager() {
        fragmentManager = getSupportFragmentManager();

        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        // Each tab gets zero width and weight 1, so the five share the bar equally. Its index goes
        // into the view's tag, and the click listener reads it back to select that tab.
        for (int i = 0; i < size; i++) {
            View v = View.inflate(TabMainActivity.this, R.layout.item_main_tab, null);
            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT);
            vp.weight = 1;
            ImageView ic = (ImageView) v.findViewById(R.id.main_spec_drawable);
            TextView tv = (TextView) v.findViewById(R.id.main_spec_text);
            ic.setImageResource(normalDrawable[i]);
            tv.setTextColor(getResources().getColor(R.color.c_cdcdcd));
            tv.setText(tabString[i]);
            bottomLayout.addView(v, vp);
            v.setTag(i);
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setCurrentClick((Integer) v.getTag());
                }
            });
        }
    }

    private void setCurrentClick(int position) {
        // Relies on the bar's child order matching the tab index, as built in initFragmentManager.
        ImageView ic = (ImageView) bottomLayout.getChildAt(position).findViewById(R.id.main_spec_drawable);
        TextView tv = (TextView) bottomLayout.getChildAt(position).findViewById(R.id.main_spec_text);
        ic.setImageResource(selectDrawable[position]);
        tv.setTextColor(getResources().getColor(R.color.c_2188f2));

        // The old tab is restyled only when a different, valid tab was active. On the first call
        // currentClick is -1, so nothing is reset, and reselecting the same tab keeps it
        // highlighted.
        if (position != currentClick && (currentClick >= 0 && currentClick < size)) {
            ImageView preIc = (ImageView) bottomLayout.getChildAt(currentClick).findViewById(R.id.main_spec_drawable);
            TextView prevTv = (TextView) bottomLayout.getChildAt(currentClick).findViewById(R.id.main_spec_text);
            preIc.setImageResource(normalDrawable[currentClick]);
            prevTv.setTextColor(getResources().getColor(R.color.c_cdcdcd));
        }
        setTabSelection(position);

        currentClick = position;
    }

    private void setTabSelection(int position) {
        // Each call starts a new transaction and keeps it in the field. All existing tab fragments
        // are hidden, then the chosen one is added with its arguments on first use or shown again,
        // so each fragment is created once and keeps its state while hidden.
        fragmentTransaction = fragmentManager.beginTransaction();
        hideFragment(fragmentTransaction);
        Bundle tmpBundle = new Bundle();

        switch (position) {
            // Tabs 0 and 1 both use AppJingPinFragment and are told apart by the "type" argument,
            // 0 or 1.
            case 0:
                if (jingPinFragment == null) {

                    jingPinFragment = new AppJingPinFragment();

                    tmpBundle.putInt("type", 0);
                    jingPinFragment.setArguments(tmpBundle);

                    fragmentTransaction.add(R.id.container, jingPinFragment);
                } else {
                    fragmentTransaction.show(jingPinFragment);
                }

                break;
            case 1:
                if (paiHangFragment == null) {

                    paiHangFragment = new AppJingPinFragment();

                    tmpBundle.putInt("type", 1);
                    paiHangFragment.setArguments(tmpBundle);

                    fragmentTransaction.add(R.id.container, paiHangFragment);
                } else {
                    fragmentTransaction.show(paiHangFragment);
                }

                break;
            // Tabs 2 and 3 both use TVPlatformFragment and differ only by the "isgameString" flag:
            // false for apps, true for games.
            case 2:
                if (appFragment == null) {

                    appFragment = new TVPlatformFragment();
                    tmpBundle.putBoolean("isgameString", false);
                    appFragment.setArguments(tmpBundle);

                    fragmentTransaction.add(R.id.container, appFragment);
                } else {
                    fragmentTransaction.show(appFragment);
                }
                break;
            case 3:
                if (gameFragment == null) {

                    gameFragment = new TVPlatformFragment();
                    tmpBundle.putBoolean("isgameString", true);
                    gameFragment.setArguments(tmpBundle);

                    fragmentTransaction.add(R.id.container, gameFragment);
                } else {
                    fragmentTransaction.show(gameFragment);
                }
                break;
            case 4:
                if (aboutFragment == null) {

                    aboutFragment = new AboutFragment();

                    fragmentTransaction.add(R.id.container, aboutFragment);
                } else {
                    fragmentTransaction.show(aboutFragment);
                }
                break;
            default:
                break;
        }
        // commitAllowingStateLoss lets this run from onResume or a click even after the state was
        // saved; the cost is that this change may be missing from the saved state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void hideFragment(FragmentTransaction transaction) {
        if (jingPinFragment != null) {
            transaction.hide(jingPinFragment);
        }
        if (paiHangFragment != null) {
            transaction.hide(paiHangFragment);
        }
        if (appFragment != null) {
            transaction.hide(appFragment);
        }
        if (gameFragment != null) {
            transaction.hide(gameFragment);
        }
        if (aboutFragment != null) {
            transaction.hide(aboutFragment);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Reapplies the current tab on every resume, which hides and shows the fragments again.
        setCurrentClick(currentClick == -1 ? 0 : currentClick);
        adControl.addAd(adLinearLayout, this);
        // BaseActivity.time is a static stamp. The score prompt here runs only when more than 2
        // minutes (120 000 ms) have passed since it, and the stamp is updated before the call.
        if (System.currentTimeMillis() - BaseActivity.time > 2 * 60 * 1000) {
            BaseActivity.time = System.currentTimeMillis();
            adControl.homeGet5Score(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.la_down:
                startActivity(new Intent(this, DownLoadActivity.class));
                break;

            case R.id.la_search:

                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);

                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears each fragment field; the removes are placed on the last transaction kept by
        // setTabSelection.
        if (jingPinFragment != null) {
            fragmentTransaction.remove(jingPinFragment);
            jingPinFragment = null;
        }
        if (paiHangFragment != null) {
            fragmentTransaction.remove(paiHangFragment);
            paiHangFragment = null;
        }
        if (appFragment != null) {
            fragmentTransaction.remove(appFragment);
            appFragment = null;
        }
        if (gameFragment != null) {
            fragmentTransaction.remove(gameFragment);
            gameFragment = null;
        }

        if (aboutFragment != null) {
            fragmentTransaction.remove(aboutFragment);
            aboutFragment = null;
        }

        // Pending download results are dropped so no dialog opens after destroy; shutdown lets a
        // running task finish but accepts no new ones.
        handler.removeCallbacksAndMessages(null);
        executorService.shutdown();
    }

    @Override
    public void onBackPressed() {
        // Back does not close the activity here; it is handed to adControl.ShowTPAD instead.
        adControl.ShowTPAD(this);
    }


}
