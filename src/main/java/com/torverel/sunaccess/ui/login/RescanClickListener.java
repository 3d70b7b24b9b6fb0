/*
 * A click on the rescan button becomes a JoinPoint for this listener's onClick, which goes, with
 * the listener and the view, into a closure handed to FastClickFilterAspect.filterFastClick.
 * handleRescan holds the click's effect: a new device search on the owning SplashActivity.
 */
package com.torverel.sunaccess.ui.login;

import android.view.View;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * The rescan button of the start screen (SplashActivity$4): searches for devices again.
 */
class RescanClickListener implements View.OnClickListener {

    /**
     * Built once in the static block below and shared by every click; onClick only adds the
     * listener and the view to it.
     */
    private static JoinPoint.StaticPart joinPoint = null;
    final SplashActivity activity;

    static {
        Factory factory = new Factory("SplashActivity.java", RescanClickListener.class);
        joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick",
                "com.torverel.sunaccess.ui.login.RescanClickListener", "android.view.View", "v", "", "void"), 0);
    }

    RescanClickListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        JoinPoint clickJoinPoint = Factory.makeJP(joinPoint, this, this, v);
        Object[] state = {this, v, clickJoinPoint};
        FastClickFilterAspect.getInstance().filterFastClick(new RescanClickClosure(state).linkClosureAndJoinPoint(69648));
    }

    static final void handleRescan(RescanClickListener listener, View v, JoinPoint joinPoint) {
        listener.activity.searchDevices();
    }
}
