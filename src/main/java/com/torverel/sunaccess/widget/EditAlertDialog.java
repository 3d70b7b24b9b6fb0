/*
 * Lets the user type a new value for one named parameter, writes it to the device over Modbus, and
 * reads it back to confirm it. The operation found by name supplies the unit, accuracy, base
 * value, data type and register length. The input is converted to a raw number and range-checked
 * against the data type. It is then written and read back, and the read-back is compared with the
 * value written. Each write attempt ends with a listener call carrying a success flag, a display
 * value or error code string, and the unit, and the progress and input dialogs then close.
 */
package com.torverel.sunaccess.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torverel.common.math.NumberFormatter;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.util.ByteUtils;
import com.torverel.sunaccess.util.CommandFactory;
import com.torverel.sunaccess.util.EditTextHelper;
import com.torverel.sunaccess.util.ToastUtil;
import com.torverel.sunaccess.bean.ModbusClient;
import com.torverel.sunaccess.bean.Operation;

public class EditAlertDialog implements View.OnClickListener {

    private Context mContext;
    private String mName;
    private ModbusClient mClient;
    private Operation mOperation;
    private OnButtonClickListener mListener;

    private Button btnConfirm;
    private Button btnCancel;
    private ProgressDialog mProgressDialog;
    private String TAG = getClass().getSimpleName();
    private AlertDialog mAlertDialog;
    /**
     * Raw register value converted from the input in onClick; writeValue writes it and readValue
     * compares the read-back with it.
     */
    private long mNumber;
    /**
     * Stays empty when no operation is found for the name.
     */
    private String mUnit = "";
    private String mTitle;
    private EditText mEtInput;

    public EditAlertDialog(Context context, String name, String value, String title, OnButtonClickListener listener) {
        mContext = context;
        mName = name;
        mTitle = title;
        this.mListener = listener;
        mClient = new ModbusClient(context);
        // When no operation matches the name, mOperation stays null, and confirm then only shows a
        // toast.
        mOperation = CommandFactory.getOperation(context, name);
        if (mOperation != null) {
            mUnit = mOperation.getUnit();
        }
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_edit_param, null);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView tvRange = (TextView) dialogView.findViewById(R.id.tv_range);
        btnConfirm = (Button) dialogView.findViewById(R.id.btn_confirm);
        btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);

        tvTitle.setText(title + "");

        mEtInput = (EditText) dialogView.findViewById(R.id.et_input);

        if (mOperation != null) {
            // Limits what can be typed to the operation's accuracy.
            EditTextHelper.applyAccuracy(mOperation.getAccuracy(), mEtInput);
        }

        // Only prefill the input when the current value is numeric
        try {
            // A null or non-numeric value leaves the field empty.
            Float.parseFloat(value);

            mEtInput.setText(value == null ? "" : value);
            mEtInput.setSelection(mEtInput.getText().length());
        } catch (NumberFormatException | NullPointerException e) {
            mEtInput.setText("");
        }

        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(dialogView);
        mAlertDialog = builder.create();
    }

    public void show() {
        mAlertDialog.show();
        int screenWeith = mContext.getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams params = mAlertDialog.getWindow().getAttributes();
        // The dialog takes five sixths of the screen width, e.g. a screen 1080 pixels wide gives
        // 1080 - 180 = 900.
        params.width = screenWeith - screenWeith / 6;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        mAlertDialog.getWindow().setAttributes(params);
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == btnCancel.getId()) {
            mAlertDialog.dismiss();
        } else if (view.getId() == btnConfirm.getId()) {
            String input = mEtInput.getText().toString().trim();
            // The operation is checked before the input, because the conversion below needs its
            // base value.
            if (mOperation == null) {
                ToastUtil.show(R.string.I18N_COMMON_TOAST_BLUETOOTH_DATA);
                return;
            }
            if (TextUtils.isEmpty(input)) {
                ToastUtil.show(R.string.I18N_COMMON_DIALOG_INPUT_NULL);
                return;
            }
            try {
                // The typed display value is converted to a raw register value using the
                // operation's base value, then truncated to long. This number is what gets written
                // and later compared with the read-back. An ArithmeticException or
                // NullPointerException leaves the dialog open with no message.
                mNumber = (long) NumberFormatter.toRawValue(Float.valueOf(input), mOperation.getBaseValue());
            } catch (NumberFormatException e) {
                ToastUtil.show(R.string.I18N_COMMON_DIALOG_INPUT_ILLEGAL);
                return;
            } catch (ArithmeticException | NullPointerException e) {
                return;
            }
            writeValue();
        }
    }

    private void writeValue() {
        // The progress dialog opens before the range check, so an out-of-range value also has to
        // dismiss it.
        showProgressDialog(mContext.getString(R.string.I18N_COMMON_PARAM_SETTING) + mTitle);
        // U16 must be in 0..65535, U32 in 0..4294967295, S16 in -32768..32767 and S32 in the int
        // range. Other types are not range-checked. A value out of range is reported as error
        // code "4".
        if (("U16".equals(mOperation.getDateType()) && (mNumber < 0 || mNumber > 65535)) ||
                ("U32".equals(mOperation.getDateType()) && (mNumber < 0 || mNumber > 4294967295L)) ||
                ("S16".equals(mOperation.getDateType()) && (mNumber < -32768 || mNumber > 32767)) ||
                ("S32".equals(mOperation.getDateType()) && (mNumber < Integer.MIN_VALUE || mNumber > Integer.MAX_VALUE))) {
            mListener.onClick(false, "4", mUnit);
            dismissProgressDialog();
        } else {
            // The length counts registers and each register is two bytes, so a length of 2 gives a
            // four-byte value.
            int length = mOperation.getAddLength();
            byte[] value = ByteUtils.toBytes((int) mNumber, length * 2);
            byte[] buffer = CommandFactory.buildWriteCommand(mContext, mName, value, length);

            // A successful write does not end the progress; it goes on to readValue, whose
            // onFinish closes the dialogs, and this onFinish does nothing.
            mClient.send(buffer, new ModbusClient.OnBufferCompleteCallback() {

                @Override
                public void onSuccess(byte[] buffer) {
                    readValue();
                }

                @Override
                public void onFailure(int errorCode) {
                    mListener.onClick(false, String.valueOf(errorCode), mUnit);
                    dismissProgressDialog();
                }

                @Override
                public void onFinish() {

                }
            });
        }
    }


    private void readValue() {

        byte[] command = CommandFactory.buildReadCommand(mContext, mName);
        mClient.send(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // Types starting with S are compared as signed; the others are compared as
                // unsigned and masked to 32 bits, so a U32 read-back of all ones compares as
                // 4294967295 rather than -1.
                long setNumber = mOperation.getDateType().toUpperCase().startsWith("S") ?
                        ByteUtils.toSignedValue(buffer) : (ByteUtils.toUnsignedValue(buffer) & 0xFFFFFFFFL);
                // Success needs the read-back to equal the raw value written; the listener then
                // gets that raw value in display form, and otherwise gets error code "100".
                if (buffer != null && mNumber == setNumber) {
                    mListener.onClick(true, NumberFormatter.toDisplayValue(mNumber, mOperation.getBaseValue(), mOperation.getAccuracy()), mUnit);
                } else {
                    mListener.onClick(false, "100", mUnit);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                mListener.onClick(false, String.valueOf(errorCode), mUnit);
            }

            @Override
            public void onFinish() {
                // Closes both the progress and input dialogs whether the read succeeded or failed.
                dismissProgressDialog();
            }
        });
    }

    private void showProgressDialog(String msg) {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage("" + msg);
        mProgressDialog.show();
    }

    /**
     * Also closes the input dialog, so each finished write attempt ends the whole edit.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    public interface OnButtonClickListener {
        /**
         * number is the display value when isSuccess is true, and an error code string such as "4"
         * or "100" otherwise.
         */
        public void onClick(boolean isSuccess, String number, String unit);
    }
}
