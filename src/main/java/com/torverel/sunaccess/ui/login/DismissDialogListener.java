/*
 * Sends the exit dialog's cancel click through FastClickFilterAspect.filterFastClick. onClick
 * boxes the button index and packs it with the listener, the dialog and a join point into a
 * DismissDialogClosure, whose run unboxes it and calls handleDismiss.
 */
package com.torverel.sunaccess.ui.login;

import android.content.DialogInterface;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * The cancel button of the exit dialog (SplashActivity$24): only closes the dialog.
 */
class DismissDialogListener implements DialogInterface.OnClickListener {

    private static JoinPoint.StaticPart joinPoint = null;

    static {
        Factory factory = new Factory("SplashActivity.java", DismissDialogListener.class);
        joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick",
                "com.torverel.sunaccess.ui.login.DismissDialogListener", "android.content.DialogInterface:int", "dialog:which", "", "void"), 0);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The join point carries dialog and which as its arguments, with which boxed by
        // Conversions.intObject.
        JoinPoint clickJoinPoint = Factory.makeJP(joinPoint, this, this, dialog, Conversions.intObject(which));
        // Slot 2 holds the boxed index because DismissDialogClosure.run unboxes slot 2 with
        // Conversions.intValue; the join point must sit in slot 3.
        Object[] state = {this, dialog, Conversions.intObject(which), clickJoinPoint};
        FastClickFilterAspect.getInstance().filterFastClick(new DismissDialogClosure(state).linkClosureAndJoinPoint(69648));
    }

    static final void handleDismiss(DismissDialogListener listener, DialogInterface dialog, int which, JoinPoint joinPoint) {
        dialog.dismiss();
    }
}
