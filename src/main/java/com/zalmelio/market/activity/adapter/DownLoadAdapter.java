/*
 * Drives the download manager screen: each row shows one TasksManagerModel with its icon, size,
 * progress and an action button, and a row can fold out a delete panel. The text on the action
 * button holds the row's state. Binding sets it from install status, a finished APK file or the
 * model's status, clicks dispatch on it, and the manager's callbacks rewrite it. Rows and download
 * callbacks meet through the model: onBindViewHolder stores the holder in the model, and the
 * shared DownLoadListener finds it there by id. Deleting a row and finishing a download both post
 * message 0 to the caller's handler.
 */
package com.zalmelio.market.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalmelio.market.activity.downloadmanager.DataKeeper;
import com.zalmelio.market.activity.downloadmanager.DownLoadListener;
import com.zalmelio.market.activity.downloadmanager.DownLoadManager;
import com.zalmelio.market.activity.downloadmanager.DownLoadService;
import com.zalmelio.market.activity.downloadmanager.GenerateIdUtils;
import com.zalmelio.market.activity.downloadmanager.TasksManagerModel;
import com.zalmelio.market.activity.ui.TabMainActivity;
import com.zalmelio.market.activity.utils.Tools;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pjyxxz.vbd.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理的适配器
 */

public class DownLoadAdapter extends RecyclerView.Adapter<DownLoadAdapter.TaskItemViewHolder> {
    /**
     * The caller's list object itself; setData changes its contents rather than replacing the
     * reference, and delete removes items from it.
     */
    private List<TasksManagerModel> list;
    private Context context;
    private DownLoadManager manager;
    /**
     * One flag per row that tells whether its delete panel is open; it is filled lazily in
     * onBindViewHolder.
     */
    private List<Boolean> showDelete = new ArrayList<>();

    //包管理
    private PackageManager packageManager;
    /**
     * Receives an empty message with what 0 after a row is deleted or a download finishes.
     */
    private Handler handler;

    /**
     * Needs the download service's manager to exist already. The listener field is initialized
     * before this body runs, even though it is declared further down, so the manager receives a
     * non-null listener.
     */
    public DownLoadAdapter(Context context, List<TasksManagerModel> list, Handler handler) {
        this.context = context;
        this.list = list;
        //获取服务中的下载管理对象
        manager = DownLoadService.getDownLoadManager();
        //设置监听
        manager.setAllTaskListener(downLoadListener);

        packageManager = context.getPackageManager();
        this.handler = handler;
    }

    /**
     * Copies into the existing list and redraws all rows; showDelete is rebuilt on the next bind
     * only if the new list is longer than it.
     */
    public void setData(List<TasksManagerModel> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public TaskItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TaskItemViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tasks_manager, parent, false));
    }

    @Override
    public void onBindViewHolder(final TaskItemViewHolder holder, final int position) {
        final TasksManagerModel model = list.get(position);
        //设置holder为下载监听的一个回调对象
        model.setObject(holder);

        // A recycled holder stays stored in the model it was bound to earlier, so the callbacks
        // compare holder.id with the model's getId(). A row is only updated live when the id built
        // here from URL and path matches that id.
        final int id = GenerateIdUtils.generateId(model.getUrl(), model.getPath());
        holder.update(id, position);

        // isFirstOther and isFirstFinish mark the first row of the pending and finished sections.
        // Those rows carry a section title with that section's count, and every other row hides
        // the title.
        if (model.isFirstOther() || model.isFirstFinish()) {
            holder.title.setVisibility(View.VISIBLE);
            if (model.isFirstOther()) {
                holder.title.setText("下载任务(" + model.getOtherCount() + ")");
            } else {
                holder.title.setText("下载完成(" + model.getFinishCount() + ")");
            }
        } else {
            holder.title.setVisibility(View.GONE);
        }
        // Rebuilt as all false whenever it is shorter than the list, so growing the list collapses
        // every open panel. A longer showDelete is kept, and its extra entries are unused.
        if (showDelete.size() <= 0 || showDelete.size() < list.size()) {
            showDelete.clear();
            for (int i = 0; i < list.size(); i++) {
                showDelete.add(false);
            }
        }

        // Label priority: an installed package shows 打开, then an APK named after the package in
        // the download folder shows 安装. Only otherwise does the model's status choose: 0 gives 等待,
        // 2 gives 暂停, 1 gives 继续, and anything else gives 下载.
        if (isInstalled(model.getPackageName())) {
            holder.taskActionBtn.setText("打开");
        } else if (new File(TabMainActivity.downloadPath + model.getPackageName() + ".apk").exists()) {
            holder.taskActionBtn.setText("安装");
        } else {
            if (model.getStatus() == 0) {
                holder.taskActionBtn.setText("等待");
            } else if (model.getStatus() == 2) {
                holder.taskActionBtn.setText("暂停");
            } else if (model.getStatus() == 1) {
                holder.taskActionBtn.setText("继续");
            } else {
                holder.taskActionBtn.setText("下载");
            }
        }

        holder.taskActionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click acts on the label currently shown, which the bind above and the
                // listener callbacks keep up to date, so changing the label alone changes what a
                // tap does. 安装 opens model.getPath() plus .apk, and 等待 does nothing.
                if ("打开".equals(holder.taskActionBtn.getText().toString().trim())) {
                    //打开
                    Tools.startApp(context, model.getPackageName());
                } else if ("安装".equals(holder.taskActionBtn.getText().toString().trim())) {
                    //安装
                    installApk(model.getPath() + ".apk");
                } else if ("下载".equals(holder.taskActionBtn.getText().toString().trim())) {
                    //下载——添加任务
                    manager.addTask(model);
                    // Set right away so a second tap on the same row does nothing; the manager's
                    // onStart and onProgress callbacks later replace it.
                    holder.taskActionBtn.setText("等待");
                } else if ("暂停".equals(holder.taskActionBtn.getText().toString().trim())) {
                    //暂停
                    manager.stopTask(id);
                    holder.taskActionBtn.setText("继续");

                } else if ("继续".equals(holder.taskActionBtn.getText().toString().trim())) {
                    //继续
                    manager.startTask(id);
                    holder.taskActionBtn.setText("暂停");

                } else if ("等待".equals(holder.taskActionBtn.getText().toString().trim())) {
                    //等待
                }
            }
        });
        //app名字
        holder.taskNameTv.setText(model.getDisplayName());
        //icon
        holder.sdv.setImageURI(Uri.parse(model.getIcon()));
        //0.0M/0M
        holder.taskStatusTv.setText(getFormatSize(Long.parseLong(model.getDownSize())) + "/" +
                getFormatSize(Long.parseLong(model.getApkSize())));
        //progress
        holder.size.setText(model.getProgress() + "%");
        //进度条
        holder.taskPb.setProgress(model.getProgress());
        //操作按钮可点击
        holder.taskActionBtn.setEnabled(true);

        // Opens this row's delete panel and closes every other one, or closes it if it was already
        // open. It uses the position captured when the row was bound.
        holder.indicatorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < list.size(); i++) {
                    showDelete.set(i, false);
                }
                // Reads this holder's visibility before notifyDataSetChanged rebinds every row
                // from showDelete.
                if (holder.deleteLayout.getVisibility() == View.GONE) {
                    showDelete.set(position, true);
                    holder.indicator.setImageResource(R.drawable.indicator_up);
                } else {
                    holder.indicator.setImageResource(R.drawable.indicator_down);
                }
                notifyDataSetChanged();
            }
        });
        // The rebuild above guarantees showDelete has at least list.size() entries, so this lookup
        // is in range.
        if (showDelete.get(position)) {
            holder.deleteLayout.setVisibility(View.VISIBLE);
            holder.indicator.setImageResource(R.drawable.indicator_up);
        } else {
            holder.deleteLayout.setVisibility(View.GONE);
            holder.indicator.setImageResource(R.drawable.indicator_down);
        }
        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //删除任务
                manager.deleteTask(id);
                // Removes the task from the manager and its stored record before the files. It
                // then deletes the partial download at the model's path and the finished file with
                // .apk appended.
                DataKeeper.getDataKeeper().deleteDownLoadInfo(id);
                //删除apk文件，和下载的文件
                if (new File(model.getPath()).exists()) {
                    new File(model.getPath()).delete();
                }
                if (new File(model.getPath() + ".apk").exists()) {
                    new File(model.getPath() + ".apk").delete();
                }
                //删除这一项: the bound model, as the position captured at bind may be stale by now
                list.remove(model);
                // showDelete is not shortened, so afterwards it holds one more entry than list.
                for (int i = 0; i < list.size(); i++) {
                    showDelete.set(i, false);
                }
                notifyDataSetChanged();

                // The owner of the handler reads the list again when it receives what=0.
                handler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list != null && list.size() > 0 ? list.size() : 0;
    }

    //下载监听回调
    private DownLoadListener downLoadListener = new DownLoadListener() {
        @Override
        public void onStart(TasksManagerModel model) {
            // Each callback scans the whole list for the item with the same id and updates only a
            // holder still bound to that id. A row that has scrolled off gets no update and is set
            // from its model when it is next bound.
            for (TasksManagerModel item : list) {
                if (item.getId() == model.getId()) {
                    TaskItemViewHolder holder = (TaskItemViewHolder) item.getObject();
                    if (holder != null && holder.id == item.getId()) {
                        //已下载/总大小
                        holder.taskStatusTv.setText(getFormatSize(Long.parseLong(model.getDownSize())) + "/" +
                                getFormatSize(Long.parseLong(model.getApkSize())));
                        holder.size.setText(model.getProgress() + "%");
                        holder.taskPb.setProgress(model.getProgress());
                        // A started task shows 等待; onProgress switches the label to 暂停 while data
                        // arrives, onStop to 继续 and onError back to 下载.
                        holder.taskActionBtn.setText("等待");
                    }
                }
            }
        }

        @Override
        public void onProgress(TasksManagerModel model, boolean isSupportBreakpoint) {
            for (TasksManagerModel item : list) {
                if (item.getId() == model.getId()) {
                    TaskItemViewHolder holder = (TaskItemViewHolder) item.getObject();
                    if (holder != null && holder.id == item.getId()) {
                        holder.taskStatusTv.setText(getFormatSize(Long.parseLong(model.getDownSize())) + "/" +
                                getFormatSize(Long.parseLong(model.getApkSize())));
                        holder.size.setText(model.getProgress() + "%");
                        holder.taskPb.setProgress(model.getProgress());
                        holder.taskActionBtn.setText("暂停");
                    }
                }
            }
        }

        /**
         * @param isSupportBreakpoint 断点续传支持
         */
        @Override
        public void onStop(TasksManagerModel model, boolean isSupportBreakpoint) {
            for (TasksManagerModel item : list) {
                if (item.getId() == model.getId()) {
                    TaskItemViewHolder holder = (TaskItemViewHolder) item.getObject();
                    if (holder != null && holder.id == item.getId()) {
                        holder.taskStatusTv.setText(getFormatSize(Long.parseLong(model.getDownSize())) + "/" +
                                getFormatSize(Long.parseLong(model.getApkSize())));
                        holder.size.setText(model.getProgress() + "%");
                        holder.taskPb.setProgress(model.getProgress());
                        holder.taskActionBtn.setText("继续");
                    }
                }
            }
        }

        @Override
        public void onError(TasksManagerModel model) {
            for (TasksManagerModel item : list) {
                if (item.getId() == model.getId()) {
                    TaskItemViewHolder holder = (TaskItemViewHolder) item.getObject();
                    if (holder != null && holder.id == item.getId()) {
                        holder.taskStatusTv.setText(getFormatSize(Long.parseLong(model.getDownSize())) + "/" +
                                getFormatSize(Long.parseLong(model.getApkSize())));
                        holder.size.setText(model.getProgress() + "%");
                        holder.taskPb.setProgress(model.getProgress());
                        holder.taskActionBtn.setText("下载");
                    }
                }
            }
        }

        @Override
        public void onSuccess(TasksManagerModel model) {
            for (TasksManagerModel item : list) {
                if (item.getId() == model.getId()) {
                    TaskItemViewHolder holder = (TaskItemViewHolder) item.getObject();
                    if (holder != null && holder.id == item.getId()) {
                        //下载完成要把item里的apk大小改过来
                        item.setApkSize(model.getApkSize());
                        // If the package is neither installed nor its APK found in the download
                        // folder, the label stays as it was.
                        if (isInstalled(item.getPackageName())) {
                            holder.taskActionBtn.setText("打开");
                        } else if (new File(TabMainActivity.downloadPath + item.getPackageName() + ".apk")
                                .exists()) {
                            holder.taskActionBtn.setText("安装");
                        }
                        holder.taskStatusTv.setText(getFormatSize(Long.parseLong(model.getApkSize())) + "/" +
                                getFormatSize(Long.parseLong(model.getApkSize())));
                        holder.size.setText(100 + "%");
                        holder.taskPb.setProgress(100);
                    }
                    //下载完成，则移除此回调
                    manager.removeDownLoadListener(item.getId());
                    handler.sendEmptyMessage(0);
                }
            }

        }
    };

    /**
     * Holds a row's views plus the id and position it was last bound with; the download callbacks
     * check the id.
     */
    public class TaskItemViewHolder extends RecyclerView.ViewHolder {
        private TextView taskNameTv;
        private TextView taskStatusTv;
        private ProgressBar taskPb;
        private Button taskActionBtn;
        private SimpleDraweeView sdv;
        private ImageView indicator;
        private LinearLayout deleteLayout;
        private RelativeLayout indicatorLayout;
        private TextView size, title;

        //该item对应的数据id
        private int id;
        //该item所在的position
        private int position;

        public TaskItemViewHolder(View itemView) {
            super(itemView);
            assignViews();
        }

        public void update(int id, int position) {
            this.id = id;
            this.position = position;
        }

        //优化findviewbyid
        private View findViewById(int id) {
            return itemView.findViewById(id);
        }

        private void assignViews() {
            taskNameTv = (TextView) findViewById(R.id.task_name_tv);
            taskStatusTv = (TextView) findViewById(R.id.task_status_tv);
            taskPb = (ProgressBar) findViewById(R.id.task_pb);
            taskActionBtn = (Button) findViewById(R.id.task_action_btn);
            sdv = (SimpleDraweeView) findViewById(R.id.sdv);
            indicator = (ImageView) findViewById(R.id.indicator);
            deleteLayout = (LinearLayout) findViewById(R.id.delete_tv);
            indicatorLayout = (RelativeLayout) findViewById(R.id.indicator_layout);
            size = (TextView) findViewById(R.id.size);
            title = (TextView) findViewById(R.id.title);

        }

    }

    /**
     * 安装apk
     *
     * @param filename 文件名绝对路径
     */
    private void installApk(String filename) {
        // Opens the system installer on a file URI with the APK MIME type; FLAG_ACTIVITY_NEW_TASK
        // lets the start work from a Context that is not an Activity.
        File file = new File(filename);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        String type = "application/vnd.android.package-archive";
        intent.setDataAndType(Uri.fromFile(file), type);
        context.startActivity(intent);
    }

    //获取M单位下的大小
    private String getFormatSize(long value) {
        DecimalFormat format = new DecimalFormat("0.00");
        // Converts bytes to mebibytes with two decimals: 5242880 gives 5.00M and 1572864 gives
        // 1.50M. Callers first parse the model's size strings with Long.parseLong, so a
        // non-numeric size throws before reaching here.
        return format.format(value / 1024d / 1024d) + "M";
    }

    //判断是否安装
    public boolean isInstalled(String packagename) {
        // getPackageInfo throws NameNotFoundException for an unknown package, which becomes false
        // after the stack trace is printed, so every check of an absent app logs a trace.
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
