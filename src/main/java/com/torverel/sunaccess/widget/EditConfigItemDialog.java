/*
 * Lets the user edit one configuration register in a dialog, then writes the new value to the
 * device and reads it back to confirm it. The constructor fills the input from the register, and
 * show() displays and sizes the window. A confirm click checks the text and encodes it into the
 * writeValue bytes. writeValue() sends the write command, and its success callback calls
 * readValue(), which tells the listener true only when the bytes read back equal the bytes
 * written. A progress dialog stays up across both requests and is closed together with the edit
 * dialog.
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
import com.torverel.sunaccess.utils.EditTextHelper;
import com.torverel.sunaccess.utils.ResultNotifier;
import com.torverel.sunaccess.utils.ToastUtil;
import com.torverel.sunaccess.bean.ModbusClient;
import com.torverel.sunaccess.bean.config.ControlType;
import com.torverel.sunaccess.bean.config.MenuItem;
import com.torverel.sunaccess.bean.developer.DataType;

import java.util.Arrays;

/**
 * 配置项修改弹窗
 */
public class EditConfigItemDialog implements View.OnClickListener {
    private String TAG = getClass().getSimpleName();

    private MenuItem mItem;
    private ModbusClient mClient;
    private Context mContext;
    private AlertDialog mAlertDialog;

    private Button btnConfirm, btnCancel;
    private EditText mEtInput;

    private OnButtonClickListener mListener;

    private String mNumber;
    /**
     * Encoded bytes of the last confirmed value, kept in a field because readValue() compares the
     * device reply against them.
     */
    private byte[] writeValue;

    private ProgressDialog mProgressDialog;

    public interface OnButtonClickListener {
        /**
         * @param result true:成功 false:失败
         * @param value  存储的byte[]对象
         */
        void onClick(boolean result, byte[] value);
    }

    public EditConfigItemDialog(Context context, MenuItem item, OnButtonClickListener listener) {
        this.mItem = item;
        this.mContext = context;
        this.mListener = listener;
        mClient = new ModbusClient(context);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_param, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvRange = (TextView) view.findViewById(R.id.tv_range);
        btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        btnCancel = (Button) view.findViewById(R.id.btn_cancel);

        tvTitle.setText(mItem.getDescription());
        mEtInput = (EditText) view.findViewById(R.id.et_input);

        EditTextHelper.applyAccuracyFilter(mItem.getNumberAttri().getAccuracy(), mEtInput);

        if (mItem.getControlType() == ControlType.NUMBER) {
            String sNum = "";
            // The field is left empty when the register is unconfigured or its stored value is not
            // an integer; otherwise the raw integer is formatted with the base value and accuracy
            // for display.
            if (!mItem.getRegister().isUnConfigure()) {
                try {
                    sNum = NumberFormatter.format(Integer.parseInt(item.getRegister().getValue()), item.getNumberAttri()
                            .getBaseValue(), item.getNumberAttri().getAccuracy());
                } catch (NumberFormatException e) {
                    // ignored
                }
            }

            mEtInput.setText(sNum);
        } else if (mItem.getControlType() == ControlType.STRING) {
            if (!TextUtils.isEmpty(item.getRegister().getValue())) {
                mEtInput.setText(item.getRegister().getValue());
            } else {
                mEtInput.setText("");
            }
        }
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
        // Sets the window to five sixths of the screen width and centres it; for example, a 1080
        // px screen gives 1080 - 180 = 900 px.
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
            // Empty input and text that is not a number both keep the dialog open with a toast, so
            // the user can try again.
            if (TextUtils.isEmpty(sNum)) {
                ToastUtil.showToast(R.string.I18N_COMMON_DIALOG_INPUT_NULL);
                return;
            }

            if (mItem.getControlType() == ControlType.NUMBER) {
                try {
                    // This parse only checks that the text is a number; from here on the code uses
                    // the raw value computed below.
                    fNum = Float.parseFloat(sNum);
                } catch (NumberFormatException e) {
                    ToastUtil.showToast(R.string.I18N_COMMON_DIALOG_INPUT_ILLEGAL);
                    return;
                }
                if (mItem != null) {
                    // Converts the displayed number to the raw register value with the item's base
                    // value, and replaces fNum with it, so the type limits below are checked
                    // against what will be written.
                    mNumber = NumberFormatter.toRawValue(sNum, mItem.getNumberAttri().getBaseValue() + "");
                    fNum = Float.parseFloat(mNumber);
                }

                // The raw limits are U16 0 to 65535, U32 at least 0 and S16 -32768 to 32767; other
                // types are not checked. A raw 70000 fails for U16, and unlike bad input this
                // closes the dialog.
                if (mItem.getRegister().getDataType() == DataType.U16 && (fNum < 0x0 || fNum > 0xFFFF)
                        || mItem.getRegister().getDataType() == DataType.U32 && fNum < 0
                        || mItem.getRegister().getDataType() == DataType.S16 && (fNum < -32768 || fNum > 32767)) {
                    ToastUtil.showToast(R.string.I18N_COMMON_PARAM_SET_FAILURE4);
                    mAlertDialog.dismiss();
                    return;
                }

                int byteSize = (mItem.getRegister().getDataType() == DataType.U16
                        || mItem.getRegister().getDataType() == DataType.S16) ? 2 : 4;
                // The double is cast to long, then to int, so a fraction is dropped (12.9 becomes
                // 12). A U32 above Integer.MAX_VALUE wraps: 4294967295 becomes -1, which has the
                // same 32 bits.
                writeValue = ByteUtils.toBytes((int) (long) Double.parseDouble(mNumber), byteSize);
            } else if (mItem.getControlType() == ControlType.STRING) {
                // The register length counts 16-bit registers, so the text may have at most that
                // many characters and twice that many bytes in the default charset; length 8
                // allows 8 characters and 16 bytes.
                if (sNum.length() > mItem.getRegister().getLength()
                        || sNum.getBytes().length > mItem.getRegister().getLength() * 2) {
                    ToastUtil.showToast(R.string.I18N_COMMON_PARAM_SET_FAILURE3);
                    return;
                }
                // The buffer always covers the whole register area, and any bytes after the text
                // stay zero.
                writeValue = new byte[mItem.getRegister().getLength() * 2];
                System.arraycopy(sNum.getBytes(), 0, writeValue, 0, sNum.getBytes().length);
            }

            writeValue();
        }
    }

    private void writeValue() {
        // This progress dialog stays up through the read-back. It is closed by the read callback's
        // onFinish or by a write failure.
        showProgressDialog(mContext.getString(R.string.I18N_COMMON_PARAM_SETTING) + mItem.getDescription());

        byte[] writeCommand = CommandFactory.buildWriteCommand(mItem.getRegister(), writeValue);
        mClient.send(writeCommand, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                if (buffer != null) {
                    Log.e(TAG, "" + ByteUtils.toHexString(buffer));
                }
                // A successful write counts only after the register has been read back.
                readValue();
            }

            @Override
            public void onFailure(int code) {
                dismissProgressDialog();
                ResultNotifier.notifyFailure(mContext, mItem.getDescription(), code);
                mListener.onClick(false, null);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    private void readValue() {
        byte[] readCommand = CommandFactory.buildReadCommand(mItem.getRegister());
        mClient.send(readCommand, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // Comparing the Arrays.toString strings compares the arrays element by element, so
                // the reply must match exactly; for example, written {0, 100} must read {0, 100}.
                // A null or different reply goes to this callback's own onFailure with code 100.
                if (buffer == null || !Arrays.toString(writeValue).equals(Arrays.toString(buffer))) {
                    onFailure(100);
                    return;
                }

                ResultNotifier.notifySuccess(mContext, mItem.getDescription());
                mListener.onClick(true, buffer);
            }

            @Override
            public void onFailure(int code) {
                ResultNotifier.notifyFailure(mContext, mItem.getDescription(), code);
                mListener.onClick(false, null);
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

        // The edit dialog is closed here too, so one call ends both windows; a dialog that is
        // already closed is skipped.
        if (!mAlertDialog.isShowing()) {
            return;
        }
        mAlertDialog.dismiss();
    }
}
