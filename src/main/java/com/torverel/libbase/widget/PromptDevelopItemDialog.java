/*
 * Writes a developer Item's value to the device and verifies it by reading it back, using the same
 * flow as the config-item prompt. For BUTTON control types, show() displays a confirm prompt and
 * the write starts only when confirm is pressed, with a progress dialog while it runs. For other
 * control types, show() writes at once without a prompt. The value comes from the item's value
 * dictionary: the key whose entry is "1" when checked or "0" when not. A verified read stores the
 * value in the item and notifies the listener.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.developer.ControlType;
import com.torverel.libbase.bean.developer.DataType;
import com.torverel.libbase.bean.developer.Item;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.SettingUtils;
import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;

import java.util.Set;

public class PromptDevelopItemDialog implements View.OnClickListener {
    private String TAG = this.getClass().getSimpleName();

    private Item mItem;
    private boolean mIsChecked;
    private Context mContext;
    private OnButtonClickListener mListener;
    /**
     * The key chosen from the value dictionary. If no entry matches, it keeps its previous value,
     * which starts at 0.
     */
    private int mValue;
    private Button btnConfirm, btnCancel;
    private final AES128ModbusClient mModbusClient;
    private AlertDialog mAlertDialog;

    public PromptDevelopItemDialog(final Context context, Item item,
                                   boolean isChecked, String title, String content,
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

        textView.setText(title == null ? ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT) : title);
        tvContent.setText(content == null ? ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT_DEVELOP_ITEM) :content);

        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        mAlertDialog = builder.create();
    }

    /**
     * For BUTTON items the prompt is sized to five sixths of the screen width after it is shown.
     * For example, 1080 px gives 900 px.
     */
    public void show() {

        if(mItem.getControlType().equals(ControlType.BUTTON)){//按钮

            mAlertDialog.show();

            //设置对话框的宽高
            DisplayMetrics d = mContext.getResources().getDisplayMetrics(); // 获取屏幕宽、高用
            WindowManager.LayoutParams params = mAlertDialog.getWindow().getAttributes(); //获取dialog窗口的属性
            params.width = d.widthPixels - d.widthPixels / 6;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER; //设置对话框居中
            mAlertDialog.getWindow().setAttributes(params);
        }else {
            try {
                // The first key whose entry equals "1" (when checked) or "0" (when not) wins, so
                // the map's iteration order decides between duplicates. For example, {0:"0",
                // 1:"1"} with mIsChecked true gives mValue 1.
                Set<Integer> keySet = mItem.getValueDict().keySet();
                for (Integer key : keySet) {
                    if ((mIsChecked ?"1":"0").equals(mItem.getValueDict().get(key))) {
                        mValue = key;
                        break;
                    }
                }
            }catch (NumberFormatException e){
                SettingUtils.showSetFailure(mContext, mItem.getName(), 0);
                return;
            }

            writeValue();
        }

    }



    /**
     * Only a three-child ViewGroup whose first TextView shows the run-system text skips the
     * fast-click filter. Any Throwable is printed rather than rethrown.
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
     * Both buttons dismiss the prompt. Confirm then repeats the dictionary lookup from show() and
     * writes, so the progress dialog appears without the prompt behind it. Other view ids are
     * ignored.
     */
    private void handleClick(View v) {

        if(v.getId() == btnCancel.getId()){
            mAlertDialog.dismiss();
        } else {
            if(v.getId() == btnConfirm.getId()) {//配置
                mAlertDialog.dismiss();
                try {
                Set<Integer> keySet = mItem.getValueDict().keySet();
                for(Integer key:keySet){
                    if((mIsChecked ?"1":"0").equals(mItem.getValueDict().get(key))){
                        mValue = key;
                        break;
                    }
                }}catch (NumberFormatException e){
                    SettingUtils.showSetFailure(mContext, mItem.getName(), 0);
                    return;
                }

                writeValue();
            }
        }


    }

    /**
     * The progress label is the setting text followed by the item name, shown only for BUTTON
     * items. For example, an S32 value of 70000 is packed into 4 bytes, while a U16 value uses 2.
     */
    private void writeValue() {
        if(mItem.getControlType().equals(ControlType.BUTTON)) {
            showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_SETTING) + mItem.getName());
        }
        // The value is packed into 4 bytes for a 32-bit data type, else 2.
        byte[] frame = ModbusUtils.buildItemWriteFrame(mItem,
                ByteUtils.longToBytes(mValue, mItem.getDataType() == DataType.U32 || mItem.getDataType() == DataType.S32 ? 4 : 2));

        mModbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] data) {
                if (data != null) {
                    Log.e(TAG, "" + ByteUtils.bytesToHexString(data));
                }
                readValue();
            }

            // Once the write has failed, the progress is dismissed and the listener receives the
            // requested mIsChecked together with the unchanged item.
            @Override
            public void onFailure(int failureCode) {
                dismissProgressDialog();
                SettingUtils.showSetFailure(mContext, mItem.getName(), failureCode);
                if(mListener != null) {
                    mListener.onClick(mIsChecked, mItem);
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * The read-back is decoded as signed when the data type name starts with "S", ignoring case,
     * and unsigned otherwise.
     */
    private void readValue() {
        byte[] frame = ModbusUtils.buildItemReadFrame(mItem);

        mModbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] data) {
                int value = 0;
                if(mItem.getDataType().getType().toUpperCase().startsWith("S")){
                    value = ByteUtils.bytesToIntWithSign(data);
                } else {
                    value = ByteUtils.bytesToInt(data);
                }

                // Only a matching read stores mValue into the item before the listener runs. A
                // mismatch goes to this callback's onFailure with code 0, which reports false.
                if (data != null && mValue == value) {
                    SettingUtils.showSetSuccess(mContext, mItem.getName());
                    mItem.setValue(mValue);
                    if(mListener != null) {
                        mListener.onClick(mIsChecked, mItem);
                    }
                } else {
                    onFailure(0);
                }
                // This runs after the success or mismatch path. A second dismiss after onFailure
                // is harmless because dismissProgressDialog checks isShowing.
                dismissProgressDialog();
            }


            @Override
            public void onFailure(int failureCode) {

                SettingUtils.showSetFailure(mContext, mItem.getName(), failureCode);
                if(mListener != null) {
                    mListener.onClick(false, mItem);
                }
                dismissProgressDialog();
            }

            @Override
            public void onFinish() {

            }
        });
    }


    /**
     * Each call to showProgressDialog replaces this reference. dismissProgressDialog does nothing
     * when it is null or not showing, so repeated calls are no-ops.
     */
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
     * isChecked is the requested state after a verified write or a failed write, and false after a
     * failed or mismatched read. The item carries mValue only after a verified write.
     */
    public interface OnButtonClickListener {
        void onClick(boolean isChecked, Item item);
    }
}
