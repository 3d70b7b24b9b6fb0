/*
 * Writes a MenuItem's on or off switch value to a device register through an AES128ModbusClient,
 * then reads the register back to verify it. show() picks the on or off value according to
 * mIsChecked and starts the write at once. The confirm button repeats the same write. A successful
 * write chains into a read. The listener receives true with the read bytes only when the decoded
 * read equals the written value. A failed write or read, or a mismatch, shows a failure message
 * and reports false with null.
 */
package com.torverel.libbase.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.config.MenuItem;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.SettingUtils;
import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.crashreport.BuglyLog;

public class PromptConfigItemDialog implements View.OnClickListener {
    private String TAG = this.getClass().getSimpleName();

    private MenuItem mItem;
    private boolean mIsChecked;
    private Context mContext;
    private OnButtonClickListener mListener;
    /**
     * The value last chosen for writing; readValue compares the device's read-back against it.
     */
    private int mValue;
    private Button btnConfirm, btnCancel;
    /**
     * Each instance creates its own client, and the write and the follow-up read both go through
     * it.
     */
    private final AES128ModbusClient mModbusClient;

    /**
     * The title falls back to a generic prompt string when the item has no description. The
     * content falls back to a default prompt string when it is null.
     */
    public PromptConfigItemDialog(final Context context, MenuItem item,
                                  boolean isChecked, String content,
                                  final OnButtonClickListener listener){
        this.mItem = item;
        this.mIsChecked = isChecked;
        this.mContext = context;
        this.mListener = listener;

        mModbusClient = new AES128ModbusClient(mContext);

        LayoutInflater factory = LayoutInflater.from(context);
        View view = factory.inflate(R.layout.libblebase_dialog_prompt,null);
        TextView textView = view.findViewById(R.id.tv_title);
        TextView tvContent = view.findViewById(R.id.tv_content);
        btnConfirm = view.findViewById(R.id.btn_confirm);
        btnCancel = view.findViewById(R.id.btn_cancel);

        String title = item.getDescription();
        textView.setText(title == null ? ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT) : title);
        tvContent.setText(content == null ? ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT_DEVELOP_ITEM) :content);

        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
    }

    public void show() {

        if(mIsChecked){
            mValue = mItem.getSwitchAttri().getOnValue();
        } else {
            mValue = mItem.getSwitchAttri().getOffValue();
        }

        writeValue();
    }



    /**
     * The bypass matches only a ViewGroup with exactly three children whose first child is a
     * TextView showing the localized run-system text. Every other click must pass
     * FastClickChecker, and any Throwable is printed rather than rethrown.
     */
    @Override
    public void onClick(View v) {
        try {
            // the "run system" entry is handled even on fast repeated clicks
            if (v instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) v;
                if (group.getChildCount() == 3 && group.getChildAt(0) instanceof TextView) {
                    TextView childAt = (TextView) group.getChildAt(0);
                    if (ResourceStrings.getStringById(R.string.I18N_COMMON_RUN_SYSTEM)
                            .equals(childAt.getText().toString())) {
                        handleClick(v);
                        return;
                    }
                }
            }
            if (!FastClickChecker.isFastClick()) {
                handleClick(v);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The cancel button does nothing here. The confirm button recomputes mValue from the switch
     * attributes, just as show() does, so that the latest mIsChecked is written. Clicks from any
     * other view id are ignored.
     */
    private void handleClick(View v) {

        if(v.getId() != btnCancel.getId()){
            if(v.getId() == btnConfirm.getId()) {//配置
                if (mIsChecked) {
                    mValue = mItem.getSwitchAttri().getOnValue();
                } else {
                    mValue = mItem.getSwitchAttri().getOffValue();
                }
                writeValue();
            }
        }


    }

    /**
     * The byte count is the register length times two. For example, a register of length 2 with
     * value 1 gives longToBytes(1, 4). On success the response is logged as hex and readValue()
     * runs. Only onFailure reports to the listener at this stage.
     */
    private void writeValue() {
        // The value is packed into 2 bytes for each 16-bit register.
        byte[] frame = ModbusUtils.buildRegisterWriteFrame(mItem.getRegister(),
                ByteUtils.longToBytes(mValue, mItem.getRegister().getLength() * 2));

        mModbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] data) {
                if (data != null) {
                    BuglyLog.e(TAG, "" + ByteUtils.bytesToHexString(data));
                }
                readValue();
            }

            @Override
            public void onFailure(int failureCode) {

                SettingUtils.showSetFailure(mContext, mItem.getDescription(), failureCode);
                if(mListener != null) {
                    mListener.onClick(false,null);
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * The same register is read back after the write has succeeded, so the check sees the device's
     * stored value.
     */
    private void readValue() {
        byte[] frame = ModbusUtils.buildRegisterReadFrame(mItem.getRegister());

        mModbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] data) {
                int value = 0;
                // Decoding is signed when the data type name starts with "S", ignoring case, and
                // unsigned otherwise.
                if(mItem.getRegister().getDataType().getType().toUpperCase().startsWith("S")){
                    value = ByteUtils.bytesToIntWithSign(data);
                } else {
                    value = ByteUtils.bytesToInt(data);
                }

                // For example, writing 1 and reading back 1 reports success with the raw bytes.
                // Reading back 0 calls this callback's onFailure with code 100, which shows the
                // failure and reports false.
                if (data != null && mValue == value) {
                    SettingUtils.showSetSuccess(mContext, mItem.getDescription());
                    if(mListener != null) {
                        mListener.onClick(true,data);
                    }
                } else {
                    onFailure(100);
                }
            }

            @Override
            public void onFailure(int failureCode) {

                SettingUtils.showSetFailure(mContext, mItem.getDescription(), failureCode);
                if(mListener != null) {
                    mListener.onClick(false,null);
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }


    private ProgressDialog mProgressDialog;

    private void showProgressDialog(String content) {
        mProgressDialog = new ProgressDialog(mContext, R.style.CustomProgressDialog);
        mProgressDialog.setMessage("" + content);
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * isChecked is true only after a verified write, and data then holds the read-back bytes. On
     * any failure it is false and data is null.
     */
    public interface OnButtonClickListener {
        void onClick(boolean isChecked, byte[] data);
    }
}
