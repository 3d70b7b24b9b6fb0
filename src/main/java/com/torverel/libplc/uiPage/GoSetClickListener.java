/*
 * Routes a click on the no-data view's settings link through FastClickFilterAspect. onClick packs
 * the listener, the view and a join point into a GoSetClickClosure, and the closure's run calls
 * onClickImpl, which opens the activity's settings.
 */
package com.torverel.libplc.uiPage;

import android.view.View;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Click listener of the "go set" link in the no-data view: opens the settings.
 */
class GoSetClickListener implements View.OnClickListener {
    /**
     * Built once in the static block and shared by every click; onClick makes a fresh join point
     * from it each time.
     */
    private static JoinPoint.StaticPart onClickJoinPoint = null;

    static {
        Factory factory = new Factory("BatteryBoardDetailActivity.java", GoSetClickListener.class);
        onClickJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onClick", "com.torverel.libplc.uiPage.GoSetClickListener", "android.view.View", "v", "", "void"),
                786);
    }

    final BatteryBoardDetailActivity activity;

    GoSetClickListener(BatteryBoardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Uses the same fast-click routing as BatteryBoardDetailActivity.onClick.
        FastClickFilterAspect.getInstance().filterRunSystemClick(new GoSetClickClosure(
                new Object[]{this, v, Factory.makeJP(onClickJoinPoint, this, this, v)}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Called from GoSetClickClosure.run; the view and the join point are not used here.
     */
    static final void onClickImpl(final GoSetClickListener listener, final View v, final JoinPoint joinPoint) {
        listener.activity.openSettings();
    }
}
