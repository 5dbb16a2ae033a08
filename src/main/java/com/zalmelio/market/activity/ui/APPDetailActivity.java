/*
 * Shows one app's details and drives its download, install and open actions from a single button.
 * onCreate prepares the download folder, binds the views and starts a background lookup that fills
 * the page on the UI thread or, if the lookup fails, leaves with a toast. The button's label acts
 * as the download state: initText sets it from the install status, the APK file and the stored
 * task, a shared DownLoadManager listener updates it as the task progresses, and a package
 * broadcast receiver updates it on install or removal. The click handler reads that label to
 * decide whether to stop, resume or add a task.
 */
package com.zalmelio.market.activity.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.zalmelio.market.activity.base.BaseActivity;
import com.zalmelio.market.activity.bean.AppDetail;
import com.zalmelio.market.activity.downloadmanager.DataKeeper;
import com.zalmelio.market.activity.downloadmanager.DownLoadListener;
import com.zalmelio.market.activity.downloadmanager.DownLoadManager;
import com.zalmelio.market.activity.downloadmanager.DownLoadService;
import com.zalmelio.market.activity.downloadmanager.GenerateIdUtils;
import com.zalmelio.market.activity.downloadmanager.TasksManagerModel;
import com.zalmelio.market.activity.utils.DataHelper;
import com.zalmelio.market.activity.utils.FileUtil;
import com.zalmelio.market.activity.utils.Tools;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pjyxxz.vbd.R;
import com.yingyongduoduo.ad.ADControl;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jaydenxiao.com.expandabletextview.ExpandableTextView;

/**
 * 应用详情
 */
public class APPDetailActivity extends BaseActivity {
    /**
     * Holds this Activity so that the anonymous listeners and runnables below can start
     * activities, show toasts and call finish without qualifying the outer instance.
     */
    private Activity context;
    private ImageSwitcher mImageSwitcher;
    private ScrollView scrollView;
    private LinearLayout load_layout;
    private LinearLayout la_back;
    private LinearLayout la_down;
    private LinearLayout la_search;
    private TextView et_search;
    private SimpleDraweeView img_appicon;
    private TextView tv_appname;
    private TextView tv_appsize;
    private TextView tv_apppublisher;
    private TextView version;
    private TextView updateTime;
    private RatingBar ratingBar;
    private ExpandableTextView tv_appintroduction;
    private Button btn_install;
    private Button btn_otherStore;
    private TextView content, same_publisher, relate_app;
    private LinearLayout contentLayout;
    private LinearLayout mLinearLayout;
    private DownLoadManager manager;
    private ADControl adControl;
    private Display display;
    private LinearLayout adLinearLayout;
    private MyInstalledReceiver installedReceiver;

    /**
     * Runs the detail lookup off the UI thread with 3 core threads, up to 5 threads, a 1 second
     * idle timeout and a queue of up to 128 tasks. onDestroy shuts it down.
     */
    private ThreadPoolExecutor executorService = new ThreadPoolExecutor(3, 5, 1,
            TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(128));

    /**
     * Stays null until the background lookup assigns it. onResume and the package receiver check
     * for null before using it.
     */
    private AppDetail detail = null;
    /**
     * Set from the "id" extra only when the Activity is started without a data URI.
     */
    private String id = "";
    /**
     * Set from the URI's "id" query parameter, so a non-empty value means the Activity was opened
     * by a link.
     */
    private String packageName = "";
    /**
     * Filled by initConfig with the external storage root plus "/download_cache/", ending in a
     * slash so that a package name and ".apk" can be appended directly.
     */
    String downloadPath = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The call order matters: initView binds the views and the download manager that the
        // background lookup started by initData writes into. initClick only reads detail when a
        // click happens.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_appdetail);
        context = this;
        initConfig();
        initView();
        initData();
        initClick();

    }

    private void initConfig() {
        adControl = new ADControl();
        // mkdir creates only the last folder level. Its result is not checked, so the folder can
        // still be missing if the call fails.
        downloadPath = Environment.getExternalStorageDirectory() + "/download_cache/";
        File downloadPathDirectory = new File(downloadPath);
        if (!downloadPathDirectory.exists()) {
            downloadPathDirectory.mkdir();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check registers the receiver once, even though onStart runs again each time the
        // Activity comes back into view. onDestroy unregisters it.
        if (installedReceiver == null) {
            installedReceiver = new MyInstalledReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.PACKAGE_ADDED");
            filter.addAction("android.intent.action.PACKAGE_REMOVED");
            // Package added and removed broadcasts carry a "package:" data URI, so the filter has
            // to declare that scheme or it will not match them.
            filter.addDataScheme("package");
            registerReceiver(installedReceiver, filter);
        }
    }

    private void exit() {
        // Posted to the UI thread because the background lookup also calls exit, and toasts,
        // dialogs and finish must run on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoadDialog();
                // Only a link launch, where packageName is non-empty, opens TabMainActivity before
                // finishing. That leaves the user on the main screen instead of where the link
                // came from.
                if (packageName != null && !"".equals(packageName)) {
                    Intent intent = new Intent(context, TabMainActivity.class);
                    context.startActivity(intent);
                }
                Toast.makeText(context, "暂时无法获取该应用信息", Toast.LENGTH_LONG).show();
                context.finish();
            }
        });
    }

    private void initData() {
        showLoadDialog();
        // There are two launch modes: a data URI carrying the package name in its "id" query
        // parameter, or a plain intent whose "id" extra holds an app id.
        if (getIntent().getData() != null) {
            packageName = getIntent().getData().getQueryParameter("id");
            // "".endsWith(x) is true only when x is empty, so this exits early for a link that has
            // no usable package name.
            if (packageName == null || "".endsWith(packageName)) {
                exit();
                return;
            }
        } else {
            id = getIntent().hasExtra("id") ? getIntent().getStringExtra("id") : "";
        }


        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Without a package name, the id is first looked up as an app id. If that
                    // gives no result or no display name, the same id is tried again as a package
                    // name.
                    if (packageName == null || "".endsWith(packageName)) {
                        detail = DataHelper.getInstance().getAppDetail(context, id);
                        if (detail == null || (detail != null && detail.getDisplayName() == null)) {
                            detail = DataHelper.getInstance().getAppDetailByPackageName(context, id);
                        }
                    } else {
                        detail = DataHelper.getInstance().getAppDetailByPackageName(context, packageName);
                    }
                    // If the lookup returned null, this line throws a NullPointerException. The
                    // catch below then routes it to exit, the same as an empty display name.
                    if (detail.getDisplayName() == null || "".equals(detail.getDisplayName())) {
                        exit();
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadDialog();
                            // Both containers start as GONE in initView and are revealed only once
                            // detail has data to show.
                            scrollView.setVisibility(View.VISIBLE);
                            load_layout.setVisibility(View.VISIBLE);

                            et_search.setText(detail.getDisplayName());
                            img_appicon.setImageURI(Uri.parse(detail.getIcon()));
                            tv_appname.setText(detail.getDisplayName());

                            DecimalFormat decimalFormat = new DecimalFormat("0.00");
                            // Divides by 1048576 (1024 × 1024) and formats to two decimals. For
                            // example, 5242880 becomes "5.00M" and 1500000 becomes "1.43M".
                            tv_appsize.setText(decimalFormat.format(detail.getApkSize() / 1048576.0) + "M");

                            tv_apppublisher.setText(detail.getPublisherName());
                            // A half-step size lets a score such as 3.5 show as three and a half
                            // stars instead of being rounded to a whole star.
                            ratingBar.setStepSize(0.5f);
                            ratingBar.setRating((float) detail.getRatingScore());
                            tv_appintroduction.setText("应用介绍:\r\n" + detail.getIntroduction());
                            // getUpdateTime is turned into a string and parsed back as epoch
                            // milliseconds by toSlashDate. A non-numeric value would throw there.
                            updateTime.setText("更新日期:" + toSlashDate(detail.getUpdateTime() + ""));
                            version.setText("更新版本" + detail.getVersionName());
                            // Enabling the buttons only here keeps their click handlers from
                            // reading detail while it is still null.
                            btn_install.setEnabled(true);
                            btn_otherStore.setEnabled(true);
                            initText();
                            contentLayout.setVisibility(View.VISIBLE);
                            // The switcher gets the first screenshot, and the loop below adds one
                            // thumbnail per screenshot into the horizontal strip.
                            if (!detail.getScreenshot().isEmpty()) {
                                mImageSwitcher.setImageURI(Uri.parse(detail.getScreenshot().get(0)));
                            }
                            for (int i = 0; i < detail.getScreenshot().size(); i++) {
                                mLinearLayout.addView(getView(i));
                            }
                            // Registers this screen's listener for every task with the shared
                            // manager. Each callback compares the task id with this app's id, so
                            // progress of other downloads leaves the button alone.
                            manager.setAllTaskListener(new DownLoadListener() {
                                        // The id is worked out once from the URL and the
                                        // TabMainActivity path. initText and the install click
                                        // compute it the same way, so all three refer to the same
                                        // task.
                                        final int id = GenerateIdUtils.generateId(detail.getUrl(), TabMainActivity.downloadPath + detail.getPackageName());

                                        @Override
                                        public void onStart(TasksManagerModel sqlDownLoadInfo) {
                                            if (id == sqlDownLoadInfo.getId()) {
                                                btn_install.setText("等待");
                                            }
                                        }

                                        @Override
                                        public void onProgress(TasksManagerModel sqlDownLoadInfo, boolean isSupportBreakpoint) {
                                            if (id == sqlDownLoadInfo.getId()) {
                                                btn_install.setText("暂停");
                                            }
                                        }

                                        @Override
                                        public void onStop(TasksManagerModel sqlDownLoadInfo, boolean isSupportBreakpoint) {
                                            if (id == sqlDownLoadInfo.getId()) {
                                                btn_install.setText("继续");
                                            }
                                        }

                                        @Override
                                        public void onError(TasksManagerModel sqlDownLoadInfo) {
                                            if (id == sqlDownLoadInfo.getId()) {
                                                btn_install.setText("下载");
                                            }
                                        }

                                        @Override
                                        public void onSuccess(TasksManagerModel sqlDownLoadInfo) {
                                            if (id == sqlDownLoadInfo.getId()) {
                                                // After a download finishes, the label becomes "打开"
                                                // if the app is already installed, or "安装" if the
                                                // APK file exists. Otherwise the label is left as it
                                                // was.
                                                if (Tools.isInstalled(detail.getPackageName(), context)) {
                                                    btn_install.setText("打开");
                                                } else if (new File(downloadPath + detail.getPackageName() + ".apk").exists()) {
                                                    btn_install.setText("安装");
                                                }
                                                // The listener is removed once its task has
                                                // finished, so no later callbacks for that id reach
                                                // this screen.
                                                manager.removeDownLoadListener(id);
                                            }
                                        }
                                    }

                            );
                        }
                    });
                } catch (Exception e) {
                    // Any failure in the lookup or in reading its fields ends on exit, which shows
                    // the toast and finishes the Activity.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            exit();
                        }
                    });
                }
            }
        });

    }

    /**
     * Works out the button label from the current state. It is called after the first load and
     * again on each onResume, so that changes made on other screens show up.
     */
    private void initText() {
        int id = GenerateIdUtils.generateId(detail.getUrl(), TabMainActivity.downloadPath + detail.getPackageName());
        TasksManagerModel task = DataKeeper.getDataKeeper().getDownLoadInfo(id);
        // A stored task with a different version name than the current detail is stale. Its APK,
        // its partial file, its record and its listener are all removed, and it is then treated as
        // missing.
        if (task != null && !TextUtils.equals(task.getVersionName(), detail.getVersionName())) {
            FileUtil.deleteFile(TabMainActivity.downloadPath + task.getPackageName() + ".apk");
            FileUtil.deleteFile(TabMainActivity.downloadPath + task.getPackageName());
            DataKeeper.getDataKeeper().deleteDownLoadInfo(id);
            manager.removeDownLoadListener(id);
            task = null;
        }
        // The order of checks decides the label: installed wins over a downloaded APK, which wins
        // over a stored task. With no task at all, the label is "下载".
        if (Tools.isInstalled(detail.getPackageName(), context)) {
            btn_install.setText("打开");
        } else if (new File(downloadPath + detail.getPackageName() + ".apk").exists()) {
            btn_install.setText("安装");
        } else if (task != null) {
            // Maps stored status codes to labels: 0 → "等待", 3 → "下载", 1 → "继续", 2 → "暂停". Any
            // other code leaves the current label in place.
            if (task.getStatus() == 0) {
                btn_install.setText("等待");
            } else if (task.getStatus() == 3) {
                btn_install.setText("下载");
            } else if (task.getStatus() == 1) {
                btn_install.setText("继续");
            } else if (task.getStatus() == 2) {
                btn_install.setText("暂停");
            }
        } else {
            btn_install.setText("下载");
        }

    }

    /**
     * Builds one screenshot thumbnail. A click opens ShowImageActivity at that index, with the
     * full list of screenshots.
     */
    private View getView(final int i) {
        SimpleDraweeView imageView = new SimpleDraweeView(this);
        // Each thumbnail takes a third of the display's width and height. On a 1080×1920 display,
        // for example, that is 360×640 pixels.
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(display.getWidth() / 3, display.getHeight() / 3);
        layoutParams.leftMargin = 15;
        // Every thumbnail has a left margin of 15, and only the last one also gets a right margin
        // of 15, so there is equal space at both ends of the strip.
        if (i == detail.getScreenshot().size() - 1) {
            layoutParams.rightMargin = 15;
        }
        imageView.setLayoutParams(layoutParams);
        imageView.setImageURI(Uri.parse(detail.getScreenshot().get(i)));
        imageView.setId(i);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(APPDetailActivity.this, ShowImageActivity.class);
                intent.putExtra("position", i);
                // The screenshot list is passed as a Serializable extra, so the list's runtime
                // type must actually implement Serializable or the cast fails.
                intent.putExtra("uri", (Serializable) detail.getScreenshot());
                startActivity(intent);
                overridePendingTransition(R.anim.activity_zoom_open, 0);
            }
        });
        return imageView;
    }

    private void initView() {
        manager = DownLoadService.getDownLoadManager();
        adLinearLayout = (LinearLayout) findViewById(R.id.adLinearLayout);
        display = getWindowManager().getDefaultDisplay();
        la_down = (LinearLayout) findViewById(R.id.la_down);
        la_back = (LinearLayout) findViewById(R.id.la_back);
        la_search = (LinearLayout) findViewById(R.id.la_search);
        et_search = (TextView) findViewById(R.id.et_search);
        img_appicon = (SimpleDraweeView) findViewById(R.id.img_appicon);
        tv_appname = (TextView) findViewById(R.id.tv_appname);
        tv_appsize = (TextView) findViewById(R.id.tv_size);
        tv_apppublisher = (TextView) findViewById(R.id.tv_publisher);
        ratingBar = (RatingBar) findViewById(R.id.rating);
        tv_appintroduction = (ExpandableTextView) findViewById(R.id.etv_right);
        updateTime = (TextView) findViewById(R.id.update_time);
        version = (TextView) findViewById(R.id.version);
        btn_install = (Button) findViewById(R.id.btn_install);
        // Both action buttons start disabled and are enabled only after the lookup succeeds.
        btn_install.setEnabled(false);
        btn_otherStore = (Button) findViewById(R.id.btn_otherStore);
        btn_otherStore.setEnabled(false);
        content = (TextView) findViewById(R.id.content);
        same_publisher = (TextView) findViewById(R.id.same_publisher);
        relate_app = (TextView) findViewById(R.id.relate_app);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        contentLayout.setVisibility(View.GONE);
        mImageSwitcher = (ImageSwitcher) findViewById(R.id.image_switcher);
        mLinearLayout = (LinearLayout) findViewById(R.id.linear_layout);
        // The factory supplies a SimpleDraweeView for each child of the switcher, so setImageURI
        // above can load the image by URI.
        mImageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return new SimpleDraweeView(APPDetailActivity.this);
            }
        });
        mImageSwitcher.setInAnimation(this,
                android.R.anim.fade_in);
        mImageSwitcher.setOutAnimation(this,
                android.R.anim.fade_out);

        scrollView = (ScrollView) findViewById(R.id.scrollview);
        load_layout = (LinearLayout) findViewById(R.id.upload_layout);
        scrollView.setVisibility(View.GONE);
        load_layout.setVisibility(View.GONE);
    }

    private void initClick() {
        la_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                APPDetailActivity.this.finish();
            }
        });
        la_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SearchActivity.class);
                startActivity(intent);
            }
        });
        la_down.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(APPDetailActivity.this, DownLoadActivity.class));
            }
        });
        btn_install.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The task id is recomputed here with the same formula as in initText and the
                // listener, so stopTask and startTask act on the same task.
                int id = GenerateIdUtils.generateId(detail.getUrl(), TabMainActivity.downloadPath + detail.getPackageName());
                if (Tools.isInstalled(detail.getPackageName(), context)) {
                    Tools.startApp(context, detail.getPackageName());
                } else if (new File(downloadPath + detail.getPackageName() + ".apk").exists()) {
                    installApk(downloadPath + detail.getPackageName() + ".apk");
                } else if (("暂停").equals(btn_install.getText().toString().trim())) {
                    manager.stopTask(id);
                    btn_install.setText("继续");
                } else if (("继续").equals(btn_install.getText().toString().trim())) {
                    manager.startTask(id);
                    btn_install.setText("暂停");
                } else if (!("等待").equals(btn_install.getText().toString().trim())) {
                    TasksManagerModel task = new TasksManagerModel();
                    task.setId(id);
                    task.setAppId(detail.getId());
                    task.setDisplayName(detail.getDisplayName());
                    task.setChangeLog(detail.getChangeLog());
                    task.setPackageName(detail.getPackageName());
                    task.setUrl(detail.getUrl());
                    // The task's path has no ".apk" suffix, while the install check looks for
                    // packageName plus ".apk" in the same folder.
                    task.setPath(downloadPath + detail.getPackageName());
                    task.setVersionName(detail.getVersionName());
                    task.setIcon(detail.getIcon());
                    task.setApkSize(detail.getApkSize() + "");
                    task.setStatus(0);
                    task.setIsOnDownloading(0);
                    manager.addTask(task);
                }
            }
        });
        btn_otherStore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("market://details?id=" + detail.getPackageName());
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "异常", Toast.LENGTH_SHORT).show();
                }
            }
        });
        content.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(APPDetailActivity.this, ContentActivity.class).putExtra("detail", detail));
            }
        });
        same_publisher.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(APPDetailActivity.this, SameDevActivity.class).putExtra("detail", detail));
            }
        });
        relate_app.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(APPDetailActivity.this, RelateActivity.class).putExtra("detail", detail));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // An ad is added to the container on every resume. The score prompt runs only when more
        // than 120000 ms (1000 × 60 × 2) have passed since time was last set.
        adControl.addAd(adLinearLayout, this);
        if (System.currentTimeMillis() - time > 1000 * 60 * 2) {
            time = System.currentTimeMillis();
            adControl.homeGet5Score(this);
        }
        // detail is null until the lookup finishes, so the label is refreshed only after it has
        // loaded.
        if (detail != null) {
            initText();
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onStart. Shutting down the executor stops it from
        // taking new lookups, while one already running can still finish.
        if (installedReceiver != null)
            unregisterReceiver(installedReceiver);
        executorService.shutdown();
        super.onDestroy();
    }

    private void installApk(String filename) {
        File file = new File(filename);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        String type = "application/vnd.android.package-archive";
        // Opens the APK through a plain file URI with the package-archive MIME type, so the system
        // installer handles the file.
        intent.setDataAndType(Uri.fromFile(file), type);
        startActivity(intent);
    }

    private String toSlashDate(String time) {
        // Parses the string as epoch milliseconds and formats it as year/month/day in the default
        // time zone.
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date(Long.valueOf(time)));
    }

    class MyInstalledReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                // The data string has the form "package:<name>". "package:" is 8 characters long,
                // so substring(8) leaves only the package name.
                String packageName = intent.getDataString().substring(8);
                if (detail != null && packageName.equals(detail.getPackageName())) {
                    btn_install.setText("打开");
                }
            }

            if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
                // Removal of this app resets the label to "下载", and installing it sets "打开".
                // Broadcasts about other packages are ignored.
                if (detail != null && intent.getDataString().substring(8).equals(detail.getPackageName())) {
                    btn_install.setText("下载");
                }
            }

        }

    }
}
