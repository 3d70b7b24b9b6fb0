/*
 * Builds, shows and returns an alert dialog with a text input field, taking its title, icon,
 * button texts, colours and cancel rules from an InputDialogConfig. The create method inflates the
 * layout, fills or hides each part from the config, then calls show, and only then styles the
 * window through styleWindow. The returned dialog is already on screen.
 */
package com.torverel.libplc.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torverel.libplc.R;

public class InputDialogBuilder {

    /**
     * Must get the dialog's own cancel view, because the pre-draw hook set here reads that view's
     * line count. The width is the smaller of 80% of the screen width and 80% of the screen
     * height, so it fits either orientation: on 1080x2400 pixels it is min(864, 1920) = 864, and
     * on 2400x1080 it is also 864.
     */
    private static void styleWindow(Context context, AlertDialog dialog, TextView cancelView) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.libplc_shape_radius12);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = Math.min((int) (0.8f * context.getResources().getDisplayMetrics().widthPixels),
                    (int) (0.8f * context.getResources().getDisplayMetrics().heightPixels));
            window.setAttributes(layoutParams);
            // Clearing this flag lets the input field take focus for the soft keyboard. The
            // soft-input mode then shows the keyboard when the window opens, and pans the window
            // rather than resizing it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            // Center the cancel text once it is laid out on a single line
            cancelView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The line count is only known once the text has been laid out, which is why
                    // this check waits for the first pre-draw. Text that wraps onto more lines
                    // keeps the gravity from the layout.
                    if (cancelView.getLineCount() == 1) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cancelView.getLayoutParams();
                        params.gravity = Gravity.CENTER;
                        cancelView.setLayoutParams(params);
                    }
                    // Removing the listener makes the check run only on the first draw, and
                    // returning true lets that draw go ahead.
                    cancelView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });
        }
    }


    /**
     * The colour and icon values are read as resource ids, and each is applied only when it is
     * above zero. A null title or button text hides that part of the dialog.
     */
    public static AlertDialog create(final Context context, InputDialogConfig config) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert);
        View customView = LayoutInflater.from(context).inflate(R.layout.libplc_alert_dialog_input, null);
        TextView title = customView.findViewById(R.id.title);
        ImageView iconIv = customView.findViewById(R.id.icon);
        EditText editText = customView.findViewById(R.id.et_input);
        TextView okView = customView.findViewById(R.id.confirm);
        TextView cancelView = customView.findViewById(R.id.cancel);
        View lineVerticalView = customView.findViewById(R.id.line_vertical);

        // The config's default of -1 fails this check, so the colour from the layout is kept.
        if (config.getCancelColor() > 0) {
            cancelView.setTextColor(context.getResources().getColor(config.getCancelColor()));
        }

        if (config.getConfirmColor() > 0) {
            okView.setTextColor(context.getResources().getColor(config.getConfirmColor()));
        }
        // Only null hides the title; an empty string keeps the title view visible but blank.
        if (config.getTitle() == null) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(config.getTitle());
        }
        // The icon is made visible only here, so without a positive resource id its visibility
        // stays as the layout sets it.
        if (config.getIconRes() > 0) {
            iconIv.setImageResource(config.getIconRes());
            iconIv.setVisibility(View.VISIBLE);
        }

        // Hiding either button also hides the vertical divider between them, so a lone button has
        // no stray line beside it.
        if (config.getConfirmText() == null) {
            okView.setVisibility(View.GONE);
            lineVerticalView.setVisibility(View.GONE);
        } else {
            okView.setText(config.getConfirmText());
        }

        if (config.getCancelText() == null) {
            cancelView.setVisibility(View.GONE);
            lineVerticalView.setVisibility(View.GONE);
        } else {
            cancelView.setText(config.getCancelText());
        }

        builder.setView(customView);
        builder.setCancelable(config.isCancelable());
        AlertDialog dialog = builder.create();
        // A true value here would also make a dialog that is not cancelable cancelable again
        dialog.setCanceledOnTouchOutside(config.isCancelable() && config.isTouchOutsideCancelable());
        dialog.show();
        // Window styling is applied only after show, and the cancel view's pre-draw hook then
        // fires on its first draw.
        styleWindow(context, dialog, cancelView);

        return dialog;
    }

}
