/*
 * Lets the user pick one option of a configuration menu item, writes it to the item's register,
 * then reads the register back to verify it. The constructor keeps the item's options except null
 * and INVISIBLE ones, marks the one whose value text equals the register's current value, and
 * builds the list dialog; show() displays it, or toasts when it was never built. Tapping an option
 * closes the list, shows progress and sends a write frame; on success readValue reads the
 * register, decodes it signed or unsigned by data type and compares it with the choice. The result
 * is shown as a success or failure message and passed to the listener with the raw read buffer, or
 * null.
 */
package com.torverel.libbase.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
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
import com.torverel.libbase.bean.config.MenuItem;
import com.torverel.libbase.bean.config.MenuItemOption;
import com.torverel.libbase.bean.config.RefType;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.SettingUtils;
import com.torverel.libbase.utils.ToastUtils;
import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.elmelin.util.resources.ResourceStrings;
import com.torverel.resourcelib.R;

import java.util.ArrayList;
import java.util.List;

public class SelectConfigItemDialog implements AdapterView.OnItemClickListener {
    private String TAG = getClass().getSimpleName();

    private MenuItem mItem;

    private Context mContext;

    /**
     * Never null; it holds only the filtered options, in the order given to the adapter, so a
     * tapped position indexes it directly.
     */
    private List<MenuItemOption> mList;

    private SelectOptionAdapter mAdapter;

    private OnItemClickListener mListener;

    private final AES128ModbusClient mModbusClient;

    private AlertDialog mAlertDialog;
    private ProgressDialog mProgressDialog;

    public SelectConfigItemDialog(Context context, MenuItem item, OnItemClickListener listener) {
        mItem = item;
        mContext = context;
        mListener = listener;
        mModbusClient = new AES128ModbusClient(context);

        mList = new ArrayList<>();
        // With no options the constructor returns early, leaving mList empty and mAlertDialog
        // null; show() detects the null dialog.
        if (item.getListAttri() == null || item.getListAttri().size() == 0) {
            return;
        }
        for (MenuItemOption option : item.getListAttri()) {
            // Null and INVISIBLE options are skipped, so list positions can differ from the item's
            // own option indices.
            if (option != null && option.getType() != RefType.INVISIBLE) {
                mList.add(option);
            }
        }

        int selectedPosition = -1;
        for (int i = 0; i < mList.size(); i++) {
            MenuItemOption option = mList.get(i);
            // Compares the value's decimal text with the register's value text, e.g. 3 matches "3"
            // but not "03"; a null register leaves nothing marked.
            if (item.getRegister() != null && (option.getValue() + "").equals(item.getRegister().getValue())) {
                selectedPosition = i;
                break;
            }
        }

        View view = LayoutInflater.from(context).inflate(R.layout.libblebase_dialog_select_param, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        ListView lvList = (ListView) view.findViewById(R.id.lv_list);
        mAdapter = new SelectOptionAdapter(context, selectedPosition);
        mAdapter.setItems(mList);
        lvList.setAdapter(mAdapter);
        tvTitle.setText(item.getDescription());
        lvList.setOnItemClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        mAlertDialog = builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        try {
            if (!FastClickChecker.isFastClick()) {
                // The list is closed before writing, so only the progress dialog shows while the
                // device is contacted.
                mAlertDialog.dismiss();
                writeValue(position);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void show() {
        if (mList == null || mAlertDialog == null) {
            ToastUtils.showToast(R.string.I18N_COMMON_NO_DATA);
            return;
        }

        mAlertDialog.show();
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams lp = mAlertDialog.getWindow().getAttributes();
        lp.width = screenWidth - screenWidth / 6;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;   //此处可以设置dialog显示的位置为居中
        mAlertDialog.getWindow().setAttributes(lp);
    }

    private void writeValue(final int position) {
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_SETTING) + mItem.getDescription());
        // The option value is sent as two bytes for each register.
        byte[] value = ByteUtils.longToBytes(mList.get(position).getValue(), mItem.getRegister().getLength() * 2);
        byte[] command = ModbusUtils.buildRegisterWriteFrame(mItem.getRegister(), value);
        mModbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(final byte[] buffer) {
                if (buffer != null) {
                    // Logs the write reply in hex at error level.
                    Log.e(TAG, "" + ByteUtils.bytesToHexString(buffer));
                }
                readValue(position);
            }

            @Override
            public void onFailure(int errorCode) {
                // A failed write closes the progress, shows the failure message and reports false
                // with no buffer.
                dismissProgressDialog();
                SettingUtils.showSetFailure(mContext, mItem.getDescription(), errorCode);
                mListener.onClick(false, null);
            }

            @Override
            public void onFinish() {

            }
        });

    }

    private void readValue(final int position) {
        byte[] buffer = ModbusUtils.buildRegisterReadFrame(mItem.getRegister());
        mModbusClient.sendCommand(buffer, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // A data type name starting with S in any case is decoded as signed, otherwise as
                // unsigned.
                int value = mItem.getRegister().getDataType().getType().toUpperCase().startsWith("S") ? ByteUtils.bytesToIntWithSign(buffer) : ByteUtils.bytesToInt(buffer);
                if (buffer != null
                        && mList.get(position).getValue() == value) {
                    SettingUtils.showSetSuccess(mContext, mItem.getDescription());
                    mListener.onClick(true, buffer);
                } else {
                    // A null reply or a mismatch goes through onFailure with code 100, giving the
                    // same failure message and a null buffer.
                    onFailure(100);
                }

            }

            @Override
            public void onFailure(int errorCode) {
                SettingUtils.showSetFailure(mContext, mItem.getDescription(), errorCode);
                mListener.onClick(false, null);
            }

            @Override
            public void onFinish() {
                // The only place on the read path where the progress dialog is closed.
                dismissProgressDialog();
            }
        });
    }

    /**
     * buffer is the raw read reply when result is true and null when it is false.
     */
    public interface OnItemClickListener {
        void onClick(boolean result, byte[] buffer);
    }

    private void showProgressDialog(String title) {
        mProgressDialog = new ProgressDialog(mContext, R.style.CustomProgressDialog);
        mProgressDialog.setMessage(title + "");
        mProgressDialog.show();
    }

    /**
     * Only the progress dialog is closed; the list was already dismissed in onItemClick.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
