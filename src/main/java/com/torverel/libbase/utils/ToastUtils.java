/*
 * Shows short or long toasts on the application context held by BaseApp. The last toast is kept in
 * a static field, so each new toast cancels the one before it instead of waiting behind it. The
 * int overload resolves a string resource and then goes through showShortToast.
 */
package com.torverel.libbase.utils;

import android.widget.Toast;

import com.torverel.libbase.app.BaseApp;

public class ToastUtils {
    /**
     * The most recent toast from any method here, shared so that the next call can cancel it.
     */
    private static Toast toast;

    public static void showToast(int sourceId) {
        showShortToast(BaseApp.getApplication().getString(sourceId));
    }
    public static void showToast(String text) {
        if ( toast != null )
            toast.cancel();
        toast = Toast.makeText(BaseApp.getApplication(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * @param msg 传入字符串
     */
    public static void showShortToast(String msg) {
        if ( toast != null )
            toast.cancel();
        toast = Toast.makeText(BaseApp.getApplication(), msg, Toast.LENGTH_SHORT);
        toast.setText(msg);
        toast.show();
    }

    /**
     * 长时间弹出Toast提示信息
     */
    public static void showLongToast(String text) {
        if ( toast != null )
            toast.cancel();
        toast = Toast.makeText(BaseApp.getApplication(), text, Toast.LENGTH_LONG);
        toast.setText(text);
        toast.show();
    }

}
