/*
 * Shows a list of name, icon and optional arrow rows in a RecyclerView and reports a click on a
 * row with that row's bean. Each row view shares the adapter as its click listener. The row's
 * position is stored as the view tag while binding and read back on click to find the bean.
 */
package com.torverel.libes.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.libbase.bean.CommonItemBean;
import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.torverel.libes.R;

import java.util.List;

/**
 * 通用适配器
 */
public class CommonItemAdapter extends RecyclerView.Adapter<CommonItemAdapter.CommonItemViewHolder>
        implements View.OnClickListener {
    private List<CommonItemBean> items;
    private Context context;

    public CommonItemAdapter(Context context) {
        this.context = context;
    }

    /**
     * The raw List is stored as given, so its elements must be CommonItemBean or binding throws
     * ClassCastException.
     */
    public void setItems(List items) {
        this.items = items;
    }

    @Override
    public CommonItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.libes_adapter_history_list_item, parent,
                false);
        itemView.setOnClickListener(this);
        CommonItemViewHolder viewHolder = new CommonItemViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CommonItemViewHolder holder, int position) {
        // The position tag is refreshed each time a recycled view is bound, so the click handler
        // reads the row's current position.
        holder.itemView.setTag(position);
        holder.nameText.setText(items.get(position).getName());
        holder.iconView.setImageResource(items.get(position).getIcon());
        // GONE rather than INVISIBLE, so a row without an arrow frees the arrow's space.
        holder.arrowView.setVisibility(items.get(position).hasArrow() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onClick(View view) {
        // 过滤快速重复点击
        try {
            // Repeated fast clicks are dropped, and any exception from the listener is caught and
            // only printed.
            if (!FastClickChecker.isFastClick()) {
                int position = (int) view.getTag();
                // The bounds check skips stale positions when the list has shrunk, and no listener
                // means the click is ignored.
                if (position < items.size() && listener != null) {
                    listener.onItemClick(view, items.get(position));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * item的点击监听
     */
    public interface OnItemClickListener {
        void onItemClick(View view, CommonItemBean messageBean);
    }

    /**
     * Stays null until it is set, so clicks before then do nothing.
     */
    private OnItemClickListener listener = null;

    /**
     * 设置item的点击监听事件
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    class CommonItemViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private ImageView iconView;
        private ImageView arrowView;

        public CommonItemViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            arrowView = (ImageView) itemView.findViewById(R.id.iv_arrow);
        }
    }
}
