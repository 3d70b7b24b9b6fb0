/*
 * Shows MyBluetoothDevice entries in a RecyclerView, marks the one BaseApp reports as connected,
 * and forwards row clicks to an OnItemClickListener. setItems swaps the backing list and redraws
 * it. Each bound row stores its device as the view tag, and onClick reads that tag back when
 * notifying the listener. An optional TextView is refreshed with the item count each time
 * RecyclerView asks for the count.
 */
package com.torverel.libbase.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.bean.MyBluetoothDevice;
import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.elmelin.util.resources.ResourceStrings;
import com.torverel.resourcelib.R;

import java.util.List;

public class BluetoothListAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * Each element must be a MyBluetoothDevice, because bindItem casts without checking; null
     * counts as empty.
     */
    private List items;

    private TextView countView;

    /**
     * Captured once at construction and queried on every bind for the connected device.
     */
    private BaseApp connectionManager;

    private OnItemClickListener listener = null;

    private Context context;

    private LayoutInflater inflater;


    public BluetoothListAdapter(Context context) {
        this.context = context;
        connectionManager = BaseApp.getInstance();
        inflater = LayoutInflater.from(context);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list by reference and rebinds every row.
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setCountView(TextView countView) {
        this.countView = countView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public BluetoothListViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.libblebase_app_adapter_bluetooth_list_item, parent, false);
        // The adapter handles clicks for every row; the tapped device is recovered from the tag
        // set in bindItem.
        view.setOnClickListener(this);

        return new BluetoothListViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BluetoothListViewHolder)holder, position);
    }

    public void bindItem(BluetoothListViewHolder holder, int position) {
        MyBluetoothDevice item = (MyBluetoothDevice) items.get(position);
        holder.nameView.setText(item.getDeviceName());

        // The null check comes first so equals is never compared against a missing connection.
        // INVISIBLE keeps the icon's layout space reserved.
        if (connectionManager.getConnectedDevice() != null && item.equals(connectionManager.getConnectedDevice())) {
            holder.connectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.connectedIcon.setVisibility(View.INVISIBLE);
        }

        holder.itemView.setTag(item);
    }

    @Override
    public int getItemCount() {
        // Also updates the count label, e.g. three items give the localized nearby-devices text
        // followed by "(3)"; RecyclerView may call this often.
        int count = items == null ? 0 : items.size();

        if (countView != null) {
            countView.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_SEARCH_BLUETOOTH_NEARBY) + "("+count+")");
        }

        return count;
    }

    @Override
    public void onClick(View view) {
        try {
            // a "run system" entry is always handled; other clicks are dropped when they come too fast
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Only a row with exactly three children whose first child is a TextView equal to
                // the localized run-system text skips the throttle.
                if (group.getChildCount() == 3 && group.getChildAt(0) instanceof TextView) {
                    TextView firstChild = (TextView) group.getChildAt(0);
                    if (ResourceStrings.getStringById(R.string.I18N_COMMON_RUN_SYSTEM)
                            .equals(firstChild.getText().toString())) {
                        notifyItemClick(view);
                        return;
                    }
                }
            }
            if (!FastClickChecker.isFastClick()) {
                notifyItemClick(view);
            }
        } catch (Throwable e) {
            // Any failure in the click path, such as a tag that is not a MyBluetoothDevice, is
            // printed and swallowed.
            e.printStackTrace();
        }
    }

    /**
     * Caches the row's subviews, looked up once by id when the row is inflated.
     */
    class BluetoothListViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;

        private ImageView connectedIcon;

        private ImageView strengthIcon;

        public BluetoothListViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_name);
            connectedIcon = itemView.findViewById(R.id.iv_connected);
            strengthIcon = itemView.findViewById(R.id.iv_strength);
        }

    }

    public interface OnItemClickListener {
        void onItemClick(View view, MyBluetoothDevice entry);
    }

    /**
     * Clicks are ignored while no listener is set.
     */
    private void notifyItemClick(View view) {
        MyBluetoothDevice entry = (MyBluetoothDevice) view.getTag();
        if (listener != null) {
            listener.onItemClick(view, entry);
        }
    }

}
