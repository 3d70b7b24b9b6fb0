/*
 * Handles the confirm button of the manual-input dialog in PlcBaseScanActivity. onClick wraps each
 * click in an AspectJ join point and a ManualInputConfirmClickClosure and hands it to
 * FastClickFilterAspect. handleClick reads the dialog's text and checks it with the activity's
 * validateInput; on success it reports the text to onCodeResult and closes the dialog.
 */
package com.torverel.libplc.uiPage;

import android.view.View;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class ManualInputConfirmClickListener implements View.OnClickListener {
    /**
     * Built once by the static initializer and reused for every click; only the dynamic join point
     * in onClick is made per click.
     */
    private static JoinPoint.StaticPart onClickJoinPoint = null;

    static {
        initJoinPoints();
    }
    
    private static void initJoinPoints() {
        Factory factory = new Factory("PlcBaseScanActivity.java", ManualInputConfirmClickListener.class);
        onClickJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onClick", "com.torverel.libplc.uiPage.ManualInputConfirmClickListener", "android.view.View", "v", "", "void"),
                318);
    }

    @Override
    public void onClick(View v) {
        ManualInputConfirmClickClosure clickClosure = new ManualInputConfirmClickClosure(
                new Object[]{this, v, Factory.makeJP(onClickJoinPoint, this, this, v)});
        FastClickFilterAspect.getInstance().filterRunSystemClick(clickClosure.linkClosureAndJoinPoint(69648));
    }

    final PlcBaseScanActivity activity;

    ManualInputConfirmClickListener(PlcBaseScanActivity activity) {
        this.activity = activity;
    }

    static final void handleClick(final ManualInputConfirmClickListener listener, final View v, final JoinPoint p) {
        // The text is trimmed before validation, so " ab12 " reaches validateInput and
        // onCodeResult as "ab12".
        String input = listener.activity.inputEditText.getText().toString().trim();
        // A rejected input leaves the dialog open and the scanner's result gate closed. An
        // accepted one is passed with isFromScan false, and dismissDialogAndResume reopens the
        // gate.
        if (listener.activity.validateInput(input)) {
            listener.activity.onCodeResult(input, false);
            listener.activity.dismissDialogAndResume(listener.activity.inputDialog);
        }
    }
}
