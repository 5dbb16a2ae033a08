/*
 * Shows a list of PlatformBean tiles in a RecyclerView, each with an image resource and a name,
 * and starts the bean's own Intent when a clickable tile is tapped. onCreateViewHolder inflates
 * one tile layout, and ViewHolder looks up its image, name and container views once.
 * onBindViewHolder then fills those views from the bean at that position.
 */
package com.zalmelio.market.activity.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalmelio.market.activity.bean.PlatformBean;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pjyxxz.vbd.R;

import java.util.List;

public class PlatformAdapter extends RecyclerView.Adapter<PlatformAdapter.ViewHolder> {

    private List<PlatformBean> beans;
    private Activity context;
    private Display display;//获取手机尺寸

    /**
     * Keeps a reference to the caller's list, so later changes to it show after a notify call; a
     * null list yields zero items.
     */
    public PlatformAdapter(Activity context, List<PlatformBean> beans) {
        this.context = context;
        this.beans = beans;
        display = context.getWindowManager().getDefaultDisplay();

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the tile's root layout parameters from the XML are
        // not resolved against the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_platform, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.iv_image.setImageResource(beans.get(position).getImgId());
        holder.tv_name.setText(beans.get(position).getName());
        // Only clickable beans get a click handler, and it starts the Intent carried by that bean;
        // a recycled tile drops the handler of the bean it held before.
        if (beans.get(position).isClick()) {
            holder.la_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    context.startActivity(beans.get(position).getIntent());
                }
            });
        } else {
            holder.la_content.setOnClickListener(null);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so it moves with the row when items are inserted or
        // removed.
        return position;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return beans == null ? 0 : beans.size();
    }

    /**
     * Caches the three views of one tile so each bind does not search the layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView iv_image;
        private TextView tv_name;
        private RelativeLayout la_content;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_image = (SimpleDraweeView) itemView.findViewById(R.id.sdv);
            la_content = (RelativeLayout) itemView.findViewById(R.id.item_layout);
            tv_name = (TextView) itemView.findViewById(R.id.item_name);
        }
    }
}
