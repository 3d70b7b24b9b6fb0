package com.zyyoona7.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Stand-in for EasyPopup (the library is not served): an android.widget.PopupWindow with the
 * content view, size, animation, focus and background dim that the caller gives.
 */
public class EasyPopup {
    private final Context context;
    private final PopupWindow popupWindow;
    private boolean backgroundDimEnable;
    private float dimValue = 0.7f;

    public EasyPopup(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(context);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public EasyPopup setContentView(View contentView) {
        popupWindow.setContentView(contentView);
        return this;
    }

    /** Lets the popup take focus, and a touch outside it close it. */
    public EasyPopup setFocusAndOutsideEnable(boolean focusAndOutsideEnable) {
        popupWindow.setFocusable(focusAndOutsideEnable);
        popupWindow.setOutsideTouchable(focusAndOutsideEnable);
        return this;
    }

    public EasyPopup setBackgroundDimEnable(boolean backgroundDimEnable) {
        this.backgroundDimEnable = backgroundDimEnable;
        return this;
    }

    /** How dark the screen behind the popup gets, from 0 (not at all) to 1 (black). */
    public EasyPopup setDimValue(float dimValue) {
        this.dimValue = dimValue;
        return this;
    }

    public EasyPopup setWidth(int width) {
        popupWindow.setWidth(width);
        return this;
    }

    public EasyPopup setHeight(int height) {
        popupWindow.setHeight(height);
        return this;
    }

    public EasyPopup setAnimationStyle(int animationStyle) {
        popupWindow.setAnimationStyle(animationStyle);
        return this;
    }

    public EasyPopup createPopup() {
        // A background lets a touch outside the popup reach it on every API level.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return this;
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        popupWindow.showAtLocation(parent, gravity, x, y);
        if (backgroundDimEnable) {
            // The window that holds the popup dims what lies behind it.
            View window = popupWindow.getContentView().getRootView();
            if (window.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                params.dimAmount = dimValue;
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(window, params);
            }
        }
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
