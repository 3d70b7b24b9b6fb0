/*
 * Shows a dialog for editing one text value, with confirm, cancel and scan controls. The field is
 * filled with the trimmed given value, and show() displays the dialog centred at five sixths of
 * the screen width. Each control closes the dialog first and then calls the listener: cancel
 * passes false and an empty string, confirm passes true and the trimmed text, and scan calls
 * onScanClick. The call is skipped when the listener is null.
 */
package com.torverel.sunaccess.widget;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.sunaccess.R;

public class EditSnDialog implements View.OnClickListener {
    private String TAG = getClass().getSimpleName();

    private Context mContext;
    private AlertDialog mAlertDialog;

    private Button btnConfirm, btnCancel;
    private EditText mEtInput;
    private ImageView mIvScan;

    private OnButtonClickListener mListener;

    public interface OnButtonClickListener {
        void onClick(boolean confirm, String value);

        void onScanClick();
    }

    public EditSnDialog(Context context, String mTitle, String mValue, OnButtonClickListener listener) {
        this.mContext = context;
        this.mListener = listener;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_sn, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        mEtInput = (EditText) view.findViewById(R.id.et_input);
        mIvScan = (ImageView) view.findViewById(R.id.iv_scan);

        // A null or empty value leaves the field empty; otherwise leading and trailing spaces are
        // removed and the cursor is placed at the end.
        mEtInput.setText(TextUtils.isEmpty(mValue) ? "" : mValue.trim());
        mEtInput.setSelection(mEtInput.getText().length());

        tvTitle.setText(mTitle + "");

        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        mIvScan.setOnClickListener(this);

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
            if (mListener != null) mListener.onClick(false, "");
        } else if (v.getId() == btnConfirm.getId()) {
            // Unlike the option dialog, confirm here accepts an empty entry and passes it on as
            // "".
            String value = mEtInput.getText().toString().trim();
            mAlertDialog.dismiss();
            if (mListener != null) mListener.onClick(true, value);
        } else if (v.getId() == mIvScan.getId()) {
            mAlertDialog.dismiss();
            if (mListener != null) mListener.onScanClick();
        }
    }
}
