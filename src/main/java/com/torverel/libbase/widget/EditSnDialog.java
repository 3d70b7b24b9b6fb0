/*
 * Shows a text dialog for entering a serial number, pre-filled with the trimmed options string,
 * with a scan icon next to the field. Cancel reports false with an empty string, confirm reports
 * true with the trimmed non-empty text, and the scan icon closes the dialog and calls
 * onScanClick(). Every action except a rejected empty confirm dismisses the dialog before calling
 * the listener, so the caller must call show() again to reopen it.
 */
package com.torverel.libbase.widget;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.libbase.utils.ToastUtils;
import com.torverel.resourcelib.R;

public class EditSnDialog implements View.OnClickListener {
    private String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private Button btnCancel;
    private Button btnConfirm;
    private EditText mEtInput;
    private AlertDialog mAlertDialog;
    private OnButtonClickListener mListener;
    private ImageView mIvScan;

    public EditSnDialog(Context context, String title, String options, OnButtonClickListener onButtonClickListener) {
        mContext = context;
        mListener = onButtonClickListener;
        View view = LayoutInflater.from(context).inflate(R.layout.libblebase_dialog_edit_sn, null);
        TextView tv_title = view.findViewById(R.id.tv_title);
        btnConfirm = view.findViewById(R.id.btn_confirm);
        btnCancel = view.findViewById(R.id.btn_cancel);
        mEtInput = view.findViewById(R.id.et_input);
        mIvScan = view.findViewById(R.id.iv_scan);

        // Null or empty options give an empty field; otherwise surrounding spaces are dropped and
        // the cursor is placed after the text.
        mEtInput.setText(TextUtils.isEmpty(options) ? "" : options.trim());
        mEtInput.setSelection(mEtInput.getText().length());
        tv_title.setText(title + "");
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        mIvScan.setOnClickListener(this);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
        mBuilder.setView(view);
        mAlertDialog = mBuilder.create();
    }

    public void show() {
        mAlertDialog.show();
        WindowManager.LayoutParams params = mAlertDialog.getWindow().getAttributes();
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        // e.g. a 1440 px wide screen gives 1440 - 240 = 1200 px.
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
            if (mListener != null) {
                mListener.onClick(false, "");
            }
        } else if (v.getId() == btnConfirm.getId()) {
            String input = mEtInput.getText().toString().trim();
            if (TextUtils.isEmpty(input)) {
                ToastUtils.showToast(R.string.I18N_COMMON_DIALOG_INPUT_NULL);
                return;
            }
            mAlertDialog.dismiss();
            if (mListener != null) {
                mListener.onClick(true, input);
            }
        } else if (v.getId() == mIvScan.getId()) {
            mAlertDialog.dismiss();
            if (mListener != null) {
                mListener.onScanClick();
            }
        }
    }

    /**
     * onClick covers the two buttons; onScanClick is the separate path for the scan icon and
     * carries no value.
     */
    public interface OnButtonClickListener {
        void onClick(boolean isConfirm, String result);

        void onScanClick();
    }
}
