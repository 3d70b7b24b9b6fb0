/*
 * Shows a list dialog of an item's allowed values and writes the chosen one to a device over
 * Modbus. The constructor turns the item's value dictionary into options and preselects the
 * current value. A click closes the list and calls writeValue; when the write succeeds, readValue
 * reads the value back and compares it. The progress dialog and the listener share the outcome:
 * the listener gets true only after the read-back matches, and false on any failure.
 */
package com.torverel.libbase.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torverel.libbase.adapter.SelectOptionAdapter;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.SelectOption;
import com.torverel.libbase.bean.developer.DataType;
import com.torverel.libbase.bean.developer.Item;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.ToastUtils;
import com.torverel.libbase.utils.SettingUtils;
import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * 选择参数对话框类
 */

public class SelectDevelopItemDialog implements AdapterView.OnItemClickListener {
    private String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private ArrayList<SelectOption> mList;
    private SelectOptionAdapter mAdapter;
    /**
     * Stays null when the item has no options, because the constructor returns before building the
     * dialog.
     */
    private AlertDialog mAlertDialog;
    private final AES128ModbusClient mModbusClient;
    private Item mItem;
    private OnItemClickListener mListener;
    /**
     * Replaced on every write, so it always points to the most recent progress dialog.
     */
    private ProgressDialog mProgressDialog;

    public SelectDevelopItemDialog(Context context,Item item, String title,
                                   OnItemClickListener listener) {
        mItem = item;
        mContext = context;
        mListener = listener;
        mModbusClient = new AES128ModbusClient(mContext);
        mList = new ArrayList<>();
        // Options follow the map's own iteration order.
        Iterator iter = mItem.getValueDict().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            // Keys must be Integer and values String, or these casts throw ClassCastException.
            int key = (int) entry.getKey();
            String value = (String) entry.getValue();
            SelectOption selectOption = new SelectOption();
            selectOption.setValue(key);
            selectOption.setName(value);
            mList.add(selectOption);
        }
        // Returning here leaves mAdapter and mAlertDialog null; show() checks the empty list
        // first, so it never touches the null dialog.
        if (mList.size() == 0) {
            return;
        }
        // Preselects the first option whose value equals the item's current value. The position
        // stays -1 when none matches.
        int selectedPosition = -1;
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getValue() == item.getValue()) {
                selectedPosition = i;
                break;
            }
        }
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.libblebase_dialog_select_param, null);
        TextView titleTv = contentView.findViewById(R.id.tv_title);
        ListView listView = contentView.findViewById(R.id.lv_list);
        mAdapter = new SelectOptionAdapter(context, selectedPosition);
        mAdapter.setItems(mList);
        listView.setAdapter(mAdapter);
        titleTv.setText(title);
        listView.setOnItemClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(contentView);
        mAlertDialog = builder.create();
    }

    public void show() {
        if (mList == null || mList.isEmpty()) {
            ToastUtils.showToast(R.string.I18N_COMMON_NO_DATA);
            return;
        }
        mAlertDialog.show();
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // 设置宽度 减 宽度的1/6
        WindowManager.LayoutParams params = mAlertDialog.getWindow().getAttributes();
        // The width is five sixths of the screen, for example 1080 - 1080/6 = 900 pixels.
        params.width = metrics.widthPixels - metrics.widthPixels / 6;
        // 高度不变
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 设置居中
        params.gravity = Gravity.CENTER;
        mAlertDialog.getWindow().setAttributes(params);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 过滤快速重复点击
        try {
            if (!FastClickChecker.isFastClick()) {
                // The list closes before the write starts, so a failed write is reported only
                // through a toast and the listener.
                mAlertDialog.dismiss();
                writeValue(position);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the chosen value, then reads it back to confirm it. The progress dialog stays up
     * across both requests. The value is encoded as 4 bytes for a 32-bit data type, else 2.
     */
    private void writeValue(final int position) {
        // The message is the localized setting label followed by the item name.
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_SETTING) + mItem.getName());
        byte[] value = ByteUtils.longToBytes(mList.get(position).getValue(), mItem.getDataType() == DataType.U32 || mItem.getDataType() == DataType.S32 ? 4 : 2);
        byte[] modfMsg = ModbusUtils.buildItemWriteFrame(mItem, value);
        // The read-back starts only from onSuccess, so it never runs after a failed write.
        mModbusClient.sendCommand(modfMsg, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                if (buffer != null) {
                    Log.e(TAG, ByteUtils.bytesToHexString(buffer) + "");
                }
                readValue(position);
            }

            @Override
            public void onFailure(int errorCode) {
                // The failure path must dismiss the progress dialog here, because no read follows
                // to dismiss it.
                dismissProgressDialog();
                SettingUtils.showSetFailure(mContext, mItem.getName(), 0);
                mListener.onClick(false,mItem);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Reads the item back and reports success only if the parsed number equals the chosen option's
     * value.
     */
    private void readValue(final int position) {
        byte[] item = ModbusUtils.buildItemReadFrame(mItem);
        mModbusClient.sendCommand(item, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                int read = 0 ;
                // A type name starting with "S", for example S32, is parsed as signed; any other
                // type is parsed as unsigned.
                if (mItem.getDataType().getType().toUpperCase().startsWith("S")) {
                    read = ByteUtils.bytesToIntWithSign(buffer);
                } else {
                    read = ByteUtils.bytesToInt(buffer);
                }
                if (buffer != null&&mList.get(position).getValue() == read) {
                    SettingUtils.showSetSuccess(mContext, mItem.getName());
                    // The item's value changes only after the device confirms it, so the listener
                    // sees the confirmed value.
                    mItem.setValue(( mList.get(position).getValue()));
                    mListener.onClick(true,mItem);
                } else {
                    // This calls this callback's own onFailure, so a mismatch is reported the same
                    // way as a failed read.
                    onFailure(0);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                SettingUtils.showSetFailure(mContext, mItem.getName(), 0);
                mListener.onClick(false,mItem);
            }

            @Override
            public void onFinish() {
                // The progress dialog shown by writeValue is closed here once the read finishes.
                dismissProgressDialog();
            }
        });
    }

    /**
     * 显示加载对话框
     */
    private void showProgressDialog(String message) {
        mProgressDialog = new ProgressDialog(mContext, R.style.CustomProgressDialog);
        //设置描述
        mProgressDialog.setMessage(message + "");
        //显示对话框
        mProgressDialog.show();
    }

    /**
     * 对话框消失
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public interface OnItemClickListener {
        /**
         * isSuccess is true only after a confirmed write.
         */
        void onClick(boolean isSuccess, Item item);
    }
}
