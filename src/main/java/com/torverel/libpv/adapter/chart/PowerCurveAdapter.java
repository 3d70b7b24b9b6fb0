/*
 * Shows power curve samples in a RecyclerView, one row per PowerCurveBean. Each row holds the
 * sample's date, its power value and its utilization percent. The caller supplies the list through
 * setItems. Reused view holders are filled by position in bindItemViewHolder.
 */
package com.torverel.libpv.adapter.chart;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torverel.libbase.utils.NumberFormatUtils;
import com.torverel.libpv.R;
import com.torverel.libpv.bean.PowerCurveBean;

import java.util.List;

public class PowerCurveAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Raw list holding PowerCurveBean elements. It stays null until setItems, and getItemCount
     * treats that as an empty list.
     */
    private List items;

    public PowerCurveAdapter(Context context) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Stores the reference only and fires no change notification, so rows already on screen stay
     * as they are.
     */
    public void setItems(List items) {
        this.items = items;
    }

    @Override
    public PowerCurveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.libpv_adapter_power_curve_list_item, parent, false);
        PowerCurveViewHolder viewHolder = new PowerCurveViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((PowerCurveViewHolder) holder, position);
    }

    public void bindItemViewHolder(PowerCurveViewHolder holder, int position) {
        // The element is cast unchecked, so each entry has to be a PowerCurveBean.
        PowerCurveBean item = (PowerCurveBean) items.get(position);
        holder.positionView.setText(item.getDate() + "");
        // Only the power value goes through NumberFormatUtils; the date and percent are shown as
        // their plain string form.
        holder.powerView.setText(NumberFormatUtils.formatNumberString(item.getData() + ""));
        // The percent is written as bare text, so no percent sign is added here.
        holder.utilizationView.setText(item.getPercent() + "");
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    class PowerCurveViewHolder extends RecyclerView.ViewHolder {

        private TextView positionView;
        private TextView powerView;
        private TextView utilizationView;

        public PowerCurveViewHolder(View itemView) {
            super(itemView);
            positionView = (TextView) itemView.findViewById(R.id.tv_position);
            powerView = (TextView) itemView.findViewById(R.id.tv_power_value);
            utilizationView = (TextView) itemView.findViewById(R.id.tv_utilization);
        }
    }

}
