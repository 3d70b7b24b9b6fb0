/*
 * Edits one configuration MenuItem that is backed by a register and writes the result with an
 * AES128ModbusClient, then reads it back. NUMBER items are scaled and range-checked, and STRING
 * items are packed into the register's byte buffer. onClick prepares writeValue, writeValue sends
 * it, and readValue compares the reply with writeValue element by element. Results are shown as
 * SettingUtils messages and passed to OnButtonClickListener as a success flag plus the read bytes,
 * or null on failure. dismissProgressDialog closes both the progress dialog and the edit dialog.
 */
package com.torverel.libbase.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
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
import com.torverel.libbase.bean.config.ControlType;
import com.torverel.libbase.bean.config.MenuItem;
import com.torverel.libbase.bean.developer.DataType;
import com.torverel.libbase.utils.DecimalInputFilter;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.NumberConverter;
import com.torverel.libbase.utils.NumberFormatUtils;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.PatternLoginFilter;
import com.torverel.libbase.utils.SettingUtils;
import com.torverel.libbase.utils.ToastUtils;
import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;

import java.util.Arrays;

/**
 * EditConfigItemDialog
 */
public class EditConfigItemDialog implements View.OnClickListener {

    private String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private AlertDialog mAlertDialog;
    private Button btnConfirm;
    private Button btnCancel;
    private EditText mEtInput;
    private MenuItem mItem;
    /**
     * Base-converted text of a NUMBER input; it is parsed again as a double and truncated to long
     * when the bytes are built.
     */
    private String mNumber;
    /**
     * The exact bytes written, which the read-back must reproduce for success.
     */
    private byte[] writeValue;
    private OnButtonClickListener mListener;
    private ProgressDialog mProgressDialog;
    private final AES128ModbusClient mModbusClient;


    /**
     * Unlike EditAlertDialog, this always builds the dialog. The item must have a register, and
     * NUMBER items also need number attributes, since their accuracy is read.
     */
    public EditConfigItemDialog(Context context, MenuItem item, OnButtonClickListener listener) {
        this.mItem = item;
        this.mContext = context;
        this.mListener = listener;

        mModbusClient = new AES128ModbusClient(context);

        // 自定义布局
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.libblebase_dialog_edit_param, null);
        TextView mTvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView mTvRange = (TextView) dialogView.findViewById(R.id.tv_range);
        btnConfirm = (Button) dialogView.findViewById(R.id.btn_confirm);
        btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);

        mTvTitle.setText(mItem.getDescription());

        // 输入框
        mEtInput = dialogView.findViewById(R.id.et_input);

        //只允许输入数字  如果当前系统是德语，只能输入  [0-9\\+\\-\\,]+
        if (mItem.getControlType() == ControlType.NUMBER) {
            // Only NUMBER items get the digit, decimal-places and 14-character filters; STRING
            // items accept any text here.
            mEtInput.setFilters(new InputFilter[]{NumberFormatUtils.getDecimalSeparator().equals(".") ? new PatternLoginFilter("[0-9\\+\\-\\.]+") : new PatternLoginFilter("[0-9\\+\\-\\,]+"),
                    new DecimalInputFilter(mItem.getNumberAttri().getAccuracy()), new InputFilter.LengthFilter(14)});
        }

        //根据不同控件类型显示弹出设置框中的默认值
        if (mItem.getControlType() == ControlType.NUMBER) {
            // For NUMBER items, the register value is parsed as an int and formatted with base
            // value and accuracy. An unconfigured register or a non-integer value leaves the field
            // empty.
            String defValue;
            if (!mItem.getRegister().isUnConfigure()) {
                try {
                    defValue = NumberConverter.formatValue(Integer.parseInt(item.getRegister().getValue()), mItem.getNumberAttri().getBaseValue(), mItem.getNumberAttri().getAccuracy());
                } catch (NumberFormatException e) {
                    defValue = "";
                }
            } else {
                defValue = "";
            }
            // The text is reformatted for the locale even when it is empty.
            defValue = NumberFormatUtils.formatNumberString(defValue);
            mEtInput.setText(defValue);
        } else if (mItem.getControlType() == ControlType.STRING) {
            // STRING items show the register value as stored.
            if (!TextUtils.isEmpty(item.getRegister().getValue())) {
                mEtInput.setText(item.getRegister().getValue());
            } else {
                mEtInput.setText("");
            }
        }
        // The cursor goes after any default text; other control types start with an empty field.
        mEtInput.setSelection(mEtInput.getText().length());

        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(dialogView);
        mAlertDialog = builder.create();
    }

    /**
     * mAlertDialog is always built by the constructor, so no null check is needed here.
     */
    public void show() {
        mAlertDialog.show();
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;

        WindowManager.LayoutParams attributes = mAlertDialog.getWindow().getAttributes();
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
                // 检查输入是否为空
                if (TextUtils.isEmpty(value)) {
                    ToastUtils.showToast(R.string.I18N_COMMON_DIALOG_INPUT_NULL);
                    return;
                }

                // NUMBER path: the localized text becomes a parseable number before conversion.
                if (mItem.getControlType() == ControlType.NUMBER) {
                    //是NUMBER类型控件
                    value = NumberFormatUtils.formatLocalizedNumber(value);
                    //值运算转换
                    double finalValue;
                    try {
                        // finalValue is the scaled raw value used for the range check; unparsable
                        // text shows the illegal-input toast and keeps the dialog open.
                        finalValue = NumberConverter.toRawValue(Double.parseDouble(value), mItem.getNumberAttri().getBaseValue());
                    } catch (NumberFormatException e) {
                        ToastUtils.showToast(R.string.I18N_COMMON_DIALOG_INPUT_ILLEGAL);
                        return;
                    }
                    if (mItem != null) {
                        // The bytes are built from mNumber, computed with parseWithBase from the
                        // same text and base value, not from finalValue.
                        mNumber = NumberConverter.parseWithBase(value, "" + mItem.getNumberAttri().getBaseValue());
                    }
                    // 越界判断
                    if ((mItem.getRegister().getDataType() == DataType.U16 && (finalValue < 0 || finalValue > 65535))//U16
                            || (mItem.getRegister().getDataType() == DataType.U32 && (finalValue < 0 || finalValue > 4294967295l))//U32 long
                            || (mItem.getRegister().getDataType() == DataType.S16 && (finalValue < -32768 || finalValue > 32767))//S16
                            || (mItem.getRegister().getDataType() == DataType.S32) && (finalValue < -2147483648 || finalValue > 2147483647)) {
                        // Out of range closes the dialog without writing, and no progress dialog
                        // has been shown yet.
                        ToastUtils.showToast(R.string.I18N_COMMON_PARAM_SET_FAILURE4);
                        // Only the edit dialog is closed here, because no progress dialog exists
                        // yet.
                        mAlertDialog.dismiss();
                        return;
                    }
                    //对应操作位长度（2=1个寄存器 4=2个寄存器）
                    int writeLength = mItem.getRegister().getDataType() == DataType.U16 || mItem.getRegister().getDataType() == DataType.S16 ? 2 : 4;
                    // writeLength is a byte count here: 2 for U16 and S16, and 4 for every other
                    // type. For example, a U32 value gives a 4-byte array.
                    writeValue = ByteUtils.longToBytes((long) Double.parseDouble(mNumber), writeLength);

                } else if (mItem.getControlType() == ControlType.STRING) {
                    //是STRING类型控件
                    //值运算转换
                    if (value.length() > mItem.getRegister().getLength()
                            || value.getBytes().length > mItem.getRegister().getLength() * 2) {
                        // The character count is compared with the register length and the byte
                        // count with the buffer size, and longer text is refused before anything
                        // is sent.
                        ToastUtils.showToast(R.string.I18N_COMMON_PARAM_SET_FAILURE3);
                        // The dialog stays open so the text can be shortened.
                        return;
                    }
                    // The buffer is two bytes per register and zero-padded. For example, a length
                    // of 4 gives 8 bytes, and "abc" fills the first 3 while the other 5 stay 0.
                    // getBytes uses the platform default charset.
                    writeValue = new byte[mItem.getRegister().getLength() * 2];
                    System.arraycopy(value.getBytes(), 0, writeValue, 0, value.getBytes().length);
                }
                writeValue();
            }
        } catch (Throwable e) {
            // Any other error is printed and the click is ignored.
            e.printStackTrace();
        }
    }

    /**
     * 写入
     */
    private void writeValue() {
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_SETTING) + mItem.getDescription());
        // The frame is built from the item's register and the prepared bytes.
        byte[] frame = ModbusUtils.buildRegisterWriteFrame(mItem.getRegister(), writeValue);

        mModbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                // The write reply is logged as hex and not checked; confirmation comes from the
                // read-back.
                if (bytes != null) {
                    Log.e(TAG, "" + ByteUtils.bytesToHexString(bytes));
                }
                // The progress dialog stays up until the read-back finishes.
                readValue();
            }

            @Override
            public void onFailure(int errorType) {
                // A write failure closes both dialogs, shows a failure message with the error
                // type, and gives the listener null data.
                dismissProgressDialog();
                SettingUtils.showSetFailure(mContext, mItem.getDescription(), errorType);
                mListener.onClick(false, null);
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
        // Reads the same register that was just written.
        byte[] frame = ModbusUtils.buildRegisterReadFrame(mItem.getRegister());
        mModbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                // The arrays are compared by content through their string forms, so every byte
                // must match, including zero padding. For example, writing [0, 5] and reading [0,
                // 5] passes, while reading [0, 6] is reported as error 100 through onFailure.
                if (bytes == null || !Arrays.toString(writeValue).equals(Arrays.toString(bytes))) {
                    onFailure(100);
                    return;
                }
                // On success, the listener receives the bytes read back.
                SettingUtils.showSetSuccess(mContext, mItem.getDescription());
                mListener.onClick(true, bytes);
            }

            @Override
            public void onFailure(int errorType) {
                // Shared by read errors and read-back mismatches: a failure message plus null data
                // for the listener.
                SettingUtils.showSetFailure(mContext, mItem.getDescription(), errorType);
                mListener.onClick(false, null);
            }

            @Override
            public void onFinish() {
                // Closes both dialogs after every read-back outcome.
                dismissProgressDialog();
            }
        });

    }

    /**
     * onClick回调
     */
    public interface OnButtonClickListener {
        //true成功 false失败
        void onClick(boolean isSuccess, byte[] readData);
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
        // Every completed write therefore ends with the edit dialog closed.
        if (mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

}
