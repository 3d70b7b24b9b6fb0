/*
 * Shows a dialog for entering one text value, filled in with the given value, and reports the
 * trimmed entry to the listener. show() displays the dialog centred at five sixths of the screen
 * width. Confirm needs non-empty text, and cancel reports false with an empty string. Both buttons
 * close the dialog before calling the listener, and the call is skipped when the listener is null.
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
import android.widget.TextView;

import com.torverel.sunaccess.R;
import com.torverel.sunaccess.utils.ToastUtil;

public class EditOptionDialog implements View.OnClickListener {
    private String TAG = getClass().getSimpleName();

    private Context mContext;
    private AlertDialog mAlertDialog;

    private Button btnConfirm, btnCancel;
    private EditText mEtInput;

    private OnButtonClickListener mListener;

    public interface OnButtonClickListener {
        void onClick(boolean result, String value);
    }

    public EditOptionDialog(Context context, String mTitle, String mValue, OnButtonClickListener listener) {
        this.mContext = context;
        this.mListener = listener;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_option, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        mEtInput = (EditText) view.findViewById(R.id.et_input);

        // A null value leaves the field empty.
        mEtInput.setText(mValue == null ? "" : mValue);

        tvTitle.setText(mTitle + "");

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
        // For example, a 720 px wide screen gives 720 - 120 = 600 px.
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
            String value = mEtInput.getText().toString().trim();
            // Blank or whitespace-only input shows a toast and keeps the dialog open, so the
            // listener only gets true together with a non-empty value.
            if (TextUtils.isEmpty(value)) {
                ToastUtil.showToast(R.string.I18N_COMMON_DIALOG_INPUT_NULL);
                return;
            }
            mAlertDialog.dismiss();
            if (mListener != null) mListener.onClick(true, value);
        }
    }
}
