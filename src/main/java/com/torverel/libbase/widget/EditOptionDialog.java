/*
 * Shows a single-line text dialog pre-filled with the given options string and reports the choice
 * to OnButtonClickListener. Cancel closes the dialog and reports false with an empty string;
 * confirm reports true with the trimmed text, but only when that text is non-empty, otherwise it
 * shows a toast and stays open. show() must be called to display the dialog, which it then sizes
 * to five sixths of the screen width.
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
import android.widget.TextView;

import com.torverel.libbase.utils.ToastUtils;
import com.torverel.resourcelib.R;

public class EditOptionDialog implements View.OnClickListener {
    private String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private Button btnCancel;
    private Button btnConfirm;
    private EditText mEtInput;
    private AlertDialog mAlertDialog;
    private OnButtonClickListener mListener;

    public EditOptionDialog(Context context, String title, String options, OnButtonClickListener onButtonClickListener) {
        mContext = context;
        mListener = onButtonClickListener;
        View view = LayoutInflater.from(context).inflate(R.layout.libblebase_dialog_edit_option, null);
        TextView tv_title = view.findViewById(R.id.tv_title);
        btnConfirm = view.findViewById(R.id.btn_confirm);
        btnCancel = view.findViewById(R.id.btn_cancel);
        mEtInput = view.findViewById(R.id.et_input);
        // A null options string becomes an empty field.
        mEtInput.setText(options == null ? "" : options);
        tv_title.setText(title + "");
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
        // e.g. a 720 px wide screen gives 720 - 120 = 600 px.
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
            // The listener is optional; with none set, the buttons still close the dialog or
            // reject empty input.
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
        }
    }

    public interface OnButtonClickListener {
        /**
         * isConfirm is false only for cancel, where result is always the empty string.
         */
        void onClick(boolean isConfirm, String result);
    }
}
