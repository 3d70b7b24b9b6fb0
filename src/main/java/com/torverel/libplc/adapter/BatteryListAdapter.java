/*
 * Shows BatteryBean items as RecyclerView rows. Each row displays the bean's value, unit and name,
 * mirrors its selected flag onto the root view, and picks a board background from its fault
 * status. Row clicks go through BatteryItemClickListener, which reads this holder and
 * itemClickListener, so setOnItemClickListener must come before rows are bound for clicks to be
 * wired. setBeans must supply a list before the item count is asked for, because getItemCount and
 * bindHolder read beans directly.
 */
package com.torverel.libplc.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torverel.libplc.R;
import com.torverel.libplc.model.BatteryBean;

import java.util.List;

public class BatteryListAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list is kept as given and is read by position.
     */
    List<BatteryBean> beans;
    private Context context;
    /**
     * Package-visible so that BatteryItemClickListener can call it when a row is clicked.
     */
    OnItemClickListener itemClickListener;

    public BatteryListAdapter(Context ctx) {
        context = ctx;
    }

    public void setBeans(List<BatteryBean> beans) {
        this.beans = beans;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public BatteryViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.libplc_plc_item_battery, parent, false);
        BatteryViewHolder holder = new BatteryViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BatteryViewHolder)holder, position);
    }

    public void bindHolder(final BatteryViewHolder holder, final int position) {
        // A click listener is only attached while an item listener is set. A holder bound with
        // none set gets no new click listener.
        if (itemClickListener != null) {
            holder.rootLayout.setOnClickListener(new BatteryItemClickListener(this, holder));
        }
        BatteryBean bean = beans.get(position);
        holder.rootLayout.setSelected(bean.isSelected());
        holder.valueText.setText(bean.getVal());
        holder.unitText.setText(bean.getUnit());
        holder.nameText.setText(bean.getName());
        // OFFLINE uses the offline board. FAST_OFF and NOT_ACTIVE share the warning board, and
        // INCORRECT_CONNECTIONS uses the error board. Every other status falls to the ok board. A
        // null status would throw NullPointerException from this enum switch.
        switch (bean.getFault_status()) {
            case OFFLINE:
                holder.contentLayout.setBackgroundResource(R.drawable.libplc_ic_battery_board_offline);
                break;
            case FAST_OFF:
            case NOT_ACTIVE:
                holder.contentLayout.setBackgroundResource(R.drawable.libplc_ic_battery_board_warn);
                break;
            case INCORRECT_CONNECTIONS:
                holder.contentLayout.setBackgroundResource(R.drawable.libplc_ic_battery_board_error);
                break;
            default:
                holder.contentLayout.setBackgroundResource(R.drawable.libplc_ic_battery_board_ok);
                break;
        }

    }

    @Override
    public int getItemCount() {
        return beans.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public class BatteryViewHolder extends RecyclerView.ViewHolder {

        private FrameLayout rootLayout;
        private LinearLayout contentLayout;
        private TextView valueText;
        private TextView unitText;
        private TextView nameText;

        public BatteryViewHolder(View itemView) {
            super(itemView);
            rootLayout = (FrameLayout)itemView.findViewById(R.id.root);
            contentLayout = (LinearLayout)itemView.findViewById(R.id.ll_content);
            valueText = (TextView)itemView.findViewById(R.id.text1);
            unitText = (TextView)itemView.findViewById(R.id.text2);
            nameText = (TextView)itemView.findViewById(R.id.text3);
        }
    }
}
