/*
 * Shows an input dialog for one named operation, turns the typed number into a raw register value,
 * writes it with an AES128ModbusClient and reads it back to confirm. The constructor looks up the
 * Operation by name and builds the dialog only when one is found; show then sizes it. On confirm,
 * control goes from onClick to writeValue to readValue. Each stage reports to
 * OnButtonClickListener as success flag, formatted value or error code, and unit. mNumber carries
 * the raw value from onClick to the read-back check, and dismissProgressDialog closes both the
 * progress dialog and the edit dialog.
 */
package com.torverel.libbase.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.Operation;
import com.torverel.libbase.utils.DecimalInputFilter;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.NumberConverter;
import com.torverel.libbase.utils.NumberFormatUtils;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.PatternLoginFilter;
import com.torverel.libbase.utils.ToastUtils;
import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;

/**
 * EditAlertDialog
 */
public class EditAlertDialog implements View.OnClickListener {

    private String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private AlertDialog mAlertDialog;
    private Button btnConfirm;
    private Button btnCancel;
    private EditText mEtInput;
    private String mName;
    private String mTitle;
    /**
     * Raw value after scaling by the operation's base value; set in onClick and compared with the
     * value read back in readValue.
     */
    private long mNumber;
    /**
     * Stays empty when no operation matches the name.
     */
    private String mUnit = "";
    private OnButtonClickListener mListener;
    private ProgressDialog mProgressDialog;
    private final AES128ModbusClient mModbusClient;
    private Operation mOperation;


    /**
     * targetProperty is the current value shown in the input field, and title labels both the
     * dialog and the progress message.
     */
    public EditAlertDialog(Context mContext, String name, String targetProperty, String title, OnButtonClickListener listener) {
        this.mContext = mContext;
        this.mName = name;
        this.mTitle = title;
        this.mListener = listener;

        mModbusClient = new AES128ModbusClient(mContext);

        // If no operation matches, mAlertDialog stays null, no click listeners are attached and
        // show does nothing.
        mOperation = ModbusUtils.findOperation(mContext, mName);
        if (mOperation != null) {
            mUnit = mOperation.getUnit();

            // 自定义布局
            View dialogView = LayoutInflater.from(mContext).inflate(R.layout.libblebase_dialog_edit_param, null);
            TextView mTvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
            TextView mTvRange = (TextView) dialogView.findViewById(R.id.tv_range);
            btnConfirm = (Button) dialogView.findViewById(R.id.btn_confirm);
            btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);

            mTvTitle.setText(title + "");

            // 输入框
            mEtInput = dialogView.findViewById(R.id.et_input);

            //只允许输入数字  如果当前系统是德语，只能输入  [0-9\\+\\-\\,]+
            mEtInput.setFilters(new InputFilter[]{NumberFormatUtils.getDecimalSeparator().equals(".") ? new PatternLoginFilter("[0-9\\+\\-\\.]+") : new PatternLoginFilter("[0-9\\+\\-\\,]+"), new DecimalInputFilter(mOperation.getAccuracy()), new InputFilter.LengthFilter(14)});
            // targetProperty is parsed only to check that it is a number. A non-numeric value
            // throws NumberFormatException and leaves the field empty; a numeric one is
            // reformatted for the locale and the cursor is placed after it.
            try {
                if (targetProperty == null) {
                    mEtInput.setText("");
                } else {
                    Float.parseFloat(targetProperty);
                    targetProperty = NumberFormatUtils.formatNumberString(targetProperty);
                    mEtInput.setText(targetProperty);
                    mEtInput.setSelection(mEtInput.getText().length());
                }
            } catch (NumberFormatException e) {
                mEtInput.setText("");
            }
            btnConfirm.setOnClickListener(this);
            btnCancel.setOnClickListener(this);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setView(dialogView);
            mAlertDialog = builder.create();

        }
    }

    public void show() {
        // Null when the constructor found no operation.
        if (mAlertDialog == null) {
            return;
        }
        mAlertDialog.show();
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;

        WindowManager.LayoutParams attributes = mAlertDialog.getWindow().getAttributes();
        // The width is five sixths of the screen, for example 1080 − 180 = 900 px, and it is
        // applied after show().
        attributes.width = screenWidth - screenWidth / 6;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attributes.gravity = Gravity.CENTER;
        mAlertDialog.getWindow().setAttributes(attributes);
    }

    @Override
    public void onClick(View v) {
        try {
            // “运行系统”按钮不做快速点击过滤，其余点击过滤快速重复点击
            boolean isRunSystem = false;
            // A ViewGroup with exactly three children whose first TextView shows the localized
            // run-system label counts as that button and skips the fast-click filter.
            if (v instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) v;
                if (group.getChildCount() == 3 && group.getChildAt(0) instanceof TextView) {
                    TextView firstChild = (TextView) group.getChildAt(0);
                    isRunSystem = ResourceStrings.getStringById(R.string.I18N_COMMON_RUN_SYSTEM)
                            .equals(firstChild.getText().toString());
                }
            }
            if (!isRunSystem && FastClickChecker.isFastClick()) {
                return;
            }
            // Buttons are matched by view id.
            if (v.getId() == btnCancel.getId()) {
                mAlertDialog.dismiss();
            } else if (v.getId() == btnConfirm.getId()) {
                String value = mEtInput.getText().toString().trim();
                if (mOperation == null) {
                    ToastUtils.showToast(R.string.I18N_COMMON_TOAST_BLUETOOTH_DATA);
                    return;
                }
                // 检查输入是否为空
                if (TextUtils.isEmpty(value)) {
                    ToastUtils.showToast(R.string.I18N_COMMON_DIALOG_INPUT_NULL);
                    return;
                }
                try {
                    // The localized text is turned into a parseable number, scaled by the base
                    // value, and cast to long, which drops any remaining fraction. Unparsable text
                    // shows the illegal-input toast; arithmetic and null errors return without a
                    // message and leave the dialog open.
                    mNumber = (long) NumberConverter.toRawValue(Float.valueOf(NumberFormatUtils.formatLocalizedNumber(value)), mOperation.getBaseValue());
                } catch (NumberFormatException e) {
                    ToastUtils.showToast(R.string.I18N_COMMON_DIALOG_INPUT_ILLEGAL);
                    return;
                } catch (ArithmeticException e) {
                    return;
                } catch (NullPointerException e) {
                    return;
                }
                writeValue();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 写入
     */
    private void writeValue() {
        // The progress dialog is shown before the range check, so the out-of-range branch must
        // close it too.
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_SETTING) + mTitle);
        // 越界判断
        if ("U16".equals(mOperation.getDateType()) && (mNumber < 0 || mNumber > 65535)//U16
                || "U32".equals(mOperation.getDateType()) && (mNumber < 0 || mNumber > 4294967295L)//U32 long
                || "S16".equals(mOperation.getDateType()) && (mNumber < -32768 || mNumber > 32767)//S16
                || "S32".equals(mOperation.getDateType()) && (mNumber < -2147483648 || mNumber > 2147483647)) {//S32
            // Allowed ranges are U16 0..65535, S16 -32768..32767, S32 the int range and U32
            // 0..4294967295. Out of range is reported as code "4", and both dialogs
            // close.
            mListener.onClick(false, "4", mUnit);
            // This closes the input dialog as well as the progress dialog.
            dismissProgressDialog();
            return;
        }

        //对应操作位长度（2=2个寄存器 1=1个寄存器）
        int writeLength = mOperation.getAddLength();
        //要通信的字节数组
        byte[] bytes = ByteUtils.longToBytes(mNumber, writeLength * 2);

        // bytes holds writeLength * 2 bytes, two per register. For example, a two-register
        // operation sends 4 bytes, and the register count is passed along for the frame.
        byte[] frame = ModbusUtils.buildOperationWriteFrame(mContext, mName, bytes, writeLength);

        // A successful write only starts the read-back; the progress dialog stays up until
        // readValue finishes, and this callback's onFinish does nothing.
        mModbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                readValue();
            }

            @Override
            public void onFailure(int errorType) {
                // A write failure passes the numeric error type as a string, then closes both
                // dialogs.
                mListener.onClick(false, String.valueOf(errorType), mUnit);
                dismissProgressDialog();
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * 读取
     */
    private void readValue() {

        byte[] operationReadFrame = ModbusUtils.buildOperationReadFrame(mContext, mName);
        mModbusClient.sendCommand(operationReadFrame, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                // Types whose name starts with S, in any case, are decoded as signed. Others are
                // masked to their unsigned 32-bit value, so a decoded −1 becomes 4294967295 and
                // can equal a large U32 mNumber.
                long compareValue = mOperation.getDateType().toUpperCase().startsWith("S") ?
                        ByteUtils.bytesToIntWithSign(bytes)
                        : (ByteUtils.bytesToInt(bytes) & 0xFFFFFFFFL);
                // A mismatch with the value just written is reported as code "100".
                if (bytes == null || mNumber != compareValue) {
                    mListener.onClick(false, "100", mUnit);
                    return;
                }
                // On success, the listener gets the written raw value formatted back with the
                // operation's base value and accuracy, not the read bytes.
                mListener.onClick(true, NumberConverter.formatValue(mNumber, mOperation.getBaseValue(), mOperation.getAccuracy()), mUnit);
            }

            @Override
            public void onFailure(int errorType) {
                mListener.onClick(false, String.valueOf(errorType), mUnit);
            }

            @Override
            public void onFinish() {
                // The read-back path closes both dialogs here, after success, mismatch or failure.
                dismissProgressDialog();
            }
        });

    }

    /**
     * onClick回调
     */
    public interface OnButtonClickListener {
        //true成功 false失败  String:当前值
        void onClick(boolean isSuccess, String value, String unit);
    }

    /**
     * 显示进度条
     */
    private void showProgressDialog(String msg) {
        // A new progress dialog is created on every write, and the field holds the latest one.
        mProgressDialog = new ProgressDialog(mContext, R.style.CustomProgressDialog);
        mProgressDialog.setMessage(msg + "");
        mProgressDialog.show();
    }

    /**
     * 隐藏进度条
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
        // Every completed write therefore ends with the input dialog closed.
        if (mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }
}
