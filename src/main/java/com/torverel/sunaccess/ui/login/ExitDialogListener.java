/*
 * Sends the exit dialog's confirm click through FastClickFilterAspect.filterFastClick.
 * ExitDialogClosure unpacks the state and calls handleDismissAndExit, which closes the dialog, has
 * SplashActivity disconnect, and then has BaseApp finish all activities.
 */
package com.torverel.sunaccess.ui.login;

import android.content.DialogInterface;

import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * The confirm button of the exit dialog (SplashActivity$25): closes the link and every screen.
 */
class ExitDialogListener implements DialogInterface.OnClickListener {

    private static JoinPoint.StaticPart joinPoint = null;
    final SplashActivity activity;

    static {
        Factory factory = new Factory("SplashActivity.java", ExitDialogListener.class);
        joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick",
                "com.torverel.sunaccess.ui.login.ExitDialogListener", "android.content.DialogInterface:int", "dialog:which", "", "void"), 0);
    }

    ExitDialogListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        JoinPoint clickJoinPoint = Factory.makeJP(joinPoint, this, this, dialog, Conversions.intObject(which));
        // The order listener, dialog, boxed which, join point matches the slot indices that
        // ExitDialogClosure.run reads.
        Object[] state = {this, dialog, Conversions.intObject(which), clickJoinPoint};
        FastClickFilterAspect.getInstance().filterFastClick(new ExitDialogClosure(state).linkClosureAndJoinPoint(69648));
    }

    /**
     * The which index and the join point are not used, so any button routed here exits.
     */
    static final void handleDismissAndExit(ExitDialogListener listener, DialogInterface dialog, int which, JoinPoint joinPoint) {
        // The steps run in this order: the dialog is dismissed, then the link is closed, and then
        // the activities that host the dialog are finished.
        dialog.dismiss();
        listener.activity.disconnect();
        BaseApp.finishAllActivities();
    }
}
