/*
 * Shows the comment list for one item in a RecyclerView, with a rating summary header drawn only
 * inside the first row. The constructor takes the comments from the ContentBean. onBindViewHolder
 * fills each row from its Content and, for position 0, also fills the header from the bean's score
 * and per-star counts. Small helpers turn a timestamp, a percentage, a score and a comment count
 * into display strings. With no comments the item count is 0, so the header is not shown either.
 */
package com.zalmelio.market.activity.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalmelio.market.activity.bean.Content;
import com.zalmelio.market.activity.bean.ContentBean;
import com.pjyxxz.vbd.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 评论的适配器
 */

public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ViewHolder> {
    /**
     * Starts as an empty list and is replaced by the bean's own list only when that list is
     * non-empty, so it is never null.
     */
    private List<Content> list = new ArrayList<>();
    private ContentBean bean;

    public ContentAdapter(ContentBean bean) {
        this.bean = bean;
        // The bean and its list must be non-null here, since size() is called on them without a
        // check.
        if (this.bean.getList().size() > 0) {
            list = this.bean.getList();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_content_adapter, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Every row inflates the same layout with the header views inside it, so the header is
        // turned on for the first row and hidden on all others; this keeps a recycled first row
        // from keeping it visible elsewhere.
        if (position == 0) {
            //第一项
            holder.titleLayout.setVisibility(View.VISIBLE);
            //显示第一项头布局的数据
            holder.rating.setStepSize(0.5f);
            holder.rating.setRating((float) bean.getScore());
            holder.contentCount.setText(getContentString(bean.getPointCount()));
            // Each bar gets the share of ratings with that star count, five stars on pb1 down to
            // one star on pb5; the ratio to getPointCount is computed first, then scaled by 100
            // and truncated to an int.
            holder.pb1.setProgress((int) (bean.getPoint5Count() / bean.getPointCount() * 100.0));
            holder.pb2.setProgress((int) (bean.getPoint4Count() / bean.getPointCount() * 100.0));
            holder.pb3.setProgress((int) (bean.getPoint3Count() / bean.getPointCount() * 100.0));
            holder.pb4.setProgress((int) (bean.getPoint2Count() / bean.getPointCount() * 100.0));
            holder.pb5.setProgress((int) (bean.getPoint1Count() / bean.getPointCount() * 100.0));
            // The same ratios, formatted to two decimals by getPercentString, label the bars in
            // the same five-to-one order.
            holder.pbPercent1.setText(getPercentString(bean.getPoint5Count() / bean.getPointCount() * 100.0));
            holder.pbPercent2.setText(getPercentString(bean.getPoint4Count() / bean.getPointCount() * 100.0));
            holder.pbPercent3.setText(getPercentString(bean.getPoint3Count() / bean.getPointCount() * 100.0));
            holder.pbPercent4.setText(getPercentString(bean.getPoint2Count() / bean.getPointCount() * 100.0));
            holder.pbPercent5.setText(getPercentString(bean.getPoint1Count() / bean.getPointCount() * 100.0));
            holder.titleScore.setText(getScoreString(bean.getScore()));
        } else {
            holder.titleLayout.setVisibility(View.GONE);
        }
        Content content = list.get(position);
        holder.nickName.setText(content.getNickname());
        // The update time is turned into a string and parsed back to a long, which toSlashDate
        // reads as epoch milliseconds.
        holder.time.setText(toSlashDate(content.getUpdateTime() + ""));
        holder.device.setText(content.getDevice());
        holder.content.setText(content.getCommentValue());
        holder.version.setText("版本:" + content.getVersionName());
        holder.content_rating.setStepSize(0.5f);
        holder.content_rating.setRating((float) content.getPointValue());
    }

    /***
     * 将时间戳准换为年/月/日格式
     */
    private String toSlashDate(String time) {
        // Formats in the device's default time zone, so for example 0 gives 1970/01/01 in UTC but
        // 1969/12/31 in zones west of UTC; a non-numeric string throws NumberFormatException.
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date(Long.valueOf(time)));
    }

    /***
     * 返回分数保留两位小数
     */
    private String getPercentString(double value) {
        //保留两位小数
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // For example 37.5 becomes 37.50% and 100.0 becomes 100.00%.
        return decimalFormat.format(value) + "%";
    }

    /***
     * 字符串变化
     */
    private String getScoreString(double value) {
        //保留一位小数
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        // For example 4.36 becomes 4.4 and 5 becomes 5.0.
        return "" + decimalFormat.format(value);
    }

    /***
     * 评论数字符串变化
     */
    private String getContentString(int pointCount) {
        String result;
        // Below ten thousand the raw count is shown; otherwise the count is given in whole units
        // of 万 (ten thousand), with + when there is a remainder. For example, 25000 gives 2万+份评论,
        // 30000 gives 3万份评论 and 9999 gives 9999份评论.
        if (pointCount < 10000) {
            result = pointCount + "份评论";
        } else {
            int i = pointCount / 10000;
            int j = pointCount % 10000;
            if (j > 0) {
                result = i + "万+份评论";
            } else {
                result = i + "万份评论";
            }
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return list != null && list.size() > 0 ? list.size() : 0;
    }

    /**
     * Looks up every view once per inflated row, including the header views that only the first
     * row displays.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout titleLayout;

        private RatingBar rating;

        private TextView contentCount;

        private ProgressBar pb1, pb2, pb3, pb4, pb5;

        private TextView pbPercent1;
        private TextView pbPercent2;
        private TextView pbPercent3;
        private TextView pbPercent4;
        private TextView pbPercent5;

        private TextView nickName;

        private TextView time;

        private TextView device;

        private TextView version;

        private TextView content;

        private RatingBar content_rating;
        private TextView titleScore;

        public ViewHolder(View itemView) {
            super(itemView);
            this.titleLayout = (RelativeLayout) itemView.findViewById(R.id.title_layout);
            this.rating = (RatingBar) itemView.findViewById(R.id.rating);
            this.contentCount = (TextView) itemView.findViewById(R.id.content_count);

            this.pb1 = (ProgressBar) itemView.findViewById(R.id.content_pb1);
            this.pb2 = (ProgressBar) itemView.findViewById(R.id.content_pb2);
            this.pb3 = (ProgressBar) itemView.findViewById(R.id.content_pb3);
            this.pb4 = (ProgressBar) itemView.findViewById(R.id.content_pb4);
            this.pb5 = (ProgressBar) itemView.findViewById(R.id.content_pb5);

            this.pbPercent1 = (TextView) itemView.findViewById(R.id.pb_percent1);
            this.pbPercent2 = (TextView) itemView.findViewById(R.id.pb_percent2);
            this.pbPercent3 = (TextView) itemView.findViewById(R.id.pb_percent3);
            this.pbPercent4 = (TextView) itemView.findViewById(R.id.pb_percent4);
            this.pbPercent5 = (TextView) itemView.findViewById(R.id.pb_percent5);

            this.nickName = (TextView) itemView.findViewById(R.id.nick_name);
            this.time = (TextView) itemView.findViewById(R.id.time);
            this.device = (TextView) itemView.findViewById(R.id.device);
            this.version = (TextView) itemView.findViewById(R.id.version);
            this.content = (TextView) itemView.findViewById(R.id.content);
            this.content_rating = (RatingBar) itemView.findViewById(R.id.content_rating);
            this.titleScore = (TextView) itemView.findViewById(R.id.title_score);
        }
    }
}
