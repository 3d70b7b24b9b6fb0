/*
 * Presents the options of a named Modbus operation and, when one is tapped, writes its value to
 * the device and reads it back to confirm. The constructor looks the options up by name, marks the
 * entry matching the current value, and builds the dialog without showing it; show() displays it,
 * or toasts when no options were found. A tap passes the fast-click check, then writeValue shows a
 * progress dialog and sends a write frame; on success readValue sends a read frame and compares
 * the returned integer with the chosen value. The outcome reaches the OnItemClickListener as a
 * name, a code and a result flag, and dismissProgressDialog closes both dialogs.
 */
package com.torverel.libbase.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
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
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.ToastUtils;
import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.elmelin.util.resources.ResourceStrings;
import com.torverel.resourcelib.R;

import java.util.List;

public class SelectAlertDialog implements AdapterView.OnItemClickListener {
    private String TAG = getClass().getSimpleName();

    private String mTitle;

    private Context mContext;

    private List<SelectOption> mList;

    private SelectOptionAdapter mAdapter;

    private OnItemClickListener mListener;

    private String mName;
    /**
     * One client per dialog, used for both the write and the following read.
     */
    private final AES128ModbusClient mModbusClient;

    private AlertDialog mAlertDialog;
    private ProgressDialog mProgressDialog;

    public SelectAlertDialog(Context context, String name, int value, String title, OnItemClickListener listener) {
        mContext = context;
        mName = name;
        mTitle = title;
        mListener = listener;
        mModbusClient = new AES128ModbusClient(context);

        // On null the constructor returns early, leaving mAdapter and mAlertDialog null; show()
        // checks mList before touching them.
        mList = ModbusUtils.findSelectOptions(context, name);
        if (mList == null) {
            return;
        }

        // Stays -1 when no option equals value, so no entry is marked; with duplicate values the
        // first match wins.
        int selectedPosition = -1;
        for (int i = 0; i < mList.size(); i++) {
            if (value == mList.get(i).getValue()) {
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
        tvTitle.setText(title);
        lvList.setOnItemClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        mAlertDialog = builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        try {
            // The list dialog stays open during the write; it is closed later by
            // dismissProgressDialog.
            if (!FastClickChecker.isFastClick()) {
                writeValue(position);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void show() {
        if (mList == null) {
            ToastUtils.showToast(R.string.I18N_COMMON_NO_DATA);
            return;
        }

        mAlertDialog.show();
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams lp = mAlertDialog.getWindow().getAttributes();
        // Five sixths of the screen width, e.g. 1080 px gives 900 px.
        lp.width = screenWidth - screenWidth / 6;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;   //此处可以设置dialog显示的位置为居中
        mAlertDialog.getWindow().setAttributes(lp);
    }

    private void writeValue(final int position) {
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_SETTING) + mTitle);
        // The register count comes from the operation found by mName.
        int addLength = ModbusUtils.findOperation(mContext, mName).getAddLength();
        // The option value is sent as two bytes for each register of the operation.
        byte[] value = ByteUtils.longToBytes(mList.get(position).getValue(), addLength * 2);
        byte[] command = ModbusUtils.buildOperationWriteFrame(mContext, mName, value, addLength);
        mModbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(final byte[] buffer) {
                // The progress dialog stays up here; the read's onFinish closes it.
                readValue(position);

            }

            @Override
            public void onFailure(int errorCode) {
                dismissProgressDialog();
                // The client's error code is passed as the second argument with result false, and
                // both dialogs are closed.
                mListener.onClick(mList.get(position).getName(), errorCode, false);
            }

            // Left empty so the dialogs stay open through the following read.
            @Override
            public void onFinish() {

            }
        });

    }

    private void readValue(final int position) {
        byte[] buffer = ModbusUtils.buildOperationReadFrame(mContext, mName);
        mModbusClient.sendCommand(buffer, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // A null reply or a mismatch reports code 100 with false; a match reports the
                // written value itself as the code, e.g. option value 2 read back as 2 gives
                // onClick(name, 2, true).
                if (buffer != null
                        && mList.get(position).getValue() == ByteUtils.bytesToInt(buffer)) {
                    mListener.onClick(mList.get(position).getName(), mList.get(position).getValue(), true);
                } else {
                    mListener.onClick(mList.get(position).getName(), 100, false);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                // A failed read reports the localized uninitialized text as the name, not the
                // option name.
                mListener.onClick(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_UNINITIALIZED), errorCode, false);
            }

            @Override
            public void onFinish() {
                // The only place on the read path where the progress and list dialogs are closed.
                dismissProgressDialog();
            }
        });
    }

    /**
     * The second argument carries the written value when result is true and an error code when it
     * is false.
     */
    public interface OnItemClickListener {
        void onClick(String name, int errorCode, boolean result);
    }

    private void showProgressDialog(String title) {
        // Each write creates a new progress dialog and replaces the field.
        mProgressDialog = new ProgressDialog(mContext, R.style.CustomProgressDialog);
        mProgressDialog.setMessage(title + "");
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // mAlertDialog is non-null here because writes only start from taps on a list that was
        // built.
        if (mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }
}
