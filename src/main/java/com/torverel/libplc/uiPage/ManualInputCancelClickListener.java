/*
 * Handles the cancel button of the manual input dialog by way of FastClickFilterAspect. onClick
 * wraps the listener, the view and a per-click join point in a ManualInputCancelClickClosure,
 * whose run calls handleClick, and handleClick has the owning PlcBaseScanActivity close its input
 * dialog.
 */
package com.torverel.libplc.uiPage;

import android.view.View;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Cancel button listener for the manual input dialog.
 */
class ManualInputCancelClickListener implements View.OnClickListener {
    /**
     * Set by initJoinPoints in the static block, which runs before any instance exists, so onClick
     * never reads it as null.
     */
    private static JoinPoint.StaticPart onClickJoinPoint = null;

    private static void initJoinPoints() {
        Factory factory = new Factory("PlcBaseScanActivity.java", ManualInputCancelClickListener.class);
        onClickJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onClick", "com.torverel.libplc.uiPage.ManualInputCancelClickListener", "android.view.View", "v", "", "void"),
                312);
    }
    
    static {
        initJoinPoints();
    }

    @Override
    public void onClick(View v) {
        // The array order listener, view, join point matches the indices that
        // ManualInputCancelClickClosure.run casts.
        ManualInputCancelClickClosure clickClosure = new ManualInputCancelClickClosure(
                new Object[]{this, v, Factory.makeJP(onClickJoinPoint, this, this, v)});
        // Uses the same fast-click routing as PlcBaseScanActivity.onClick.
        FastClickFilterAspect.getInstance().filterRunSystemClick(clickClosure.linkClosureAndJoinPoint(69648));
    }

    final PlcBaseScanActivity activity;

    ManualInputCancelClickListener(PlcBaseScanActivity activity) {
        this.activity = activity;
    }

    /**
     * Only the activity is used; v and p are ignored.
     */
    static final void handleClick(final ManualInputCancelClickListener listener, final View v, final JoinPoint p) {
        // Closes the dialog and re-enables scan results without delivering any input.
        listener.activity.dismissDialogAndResume(listener.activity.inputDialog);
    }

}
