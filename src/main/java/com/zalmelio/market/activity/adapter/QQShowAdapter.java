/*
 * Lists apps in a RecyclerView, and gives each row a status button that opens, installs or
 * downloads the app through the shared DownLoadManager. Each row's task id is computed by
 * GenerateIdUtils from the app's URL and its target path under TabMainActivity.downloadPath. The
 * same computation inside the listener matches download events back to rows. Binding stores the
 * holder on its AppInfo and stamps it with that id, so events update only a holder that still
 * shows the app. The label text serves as the row's state: binding sets it from install state,
 * file presence and the saved task, and clicks act on it.
 */
package com.zalmelio.market.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalmelio.market.activity.bean.AppInfo;
import com.zalmelio.market.activity.downloadmanager.DataKeeper;
import com.zalmelio.market.activity.downloadmanager.DownLoadListener;
import com.zalmelio.market.activity.downloadmanager.DownLoadManager;
import com.zalmelio.market.activity.downloadmanager.DownLoadService;
import com.zalmelio.market.activity.downloadmanager.GenerateIdUtils;
import com.zalmelio.market.activity.downloadmanager.TasksManagerModel;
import com.zalmelio.market.activity.ui.APPDetailActivity;
import com.zalmelio.market.activity.ui.TabMainActivity;
import com.zalmelio.market.activity.utils.FileUtil;
import com.zalmelio.market.activity.utils.Tools;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pjyxxz.vbd.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class QQShowAdapter extends RecyclerView.Adapter<QQShowAdapter.ViewHolder> {

    private PackageManager packageManager;
    private final Context context;
    private final List<AppInfo> beans;
    private DownLoadManager manager;//数据加载管理者

    public QQShowAdapter(Context context, List<AppInfo> beans) {
        this.context = context;
        this.beans = beans;
        packageManager = context.getPackageManager();
        // Obtained once at construction; every row registers with this same manager and sends its
        // tasks to it.
        manager = DownLoadService.getDownLoadManager();

    }

    /**
     * Replaces the contents of the constructor's list in place, so that list must be mutable;
     * every row is then redrawn.
     */
    public void setData(List<AppInfo> beans){
        this.beans.clear();
        this.beans.addAll(beans);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.show_grid_item, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final AppInfo info = beans.get(position);
        // Links the app to the holder now showing it; the download callbacks find the row's views
        // through this link.
        beans.get(position).setObject(holder);
        // The id depends only on the URL and the download path, so the same app keys the same task
        // here, in the listener and in DataKeeper.
        final int id = GenerateIdUtils.generateId(info.getUrl(),TabMainActivity.downloadPath + info.getPackageName());
        // Stamping the holder with this row's id lets callbacks skip a holder that has since been
        // recycled for another app.
        holder.update(id,position);
        // Each callback walks every app, recomputes its id, and rewrites the label when that id
        // matches the event's task and its holder still carries it: start shows waiting, progress
        // shows pause, stop shows continue, and error shows download again.
        manager.setAllTaskListener(new DownLoadListener() {
            @Override
            public void onStart(TasksManagerModel sqlDownLoadInfo) {
                for (AppInfo appInfo : beans) {
                    int id = GenerateIdUtils.generateId(appInfo.getUrl(), TabMainActivity.downloadPath + appInfo.getPackageName());
                    if (id == sqlDownLoadInfo.getId()) {
                        ViewHolder viewHolder = (ViewHolder) appInfo.getObject();
                        if (viewHolder != null && viewHolder.id == id) {
                            viewHolder.status.setText("等待");
                        }
                    }
                }
            }

            @Override
            public void onProgress(TasksManagerModel sqlDownLoadInfo, boolean isSupportBreakpoint) {
                for (AppInfo appInfo : beans) {
                    int id = GenerateIdUtils.generateId(appInfo.getUrl(), TabMainActivity.downloadPath + appInfo.getPackageName());
                    if (id == sqlDownLoadInfo.getId()) {
                        ViewHolder viewHolder = (ViewHolder) appInfo.getObject();
                        if (viewHolder != null && viewHolder.id == id) {
                            viewHolder.status.setText("暂停");
                        }
                    }
                }
            }

            @Override
            public void onStop(TasksManagerModel sqlDownLoadInfo, boolean isSupportBreakpoint) {
                for (AppInfo appInfo : beans) {
                    int id = GenerateIdUtils.generateId(appInfo.getUrl(), TabMainActivity.downloadPath + appInfo.getPackageName());
                    if (id == sqlDownLoadInfo.getId()) {
                        ViewHolder viewHolder = (ViewHolder) appInfo.getObject();
                        if (viewHolder != null && viewHolder.id == id) {
                            viewHolder.status.setText("继续");
                        }
                    }
                }
            }

            @Override
            public void onError(TasksManagerModel sqlDownLoadInfo) {
                for (AppInfo appInfo : beans) {
                    int id = GenerateIdUtils.generateId(appInfo.getUrl(), TabMainActivity.downloadPath + appInfo.getPackageName());
                    if (id == sqlDownLoadInfo.getId()) {
                        ViewHolder viewHolder = (ViewHolder) appInfo.getObject();
                        if (viewHolder != null && viewHolder.id == id) {
                            viewHolder.status.setText("下载");
                        }
                    }
                }
            }

            @Override
            public void onSuccess(TasksManagerModel sqlDownLoadInfo) {
                for (AppInfo appInfo : beans) {
                    int id = GenerateIdUtils.generateId(appInfo.getUrl(), TabMainActivity.downloadPath + appInfo.getPackageName());
                    if (id == sqlDownLoadInfo.getId()) {
                        ViewHolder viewHolder = (ViewHolder) appInfo.getObject();
                        if (viewHolder != null && viewHolder.id == id) {
                            // On success the label becomes open if the package is installed, or
                            // install if the finished .apk is on disk.
                            if (isInstalled(appInfo.getPackageName())) {
                                viewHolder.status.setText("打开");
                            } else if (new File(TabMainActivity.downloadPath + appInfo.getPackageName() + ".apk").exists()) {
                                viewHolder.status.setText("安装");
                            }
                        }
                        // The per-task listener is removed once the task succeeds, even when no
                        // holder is showing that row.
                        manager.removeDownLoadListener(id);
                    }
                }
            }
        });
        holder.tv_name.setText(info.getDisplayName());
        holder.iv_image.setImageURI(Uri.parse(info.getIcon()));
        holder.la_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the detail screen also unregisters download listeners through
                // removeListener after the activity is started.
                Intent intent = new Intent(context, APPDetailActivity.class);
                intent.putExtra("id", info.getId());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                removeListener();
            }
        });
        holder.tv_publisher.setText(info.getPublisherName());
        Log.i("hehe", info.getApkSize() + "......" + "position" + position);
        // A size of zero or less leaves the size text empty instead of printing 0.00M.
        if (info.getApkSize() > 0) {
            holder.tv_size.setText(getFormatSize(info.getApkSize()));
        } else {
            holder.tv_size.setText("");
        }
        holder.ratingBar.setStepSize(0.5f);
        holder.ratingBar.setRating((float) info.getRatingScore());

        // A saved download record for this id decides the label below, but only when the app is
        // neither installed nor fully downloaded.
        TasksManagerModel task = DataKeeper.getDataKeeper().getDownLoadInfo(id);
        // When the saved record is for a different version, its finished and partial files, its
        // record and its listener are dropped. task is then cleared so the row falls back to
        // download. Nothing is dropped if the app has no version name.
        if (task != null && info.getVersionName() != null && !info.getVersionName().equals(task.getVersionName())) {
            //解决版本不匹配问题
            FileUtil.deleteFile(TabMainActivity.downloadPath + task.getPackageName() + ".apk");
            FileUtil.deleteFile(TabMainActivity.downloadPath + task.getPackageName());
            DataKeeper.getDataKeeper().deleteDownLoadInfo(id);
            manager.removeDownLoadListener(id);
            task = null;
        }

        // Order matters here: an installed package wins over a finished .apk, and that wins over
        // the saved task's status. Status 0 maps to waiting, 2 to pause, 1 to continue, and
        // anything else to download.
        if (isInstalled(info.getPackageName())) {
            holder.status.setText("打开");
        } else if (new File(TabMainActivity.downloadPath + info.getPackageName() + ".apk").exists()) {
            holder.status.setText("安装");
        } else if (task != null && task.getStatus() == 0) {
            holder.status.setText("等待");
        } else if (task != null && task.getStatus() == 2) {
            holder.status.setText("暂停");
        } else if (task != null && task.getStatus() == 1) {
            holder.status.setText("继续");
        } else {
            holder.status.setText("下载");
        }
        // The click reads the label back and acts on it, so each branch that starts, stops or
        // queues a task also sets the next label itself; the waiting label does nothing.
        holder.status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = holder.status.getText().toString().trim();
                if ("打开".equals(text)) {
                    Tools.startApp(context, info.getPackageName());
                } else if ("安装".equals(text)) {
                    installApk(TabMainActivity.downloadPath + info.getPackageName() + ".apk");
                } else if ("等待".equals(text)) {
                } else if ("暂停".equals(text)) {
                    manager.stopTask(id);
                    holder.status.setText("继续");
                } else if ("继续".equals(text)) {
                    manager.startTask(id);
                    holder.status.setText("暂停");
                } else if ("下载".equals(text)) {
                    // The new task is built from the app's fields with status 0, matching the
                    // waiting label that is set after it is queued.
                    TasksManagerModel task = new TasksManagerModel();
                    task.setId(id);
                    task.setAppId(info.getId());
                    task.setDisplayName(info.getDisplayName());
                    task.setPackageName(info.getPackageName());
                    task.setUrl(info.getUrl());
                    // The task path is the package name under downloadPath with no extension,
                    // while install and the status checks look for that path plus .apk.
                    task.setPath(TabMainActivity.downloadPath + info.getPackageName());
                    task.setVersionName(info.getVersionName());
                    task.setIcon(info.getIcon());
                    task.setApkSize("" + info.getApkSize());
                    task.setIsOnDownloading(0);
                    task.setStatus(0);
                    manager.addTask(task);
                    holder.status.setText("等待");
                }
            }
        });
    }

    /**
     * A NameNotFoundException from the lookup means the package is not installed, and the method
     * returns false after logging the stack trace.
     */
    public boolean isInstalled(String packageName) {
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return beans == null ? 0 : beans.size();
    }


    /**
     * Besides its views, the holder carries the id and position of the row it last bound, and the
     * download callbacks compare against that id.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout la_content;
        private SimpleDraweeView iv_image;
        private TextView tv_name;
        private TextView tv_publisher;
        private TextView tv_size;
        private RatingBar ratingBar;
        private TextView status;
        private int position;
        private int id;

        public void update(int id, int position) {
            this.id = id;
            this.position = position;
        }

        public ViewHolder(View view) {
            super(view);
            la_content = (RelativeLayout) view.findViewById(R.id.la_content);
            iv_image = (SimpleDraweeView) view.findViewById(R.id.iv_image);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_publisher = (TextView) view.findViewById(R.id.tv_publisher);
            tv_size = (TextView) view.findViewById(R.id.tv_size);
            ratingBar = (RatingBar) view.findViewById(R.id.rating);
            status = (TextView) view.findViewById(R.id.status);
        }
    }

    //注销监听
    public void removeListener() {
        // Called when a row opens the detail screen, so the manager stops reporting to this
        // adapter's rows.
        manager.removeAllDownLoadListener();
    }

    /**
     * 安装应用程序
     */
    private void installApk(String fileName) {
        // Starts the system installer on the file URI with the package-archive MIME type. NEW_TASK
        // is needed because context may not be an Activity.
        File file = new File(fileName);
        Intent installIntent = new Intent();
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setAction(Intent.ACTION_VIEW);
        installIntent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");

        context.startActivity(installIntent);
    }

    //计算文件大小
    private String getFormatSize(long l) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Divides bytes by 1024*1024 and keeps two decimals: 5,242,880 bytes gives 5.00M and
        // 1,500,000 gives 1.43M.
        return df.format(l / (1024.0 * 1024)) + "M";
    }

}
