/*
 * Holds the settings that InputDialogBuilder.create reads, with setters that return this so calls
 * can be chained. It starts with both button texts loaded from the app's string resources and
 * cancelable and touch-outside cancel both true. Colours and icon start at -1, meaning not set.
 */
package com.torverel.libplc.dialog;

import android.content.res.Resources;

import com.torverel.libbase.app.BaseApp;
import com.torverel.resourcelib.R;

public class InputDialogConfig {

    private String title;

    private String confirmText;

    private String cancelText;

    private boolean cancelable = true;

    private boolean touchOutsideCancelable = true;


    /**
     * These colour and icon ids use -1 as "not set", because the builder only applies values above
     * zero.
     */
    private int confirmColor = -1;

    private int cancelColor = -1;
    private int iconRes = -1;

    /**
     * Reads strings through BaseApp's application, so that application must exist before any
     * config is built. Since both button texts start non-null, the builder shows both buttons.
     */
    public InputDialogConfig() {
        Resources resources = BaseApp.getApplication().getResources();
        confirmText = resources.getString(R.string.I18N_COMMON_DETERMINE);
        cancelText = resources.getString(R.string.I18N_COMMON_CANCLE);
    }

    public String getTitle() {
        return title;
    }

    public InputDialogConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getConfirmText() {
        return confirmText;
    }

    public String getCancelText() {
        return cancelText;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public InputDialogConfig setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public boolean isTouchOutsideCancelable() {
        return touchOutsideCancelable;
    }

    public InputDialogConfig  setTouchOutsideCancelable(boolean touchOutsideCancelable) {
        this.touchOutsideCancelable = touchOutsideCancelable;
        return this;
    }

    public int getConfirmColor() {
        return confirmColor;
    }

    public int getCancelColor() {
        return cancelColor;
    }

    public InputDialogConfig setCancelColor(int cancelColor) {
        this.cancelColor = cancelColor;
        return this;
    }

    public int getIconRes() {
        return iconRes;
    }


}
