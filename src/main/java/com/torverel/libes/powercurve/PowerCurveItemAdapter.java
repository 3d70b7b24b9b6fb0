/*
 * Lists ParamInfo entries as rows of three text fields, putting each entry's code, label and
 * description into the position, power value and utilization views. It shares its row layout with
 * PowerCurveAdapter, so the same view ids serve both. Items come from setItems and are cast at
 * bind time; rows have no click handling.
 */
package com.torverel.libes.powercurve;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torverel.libes.R;
import com.torverel.libes.bean.ParamInfo;

import java.util.List;

public class PowerCurveItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;

    /**
     * Raw list that must hold ParamInfo objects, since bindViewHolder casts each element; null
     * means no rows.
     */
    private List items;

    public PowerCurveItemAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Swaps the list without any notify call, so the caller must refresh the RecyclerView.
     */
    public void setItems(List items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PowerCurveItemViewHolder viewHolder = createItemViewHolder(parent, viewType);
        return viewHolder;
    }

    public PowerCurveItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // The power-curve row layout is reused here, so its three text views get parameter data
        // instead.
        View itemView = inflater.inflate(R.layout.libes_adapter_power_curve_list_item, parent, false);
        PowerCurveItemViewHolder viewHolder = new PowerCurveItemViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PowerCurveItemViewHolder) holder, position);
    }

    public void bindViewHolder(PowerCurveItemViewHolder holder, int position) {
        ParamInfo paramInfo = (ParamInfo) items.get(position);

        // Code, label and description go into the three columns in that order, regardless of the
        // view names.
        holder.positionView.setText(paramInfo.getCode());
        holder.powerValueView.setText(paramInfo.getLabel());
        holder.utilizationView.setText(paramInfo.getDescription());
    }

    @Override
    public int getItemCount() {
        // A null list, before setItems, gives zero rows.
        return items == null ? 0 : items.size();
    }

    class PowerCurveItemViewHolder extends RecyclerView.ViewHolder {
        private TextView positionView;

        private TextView powerValueView;

        private TextView utilizationView;

        public PowerCurveItemViewHolder(View itemView) {
            super(itemView);
            positionView = (TextView) itemView.findViewById(R.id.tv_position);
            powerValueView = (TextView) itemView.findViewById(R.id.tv_power_value);
            utilizationView = (TextView) itemView.findViewById(R.id.tv_utilization);
        }
    }

}
