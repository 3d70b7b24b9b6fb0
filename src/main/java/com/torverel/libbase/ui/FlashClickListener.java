/*
 * Handles taps on the scanner's flash icon by wrapping each click in an AspectJ join point and
 * passing it through a fast-click filter before toggling the torch on the owning
 * ScanQRCodeActivity. The static join point part is built once when the class loads, onClick
 * combines it with the current view, and guardClick decides whether handleClick runs. Because
 * ScanQRCodeActivity attaches this listener to an ImageView, which is not a ViewGroup, the
 * run-system branch never matches there and only the fast-click check applies.
 */
package com.torverel.libbase.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;

class FlashClickListener implements View.OnClickListener {
    private static JoinPoint.StaticPart joinPoint = null;
    final ScanQRCodeActivity activity;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("ScanQRCodeActivity.java",FlashClickListener.class);
        joinPoint = factory.makeSJP("method-execution",factory.makeMethodSig("1","onClick","com.torverel.libbase.ui.FlashClickListener","android.view.View","v","","void"),122);
    }

    @Override
    public void onClick(View v) {
        JoinPoint clickJoinPoint = Factory.makeJP(joinPoint,this,this,v);
        FastClickFilterAspect aspectOf = FastClickFilterAspect.getInstance();
        this.guardClick(this,v,clickJoinPoint,aspectOf,(ProceedingJoinPoint)clickJoinPoint);
    }

    /**
     * 过滤快速重复点击，"运行系统"按钮不受限制
     */
    private static final void guardClick(FlashClickListener listener,View view,
                                         JoinPoint clickJoinPoint,
                                         FastClickFilterAspect aspect,
                                         ProceedingJoinPoint proceedingJoinPoint) {
        try {
            // A view group whose first of three children shows the run-system text skips the
            // rapid-click check and always proceeds.
            if (proceedingJoinPoint.getArgs()[0] instanceof ViewGroup) {
                ViewGroup vArgs = (ViewGroup)proceedingJoinPoint.getArgs()[0];
                if (vArgs.getChildCount() == 3 && vArgs.getChildAt(0) instanceof TextView) {
                    TextView textView = (TextView) vArgs.getChildAt(0);
                    if (ResourceStrings.getStringById(R.string.I18N_COMMON_RUN_SYSTEM).equals(textView.getText().toString())) {
                        handleClick(listener,view,proceedingJoinPoint);
                        return;
                    }
                }
            }

            // Any other click is dropped when FastClickChecker reports that it came too soon after
            // the previous one.
            if (!FastClickChecker.isFastClick()) {
                handleClick(listener,view,proceedingJoinPoint);
            }
        } catch (Throwable throwable) {
            // Any failure, including one thrown from toggleFlash, is printed and swallowed so the
            // click never propagates an exception.
            throwable.printStackTrace();
        }
    }

    FlashClickListener(ScanQRCodeActivity activity) {
        this.activity = activity;
    }

    private static final void handleClick(FlashClickListener listener,View view,JoinPoint clickJoinPoint) {
        listener.activity.toggleFlash();
    }

}
