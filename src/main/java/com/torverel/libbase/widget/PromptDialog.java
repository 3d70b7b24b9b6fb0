/*
 * Shows a title-and-message confirmation dialog from an inflated layout and reports the user's
 * choice through one callback. The constructors only store their arguments. show() inflates the
 * layout, routes both buttons to this object's onClick and the dialog's cancel to onCancel, then
 * sizes the window. A button click passes a fast-click filter before handleClick dismisses the
 * dialog and calls the listener with true for confirm or false for cancel; a cancel by back press
 * or outside touch also reports false. withoutCancel() must be called before show(), since the
 * layout is chosen there.
 */
package com.torverel.libbase.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.elmelin.util.resources.ResourceStrings;
import com.torverel.resourcelib.R;

public class PromptDialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    private Context mContext;
    private String mTitle;
    private String mMsg;
    private OnButtonClickListener mListener;
    private AlertDialog mAlertDialog;
    private Button btnConfirm;
    private Button btnCancel;
    /**
     * Divider between the two buttons; it is hidden together with the cancel button when only
     * confirm is shown.
     */
    private View centerDiviview;
    private boolean isOnlyConfirm = false;

    private ImageView mIvDialogAlert;

    /**
     * Read only in show(), where it selects the alternate layout.
     */
    private boolean mWithoutCancel = false;

    /**
     * Leaves isOnlyConfirm false; msg must be non-null, because show() calls equals on it.
     */
    public PromptDialog(Context context, String title, String msg, OnButtonClickListener listener) {
        this.mContext = context;
        this.mTitle = title;
        this.mMsg = msg;
        this.mListener = listener;
    }

    public PromptDialog(Context context, String title, String msg, boolean isOnlyConfirm, OnButtonClickListener listener) {
        this.isOnlyConfirm = isOnlyConfirm;
        this.mTitle = title;
        this.mMsg = msg;
        this.mContext = context;
        this.mListener = listener;
    }

    /**
     * Returns this for chaining, e.g. new PromptDialog(...).withoutCancel().show().
     */
    public PromptDialog withoutCancel() {
        mWithoutCancel = true;
        return this;
    }

    @Override
    public void onClick(View v) {
        try {
            // A three-child row labelled with the run-system text is never filtered as a fast click
            if (v instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) v;
                if (group.getChildCount() == 3 && group.getChildAt(0) instanceof TextView) {
                    TextView firstChild = (TextView) group.getChildAt(0);
                    if (ResourceStrings.getStringById(R.string.I18N_COMMON_RUN_SYSTEM)
                            .equals(firstChild.getText().toString())) {
                        handleClick(v);
                        return;
                    }
                }
            }
            // Any other view is filtered, and a click judged too fast is dropped without any
            // feedback.
            if (!FastClickChecker.isFastClick()) {
                handleClick(v);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The button ids are compared, and the buttons are assigned only in show(), so this is
     * reachable only after show(); a view matching neither id does nothing.
     */
    private void handleClick(View v) {
        if (v.getId() == btnCancel.getId()) {
            mAlertDialog.dismiss();
            if (mListener != null) {
                mListener.onClick(false, 0);
            }
        } else if (v.getId() == btnConfirm.getId()) {
            mAlertDialog.dismiss();
            if (mListener != null) {
                mListener.onClick(true, 0);
            }
        }
    }

    /**
     * Runs only when the dialog is cancelled, not when handleClick dismisses it, so each button
     * press reports once and back or outside touch reports false, 0 like the cancel button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onClick(false, 0);
        }
    }

    public void show() {
        int layoutId = R.layout.libblebase_dialog_prompt;
        // The alternate layout must still contain every view id looked up below.
        if (mWithoutCancel) {
            layoutId = R.layout.libblebase_dialog_prompt_without_cancel;
        }
        View view = LayoutInflater.from(mContext).inflate(layoutId, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        mIvDialogAlert = (ImageView) view.findViewById(R.id.iv_dialog_prompt_alert);
        // The alert icon is shown only when the message exactly equals one of these six localized
        // strings, so a message built with extra text or in another language hides it.
        if (mMsg.equals(mContext.getString(R.string.I18N_COMMON_CONFIRM_OPEN)) || mMsg.equals(mContext.getString(R.string.I18N_COMMON_CONFIRM_CLOSE)) || mMsg.equals(mContext.getString(R.string.I18N_COMMON_PERFORM_PULL_ARC_SELF_TESTING)) || mMsg.equals(mContext.getString(R.string.I18N_COMMON_CLEAR_SELF_TEST_FAULT_TIPS)) || mMsg.equals(mContext.getString(R.string.I18N_COMMON_PROMPT_DEVELOP_ITEM)) || mMsg.equals(mContext.getString(R.string.I18N_COMMON_CONFIRM_HOT_STANDBY))) {
            mIvDialogAlert.setVisibility(View.VISIBLE);
        } else {
            mIvDialogAlert.setVisibility(View.GONE);
        }
        btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        centerDiviview = (View) view.findViewById(R.id.center_diviview);
        // Hides the cancel button and its divider, leaving confirm as the only choice.
        if (isOnlyConfirm) {
            btnCancel.setVisibility(View.GONE);
            centerDiviview.setVisibility(View.GONE);
        }

        // A null title becomes the localized prompt text and is stored back in the field.
        if (mTitle == null) {
            mTitle = ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT);
        }
        tvTitle.setText(mTitle);
        tvContent.setText(mMsg);
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        builder.setOnCancelListener(this);
        mAlertDialog = builder.create();
        // The window's attributes are read and changed after show(), once the dialog exists on
        // screen.
        mAlertDialog.show();

        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams lp = mAlertDialog.getWindow().getAttributes();
        // Five sixths of the screen width using integer division: 1080 px gives 1080 - 180 = 900,
        // and 1000 px gives 1000 - 166 = 834.
        lp.width = screenWidth - screenWidth / 6;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;   //此处可以设置dialog显示的位置为居中
        mAlertDialog.getWindow().setAttributes(lp);
    }

    public interface OnButtonClickListener {
        /**
         * 回调函数
         *
         * @param confirm 是否是确定按钮，true 说明是确定按钮，false说明不是确定按钮
         * @param which   0：默认选项
         */
        void onClick(boolean confirm, int which);
    }
}
