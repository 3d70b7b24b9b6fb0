/*
 * Reports the result of setting a parameter, with toasts for success and with failure toasts
 * chosen by an integer error code, and opens select and edit dialogs that write a confirmed value
 * into a row view. A row is a ViewGroup whose child 0 holds the label text and whose child 1 holds
 * the shown value. The dialogs pass the label to showSetSuccess or showSetFailure and then call
 * the optional callback.
 */
package com.torverel.libbase.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torverel.libbase.widget.EditAlertDialog;
import com.torverel.libbase.widget.SelectAlertDialog;
import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;

public class SettingUtils {
    private static boolean enabled = true;

    /**
     * Codes 1 to 4 append the matching failure string to txt, and any other code, 0 included,
     * appends the uninitialized string. This toasts through Toast with the caller's context, so it
     * does not cancel a toast shown by ToastUtils.
     */
    public static void showSetFailureToast(Context context, String txt, int errorCode) {
        int errorValue = errorCode;
        if (errorValue == 1) {
            Toast.makeText(context, txt + context.getString(R.string.I18N_COMMON_PARAM_SET_FAILURE1), Toast.LENGTH_SHORT).show();

        } else if (errorValue == 2) {
            Toast.makeText(context, txt + context.getString(R.string.I18N_COMMON_PARAM_SET_FAILURE2), Toast.LENGTH_SHORT).show();

        } else if (errorValue == 3) {
            Toast.makeText(context, txt + context.getString(R.string.I18N_COMMON_PARAM_SET_FAILURE3), Toast.LENGTH_SHORT).show();

        } else if (errorValue == 4) {
            Toast.makeText(context, txt + context.getString(R.string.I18N_COMMON_PARAM_SET_FAILURE4), Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(context, txt + context.getString(R.string.I18N_COMMON_PARAM_UNINITIALIZED), Toast.LENGTH_SHORT).show();
        }
    }

    private static int lastResult;

    /**
     * Child 0 of view must be a TextView, or the cast throws.
     */
    public static void setStatusText(Context context, ViewGroup view, int resId) {
        TextView textView = (TextView) view.getChildAt(0);
        textView.setText(ResourceStrings.getStringById(resId));
    }

    /**
     * Both overloads show the same success toast, and context and txt do not change it.
     */
    public static void showSetSuccess(Context context, String txt) {
        ToastUtils.showToast(R.string.I18N_COMMON_SET_SUCCESSFULLY);
    }

    public static void showSetSuccess() {
        ToastUtils.showToast(R.string.I18N_COMMON_SET_SUCCESSFULLY);
    }

    public static void showSetFailed() {
        ToastUtils.showToast(R.string.I18N_COMMON_SET_FAILED);
    }

    /**
     * Codes 1 to 4 map to the parameter failure strings, 200 to the timeout string, -100, -200 and
     * -500 to the Bluetooth and connection strings, and any other code to the generic failure. txt
     * matters only for code 4: when it equals the current-transformer range label, the range error
     * tip is shown instead.
     */
    public static void showSetFailure(Context context, String txt, int errorCode) {

        int errorValue = errorCode;
        if (errorValue == 1) {
            ToastUtils.showToast(R.string.I18N_COMMON_PARAM_SET_FAILURE1);

        } else if (errorValue == 2) {
            ToastUtils.showToast(R.string.I18N_COMMON_PARAM_SET_FAILURE2);

        } else if (errorValue == 3) {
            ToastUtils.showToast(R.string.I18N_COMMON_PARAM_SET_FAILURE3);

        } else if (errorValue == 4) {
            //修改电流变比需要特殊处理：超出范围时提示为取值范围错误
            if (ResourceStrings.getStringById(R.string.I18N_COMMON_CURRENT_TRANSFORMER_RANGE).equals(txt)) {
                ToastUtils.showToast(R.string.I18N_COMMON_CURRENT_TRANSFORMER_ERROR_TIPS);
            } else {
                ToastUtils.showToast(R.string.I18N_COMMON_PARAM_SET_FAILURE4);
            }
        } else if (errorValue == 200) {
            ToastUtils.showToast(R.string.I18N_COMMON_PARAM_TIME_OUT);
        } else if (errorValue == -100) {
            ToastUtils.showToast(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED);
        } else if (errorValue == -200) {
            ToastUtils.showToast(R.string.I18N_COMMON_TOAST_BLUETOOTH_DATA);
        } else if (errorValue == -500) {
            ToastUtils.showToast(R.string.I18N_COMMON_TOAST_CONNECTION_FAIL);
        } else {
            ToastUtils.showToast(R.string.I18N_COMMON_SET_FAILED);
        }
    }

    /**
     * 展示选择弹窗
     */
    public static void showSelectDialog(final Context context, final View view, String title, SelectCallback callback) {

        final ViewGroup vg1 = (ViewGroup) view;
        final TextView textView = (TextView) vg1.getChildAt(0);
        final String currentText = textView.getText().toString();
        // Stays at -1 when the tag is null or not an Integer, because the unboxing cast throws in
        // both cases and the catch keeps the default.
        int selectItem = -1;
        try {
            selectItem = (int) view.getTag();
        } catch (Exception e) {

        }
        // On success the chosen text goes into child 1 and val becomes the tag, so the next dialog
        // opens with that item preselected; on failure val is read as an error code.
        new SelectAlertDialog(context, title, selectItem, currentText, new SelectAlertDialog.OnItemClickListener() {
            @Override
            public void onClick(String text, int val, boolean ret) {
                if (ret) {
                    TextView valueTv = (TextView) vg1.getChildAt(1);
                    valueTv.setText("" + text);
                    view.setTag(val);
                    showSetSuccess(context, currentText);
                } else {
                    showSetFailure(context, currentText, val);
                }
                if (callback != null) {
                    callback.onSelected(ret, text, val);
                }
            }
        }).show();
    }

    /**
     * The editor is prefilled with the tag's string form, or with an empty string when the tag is
     * null.
     */
    public static void showEditDialog(final Context context, final View view, String unit, EditCallback callback) {
        String current = "";
        try {
            if (view.getTag() != null) {
                current = view.getTag().toString();
            }
        } catch (Exception e) {
        }
        final ViewGroup vg1 = (ViewGroup) view;
        final TextView textView = (TextView) vg1.getChildAt(0);
        final String currentText = textView.getText().toString();

        new EditAlertDialog(context, unit, current, currentText, new EditAlertDialog.OnButtonClickListener() {
            @Override
            public void onClick(boolean ok, String etText, String unit) {
                if (ok) {
                    TextView et = (TextView) vg1.getChildAt(1);
                    // Shows the formatted number followed by the unit; the tag is not updated, so
                    // the next edit still opens with the old tag value.
                    et.setText(NumberFormatUtils.formatNumberString(etText) + unit);
                    showSetSuccess(context, currentText);
                } else {
                    // On failure etText carries the error code as text; text that does not parse,
                    // such as an empty string, leaves code 0, which showSetFailure turns into the
                    // generic failure toast.
                    int code = 0;
                    try {
                        code = Integer.parseInt(etText);
                    } catch (NumberFormatException e) {//for case like ""
                    }
                    showSetFailure(context, currentText, code);
                }
                if (callback != null) {
                    callback.onEdited(ok, etText, unit);
                }
            }
        }).show();
    }

    /**
     * Called after the dialog's toast, with the dialog's result, its raw text and the unit.
     */
    public interface EditCallback {
        void onEdited(boolean ok, String etText, String unit);
    }

    public interface SelectCallback {
        void onSelected(boolean ret, String text, int val);
    }
}
