/*
 * Lists nearby Bluetooth devices in a RecyclerView, marks the one that BaseApp reports as
 * connected, and keeps an optional title TextView's count in step with the list. Each bound row
 * carries its device as the view tag. A row click goes from onClick into FastClickFilterAspect,
 * wrapped in a ClickClosure; when the closure runs, handleClick reads the tag and passes the
 * device to the registered OnItemClickListener. onClick needs the static join point, so the static
 * initializer builds it when the class loads.
 */
package com.torverel.sunaccess.adapter.bluetooth;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.bean.MyBluetoothDevice;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.sunaccess.R;
import com.elmelin.util.resources.ResourceStrings;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.List;

public class BluetoothListAdapter extends RecyclerView.Adapter<BluetoothListAdapter.DeviceViewHolder> implements View.OnClickListener {
    private OnItemClickListener listener = null;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Raw list: onBindViewHolder casts each element to MyBluetoothDevice, so it must hold only
     * those.
     */
    private List devices;
    /**
     * Singleton taken once in the constructor; every bind asks it for the connected device.
     */
    private BaseApp bluetoothManager;
    private TextView titleView;

    public BluetoothListAdapter(Context context) {
        this.context = context;
        bluetoothManager = BaseApp.getInstance();
        inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list by reference and redraws every row.
     */
    public void setDevices(List devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    @Override
    public int getItemCount() {

        // A null list counts as zero rows.
        int count = devices == null ? 0 : devices.size();
        if (titleView != null) {
            // Rewritten each time RecyclerView asks for the count, e.g. the nearby-devices label
            // followed by "(3)" for three devices.
            titleView.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_SEARCH_BLUETOOTH_NEARBY) + "(" + count + ")");
        }
        return count;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.libblebase_app_adapter_bluetooth_list_item, parent, false);
        // The adapter is the one click listener for every row; the device comes from the tag set
        // in onBindViewHolder, not from the position.
        view.setOnClickListener(this);
        DeviceViewHolder holder = new DeviceViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        MyBluetoothDevice device = (MyBluetoothDevice) devices.get(position);
        holder.nameView.setText(device.getDeviceName());
        // The null check keeps a null connected device from matching; a match depends on
        // MyBluetoothDevice.equals.
        if (bluetoothManager.getConnectedDevice() != null && device.equals(bluetoothManager.getConnectedDevice())) {
            holder.connectedIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the row layout.
            holder.connectedIcon.setVisibility(View.INVISIBLE);
        }
        // Lets handleClick recover this row's device from the clicked view alone.
        holder.itemView.setTag(device);
    }

    @Override
    public void onClick(View v) {
        // The click goes through the aspect's around advice, which may run handleClick
        JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, v);
        FastClickFilterAspect aspect = FastClickFilterAspect.getInstance();
        Object[] state = {this, v, joinPoint};
        // Whether handleClick runs is up to the aspect's filterFastClick; the closure holds the
        // adapter, view and join point in the order ClickClosure reads them.
        aspect.filterFastClick(new ClickClosure(state).linkClosureAndJoinPoint(69648));
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private ImageView connectedIcon;
        private ImageView strengthIcon;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            connectedIcon = (ImageView) itemView.findViewById(R.id.iv_connected);
            strengthIcon = (ImageView) itemView.findViewById(R.id.iv_strength);

        }
    }


    public interface OnItemClickListener {
        void onItemClick(View view, MyBluetoothDevice device);
    }

    private static JoinPoint.StaticPart clickJoinPoint = null;

    /**
     * With no listener set, the click is dropped.
     */
    static final void handleClick(BluetoothListAdapter adapter, View v, JoinPoint joinPoint) {
        MyBluetoothDevice device = (MyBluetoothDevice) v.getTag();
        if (adapter.listener != null) {
            adapter.listener.onItemClick(v, device);
        }
    }

    static {
        // Must run before the first onClick, or makeJP would receive a null static part.
        initJoinPoints();
    }

    // Static join point describing onClick for the click aspect
    private static void initJoinPoints() {
        Factory factory;
        // Describes a method-execution of a public void onClick taking one View, which makeJP in
        // onClick pairs with this adapter and the clicked view.
        clickJoinPoint = (factory = new Factory("BluetoothListRecyclerViewAdapter.java", BluetoothListAdapter.class))
                .makeSJP("method-execution",
                factory.makeMethodSig("1", "onClick", "com.torverel.sunaccess.adapter.main.BluetoothListRecyclerViewAdapter",
                "android.view.View", "view", "", "void"), 127);
    }
}
