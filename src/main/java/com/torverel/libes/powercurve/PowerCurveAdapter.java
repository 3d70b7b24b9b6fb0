/*
 * Lists SystemInfo entries as rows of three text fields, putting the name, value and type into the
 * position, power value and utilization views. Items come from setItems and are cast one at a time
 * at bind time. Rows are display-only: no click or selection handling is attached.
 */
package com.torverel.libes.powercurve;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torverel.libes.R;
import com.torverel.libes.bean.SystemInfo;

import java.util.List;

public class PowerCurveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;

    /**
     * Raw list that must hold SystemInfo objects; a null list gives zero rows.
     */
    private List items;

    public PowerCurveAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the list without notifying the RecyclerView, so the caller has to trigger a
     * refresh.
     */
    public void setItems(List items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PowerCurveViewHolder viewHolder = createItemViewHolder(parent, viewType);
        return viewHolder;
    }

    public PowerCurveViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Uses the same row layout as PowerCurveItemAdapter, so both adapters depend on the same
        // three view ids.
        View itemView = inflater.inflate(R.layout.libes_adapter_power_curve_list_item, parent, false);
        PowerCurveViewHolder viewHolder = new PowerCurveViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PowerCurveViewHolder) holder, position);
    }

    public void bindViewHolder(PowerCurveViewHolder holder, int position) {
        SystemInfo item = (SystemInfo) items.get(position);

        // Fields are placed by order, name then value then type, whatever the view names suggest.
        holder.positionView.setText(item.getName());
        holder.powerValueView.setText(item.getValue());
        holder.utilizationView.setText(item.getType());
    }

    @Override
    public int getItemCount() {
        // Returns 0 until setItems supplies a non-null list.
        return items == null ? 0 : items.size();
    }

    class PowerCurveViewHolder extends RecyclerView.ViewHolder {
        private TextView positionView;

        private TextView powerValueView;

        private TextView utilizationView;

        public PowerCurveViewHolder(View itemView) {
            super(itemView);
            positionView = (TextView) itemView.findViewById(R.id.tv_position);
            powerValueView = (TextView) itemView.findViewById(R.id.tv_power_value);
            utilizationView = (TextView) itemView.findViewById(R.id.tv_utilization);
        }
    }

}
