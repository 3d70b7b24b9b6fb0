/*
 * Edits one developer data item in a dialog, checking the entry against the item's data range and
 * data type before writing it to the device and reading it back. The constructor parses the range
 * text into min and max lists, shows the range, and fills in the current value for display. A
 * confirm click checks the entry and converts it into the raw string mNumber. writeValue() encodes
 * and sends that value, and on success readValue() decodes the reply and compares it with mNumber.
 * The listener gets true and the updated item only when the two match; a progress dialog covers
 * both requests.
 */
package com.torverel.sunaccess.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torverel.common.util.NumberFormatter;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.utils.ByteUtils;
import com.torverel.sunaccess.utils.CommandFactory;
import com.torverel.sunaccess.utils.ResultNotifier;
import com.torverel.sunaccess.utils.ToastUtil;
import com.torverel.sunaccess.bean.ModbusClient;
import com.torverel.sunaccess.bean.developer.DataType;
import com.torverel.sunaccess.bean.developer.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置项修改弹窗
 */
public class EditDevelopItemDialog implements View.OnClickListener {
    private String TAG = getClass().getSimpleName();

    private Item mItem;
    private ModbusClient mClient;
    private Context mContext;
    private AlertDialog mAlertDialog;

    private Button btnConfirm, btnCancel;
    private EditText mEtInput;

    private OnButtonClickListener mListener;

    /**
     * Raw value string of the last confirmed entry; onClick checks it, writeValue() encodes it and
     * readValue() compares the reply against it.
     */
    private String mNumber;
    private ProgressDialog mProgressDialog;

    /**
     * Matching min and max bounds in raw units; the pair at index i is one allowed interval. At
     * most one pair is ever added.
     */
    private List<Float> mMinValue = new ArrayList<>();
    private List<Float> mMaxValue = new ArrayList<>();

    public interface OnButtonClickListener {
        void onClick(boolean result, Item item);
    }

    public EditDevelopItemDialog(Context context, Item item, String msg, OnButtonClickListener listener) {
        this.mItem = item;
        this.mContext = context;
        this.mListener = listener;
        mClient = new ModbusClient(context);

        // Bounds are set only when the range text splits into exactly two parts, such as "0,1000".
        // If the first part parses and the second does not, only the min list gets an entry, and
        // the size checks below then treat the item as having no range.
        if (!TextUtils.isEmpty(mItem.getDataRange())) {
            String[] ranges = mItem.getDataRange().split(",");
            if (ranges.length == 2) {
                try {
                    mMinValue.add(Float.parseFloat(ranges[0]));
                    mMaxValue.add(Float.parseFloat(ranges[1]));
                } catch (NumberFormatException e) {
                    // ignored
                }
            }
        }

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_param, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvRange = (TextView) view.findViewById(R.id.tv_range);
        btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        btnCancel = (Button) view.findViewById(R.id.btn_cancel);

        tvTitle.setText(msg + "");
        if (mMaxValue.size() > 0 && mMinValue.size() > 0) {
            StringBuilder range = new StringBuilder();
            // Loops over the shorter of the two lists, so each min has a matching max.
            int sign = mMaxValue.size() > mMinValue.size() ? mMinValue.size() : mMaxValue.size();
            for (int i = 0; i < sign; i++) {
                if (i > 0) {
                    range.append("\n");
                }
                // Bounds are stored raw and converted with the base value for display, each
                // followed by the unit.
                range.append(NumberFormatter.toDisplayValue(mMinValue.get(i) + "", mItem.getBaseValue()))
                        .append(mItem.getUnit())
                        .append("—")
                        .append(NumberFormatter.toDisplayValue(mMaxValue.get(i) + "", mItem.getBaseValue()))
                        .append(mItem.getUnit());
            }
            tvRange.setText(range.toString());
        }

        mEtInput = (EditText) view.findViewById(R.id.et_input);
        mEtInput.setText(NumberFormatter.toDisplayValue(mItem.getValue() + "", mItem.getBaseValue()) + "");
        mEtInput.setSelection(mEtInput.getText().length());

        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        mAlertDialog = builder.create();
    }

    public void show() {
        mAlertDialog.show();
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        WindowManager.LayoutParams lp = mAlertDialog.getWindow().getAttributes();
        lp.width = screenWidth - (screenWidth / 6);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        mAlertDialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == btnCancel.getId()) {
            mAlertDialog.dismiss();
        } else if (v.getId() == btnConfirm.getId()) {
            float fNum;
            String sNum = mEtInput.getText().toString().trim();
            if (TextUtils.isEmpty(sNum)) {
                ToastUtil.showToast(R.string.I18N_COMMON_DIALOG_INPUT_NULL);
                return;
            }

            try {
                fNum = Float.parseFloat(sNum);
                // mNumber holds the entered display text until it is converted to raw further
                // down.
                mNumber = sNum;
            } catch (NumberFormatException e) {
                ToastUtil.showToast(R.string.I18N_COMMON_DIALOG_INPUT_ILLEGAL);
                return;
            }

            if (mMaxValue.size() > 0 && mMinValue.size() > 0) {
                boolean valid = false;
                // The range check uses the raw value, converted with the base value when one is
                // set. For example, with a range of 0,1000 a raw 1200 fits no interval, so the
                // out-of-range toast shows and the dialog stays open.
                float rawNum = mItem.getBaseValue() != null
                        ? Float.parseFloat(NumberFormatter.toRawValue(sNum, mItem.getBaseValue())) : fNum;
                int sign = mMaxValue.size() > mMinValue.size() ? mMinValue.size() : mMaxValue.size();
                for (int i = 0; i < sign; i++) {
                    if (rawNum <= mMaxValue.get(i) && rawNum >= mMinValue.get(i)) {
                        valid = true;
                        break;
                    }
                }

                if (!valid) {
                    ToastUtil.showToast(R.string.I18N_COMMON_DIALOG_INPUT_BEYOND);
                    return;
                }
            }

            // From here mNumber holds the raw value used for the type check, the write and the
            // read-back comparison.
            if (mItem != null && mItem.getBaseValue() != null) {
                mNumber = NumberFormatter.toRawValue(mNumber, mItem.getBaseValue());
            }

            // The type limits apply to the converted value: U16 0 to 65535, U32 0 to 4294967295,
            // S16 -32768 to 32767 and S32 the int range. Failing them closes the dialog.
            if (mItem.getDataType() == DataType.U16 && (Float.parseFloat(mNumber) < 0x0 || Float.parseFloat(mNumber) > 0xFFFF)
                    || mItem.getDataType() == DataType.U32 && (Float.parseFloat(mNumber) < 0 || Double.parseDouble(mNumber) > 4294967295L)
                    || mItem.getDataType() == DataType.S16 && (Float.parseFloat(mNumber) < -32768 || Float.parseFloat(mNumber) > 32767)
                    || mItem.getDataType() == DataType.S32 && (Double.parseDouble(mNumber) < Integer.MIN_VALUE || Double.parseDouble(mNumber) > Integer.MAX_VALUE)) {
                ToastUtil.showToast(R.string.I18N_COMMON_PARAM_SET_FAILURE4);
                mAlertDialog.dismiss();
                return;
            }

            writeValue();
        }
    }

    private void writeValue() {
        showProgressDialog(mContext.getString(R.string.I18N_COMMON_PARAM_SETTING) + mItem.getName());
        // U16 and S16 take two bytes; every other type takes four.
        int byteSize = (mItem.getDataType() == DataType.U16
                || mItem.getDataType() == DataType.S16) ? 2 : 4;
        // Casting through long before int makes U32 values above Integer.MAX_VALUE wrap to the
        // same 32 bits, so 4294967295 becomes -1; fractions are dropped.
        byte[] writeValue = ByteUtils.toBytes((int) (long) Double.parseDouble(mNumber), byteSize);
        byte[] writeCommand = CommandFactory.buildWriteCommand(mItem, writeValue);
        mClient.send(writeCommand, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                if (buffer != null) {
                    Log.e(TAG, "" + ByteUtils.toHexString(buffer));
                }
                readValue();
            }

            @Override
            public void onFailure(int code) {
                // A failed write closes both dialogs and reports false with the item unchanged.
                dismissProgressDialog();
                ResultNotifier.notifyFailure(mContext, mItem.getName(), code);
                mListener.onClick(false, mItem);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    private void readValue() {
        byte[] readCommand = CommandFactory.buildReadCommand(mItem);
        mClient.send(readCommand, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // Types whose name starts with "S" are decoded as signed and all others as
                // unsigned.
                int itemValue = mItem.getDataType().getType().toUpperCase().startsWith("S") ?
                        ByteUtils.toSignedInt(buffer) :
                        ByteUtils.toUnsignedInt(buffer);
                // The reply must decode to the written integer; for example, a raw "500" must read
                // back as 500. A null or different reply goes to this callback's onFailure with
                // code 0.
                if (buffer == null || (int) (long) Double.parseDouble(mNumber) != itemValue) {
                    onFailure(0);
                    return;
                }
                ResultNotifier.notifySuccess(mContext, mItem.getName());
                // The item takes the value read from the device before it is passed to the
                // listener.
                mItem.setValue(itemValue);
                mListener.onClick(true, mItem);
            }

            @Override
            public void onFailure(int code) {
                ResultNotifier.notifyFailure(mContext, mItem.getName(), code);
                mListener.onClick(false, mItem);
            }

            @Override
            public void onFinish() {
                dismissProgressDialog();
            }
        });
    }

    private void showProgressDialog(String msg) {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(msg + "");
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // If the edit dialog is still open, it is closed as well.
        if (!mAlertDialog.isShowing()) {
            return;
        }
        mAlertDialog.dismiss();
    }
}
