/*
 * Shows an editing dialog for one device parameter, checks the typed value, then writes it over
 * Modbus with an AES128ModbusClient and reads it back to confirm it. The constructor parses the
 * item's range and pre-fills the field, and show() displays and sizes the window. onClick
 * validates the input and keeps the raw string in mNumber, which writeValue() encodes and sends. A
 * successful write leads to readValue(), whose result is compared with mNumber before the item is
 * updated. Each finished write or read-back reaches the caller through OnButtonClickListener with
 * a success flag and the item.
 */
package com.torverel.libbase.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.developer.DataType;
import com.torverel.libbase.bean.developer.Item;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.NumberConverter;
import com.torverel.libbase.utils.SettingUtils;
import com.torverel.libbase.utils.ToastUtils;
import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;

import java.util.ArrayList;
import java.util.List;

public class EditDevelopItemDialog implements View.OnClickListener {
    private String TAG = this.getClass().getSimpleName();

    private OnButtonClickListener mListener;
    private Context mContext;
    private Button btnCancel;
    private Button btnConfirm;
    private EditText mEtInput;
    private AlertDialog mAlertDialog;
    private ProgressDialog mProgressDialog;
    private Item mItem;
    /**
     * Lower and upper bounds at matching indexes; the constructor adds at most one pair, and the
     * lists stay empty when the range is missing or unparsable, which turns off both the range
     * display and the range check.
     */
    private List<Float> mMinValue = new ArrayList<>();
    private List<Float> mMaxValue = new ArrayList<>();
    private final AES128ModbusClient mModbusClient;
    /**
     * Text of the last accepted input; onClick replaces it with the base-converted raw form when
     * the item has a base value, and writeValue() and readValue() both parse it.
     */
    private String mNumber;

    public EditDevelopItemDialog(Context context, Item item, String title, OnButtonClickListener onButtonClickListener) {
        mItem = item;
        mContext = context;
        mListener = onButtonClickListener;
        mModbusClient = new AES128ModbusClient(context);
        //处理最值范围
        if (!TextUtils.isEmpty(this.mItem.getDataRange())) {
            String mDataRange = this.mItem.getDataRange();

            // The range must be exactly two comma-separated numbers, e.g. "0,100" gives min 0 and
            // max 100; other part counts are ignored, and a parse error on the second part leaves
            // one min and no max, which the size checks below treat as no range.
            String[] range = mDataRange.split(",");
            if (range.length == 2) {
                try {
                    mMinValue.add(Float.parseFloat(range[0]));
                    mMaxValue.add(Float.parseFloat(range[1]));
                } catch (NumberFormatException ignore) {
                }
            }
        }

        View view = LayoutInflater.from(context).inflate(R.layout.libblebase_dialog_edit_param, null);
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_range = view.findViewById(R.id.tv_range);
        btnConfirm = view.findViewById(R.id.btn_confirm);
        btnCancel = view.findViewById(R.id.btn_cancel);
        tv_title.setText(title + "");

        if (mMaxValue.size() > 0 && mMinValue.size() > 0) {
            // Looping over the shorter list keeps every index valid in both lists; each pair
            // becomes its own line of min—max with the unit.
            List<Float> rangeSize = mMaxValue.size() > mMinValue.size() ? mMinValue : mMaxValue;
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < rangeSize.size(); i++) {
                if (i > 0) {
                    builder.append("\n");
                }
                builder.append(NumberConverter.formatWithBase("" + mMinValue.get(i), mItem.getBaseValue()) + mItem.getUnit() + "—" + NumberConverter.formatWithBase("" + mMaxValue.get(i), mItem.getBaseValue()) + mItem.getUnit());
            }
            tv_range.setText(builder.toString());
        }
        mEtInput = view.findViewById(R.id.et_input);

        // The field starts with the item's current value passed through the base formatting, and
        // the cursor goes to the end so typing appends.
        mEtInput.setText("" + NumberConverter.formatWithBase(mItem.getValue() + "", mItem.getBaseValue()));
        mEtInput.setSelection(mEtInput.getText().length());
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
        mBuilder.setView(view);
        mAlertDialog = mBuilder.create();
    }

    public void show() {
        mAlertDialog.show();
        WindowManager.LayoutParams params = mAlertDialog.getWindow().getAttributes();
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        // Five sixths of the screen width, e.g. 1080 px gives 1080 - 180 = 900 px; the attributes
        // are set after show() so they apply to the displayed window.
        int dialogWidth = screenWidth - screenWidth / 6;
        params.width = dialogWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        mAlertDialog.getWindow().setAttributes(params);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == btnCancel.getId()) {
            mAlertDialog.dismiss();
        } else if (v.getId() == btnConfirm.getId()) {
            // Confirm runs its checks in order: non-empty, parseable as a float, inside a range
            // pair, within the data type's bounds; the first failure shows a toast and stops.
            String input = mEtInput.getText().toString().trim();
            if (TextUtils.isEmpty(input)) {
                ToastUtils.showToast(R.string.I18N_COMMON_DIALOG_INPUT_NULL);
                return;
            }
            float parseFloat;
            try {
                parseFloat = Float.parseFloat(input);
                mNumber = input;
            } catch (NumberFormatException exception) {
                ToastUtils.showToast(R.string.I18N_COMMON_DIALOG_INPUT_ILLEGAL);
                return;
            }

            // The range holds raw values, so it is compared with the typed value divided by the
            // base value. The value passes if it falls inside any min/max pair, bounds included.
            if (mMaxValue.size() > 0 && mMinValue.size() > 0) {
                boolean isInRange = false;
                List<Float> rangeSize = mMaxValue.size() > mMinValue.size() ? mMinValue : mMaxValue;
                // parseWithBase returns a string, so it is parsed again before the comparison.
                float rawValue = Float.parseFloat(NumberConverter.parseWithBase(input, mItem.getBaseValue()));
                for (int i = 0; i < rangeSize.size(); i++) {
                    if (rawValue <= mMaxValue.get(i) && rawValue >= mMinValue.get(i)) {
                        isInRange = true;
                        break;
                    }
                }

                if (!isInRange) {
                    ToastUtils.showToast(R.string.I18N_COMMON_DIALOG_INPUT_BEYOND);
                    return;
                }
            }

            if (mItem == null) {
                return;
            }

            if (mItem.getBaseValue() != null) {
                mNumber = NumberConverter.parseWithBase(mNumber, mItem.getBaseValue());
            }

            // Bounds are checked on the raw value, e.g. a U16 of 70000 or an S16 of -40000 fails;
            // the U32 upper bound uses Double.parseDouble because a float cannot hold 4294967295
            // exactly. On failure the dialog closes without writing and without calling the
            // listener.
            if ((mItem.getDataType() == DataType.U16 && (Float.parseFloat(mNumber) < 0 || Float.parseFloat(mNumber) > 65535))
                    || (mItem.getDataType() == DataType.U32 && (Float.parseFloat(mNumber) < 0 || Double.parseDouble(mNumber) > 4294967295L))
                    || (mItem.getDataType() == DataType.S16 && (Float.parseFloat(mNumber) < -32768 || Float.parseFloat(mNumber) > 32767))
                    || (mItem.getDataType() == DataType.S32 && (Float.parseFloat(mNumber) < -2147483648 || Float.parseFloat(mNumber) > 2147483647))) {
                //出现异常
                ToastUtils.showToast(R.string.I18N_COMMON_PARAM_SET_FAILURE4);
                mAlertDialog.dismiss();
                return;
            }
            writeValue();
        }
    }

    /**
     * 写入参数
     */
    private void writeValue() {
        //显示进度条
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_SETTING) + mItem.getName());
        //写入参数
        int byteCount = (mItem.getDataType() == DataType.U16 || mItem.getDataType() == DataType.S16) ? 2 : 4;

        // The raw value is truncated to a whole number and encoded in 2 bytes for U16 and S16 and
        // 4 bytes for any other type, e.g. S16 -5 takes 2 bytes and U32 300000 takes 4.
        byte[] valueBytes = ByteUtils.longToBytes((long) Double.parseDouble(mNumber), byteCount);

        byte[] frameBytes = ModbusUtils.buildItemWriteFrame(mItem, valueBytes);

        // The write's success callback only logs the response and starts the read-back, so the
        // progress dialog stays up until the read-back ends or the write fails.
        mModbusClient.sendCommand(frameBytes, new ModbusClient.OnBufferCompleteCallback() {

            @Override
            public void onSuccess(byte[] responses) {
                if (responses != null) {
                    Log.e(TAG, "" + ByteUtils.bytesToHexString(responses));
                }
                //回读参数
                readValue();
            }

            @Override
            public void onFailure(int errorTime) {
                dismissProgressDialog();
                //提示参数设置失败
                SettingUtils.showSetFailure(mContext, mItem.getName(), errorTime);
                //更新列表
                mListener.onClick(false, mItem);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * 回读
     */
    private void readValue() {

        // Reads the same item back after a write so the stored value can be confirmed.
        byte[] frameBytes = ModbusUtils.buildItemReadFrame(mItem);

        mModbusClient.sendCommand(frameBytes, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] response) {
                int value;
                // Types whose name starts with "S" (S16, S32) are decoded as signed, all others as
                // unsigned.
                if (mItem.getDataType().getType().toUpperCase().startsWith("S")) {
                    value = ByteUtils.bytesToIntWithSign(response);
                } else {
                    value = ByteUtils.bytesToInt(response);
                }
                //对比值
                if (response == null || (int) (long) Double.parseDouble(mNumber) != value) {
                    onFailure(0);
                    return;
                }
                //参数写入成功
                SettingUtils.showSetSuccess(mContext, mItem.getName());
                // The item is updated with the value read back, not the typed one, and only after
                // the comparison passed.
                mItem.setValue(value);
                //更新列表
                mListener.onClick(true, mItem);
            }

            @Override
            public void onFailure(int errorTime) {
                //参数修改失败
                SettingUtils.showSetFailure(mContext, mItem.getName(), errorTime);
                //更新列表
                mListener.onClick(false, mItem);
            }

            @Override
            public void onFinish() {
                // Dismissal happens here, so the progress and edit dialogs stay open until the
                // read-back call ends.
                dismissProgressDialog();
            }
        });
    }


    private void showProgressDialog(String msg) {
        mProgressDialog = new ProgressDialog(mContext, R.style.CustomProgressDialog);
        mProgressDialog.setMessage(msg + "");
        mProgressDialog.show();
    }

    /**
     * Also dismisses the edit dialog, so a finished or failed write closes both windows.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * Receives a write's outcome: true with the updated item after a confirmed read-back, false
     * with an item whose value was not changed otherwise.
     */
    public interface OnButtonClickListener {
        void onClick(boolean isSuccess, Item item);
    }


}
