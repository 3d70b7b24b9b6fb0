/*
 * Handles the OK button of the single-permission rationale dialog: it dismisses the dialog and
 * lets Dexter continue the pending request through the stored token. A static join point
 * describing onClick is created once, when the class loads. Each click wraps the dialog and button
 * index in a runtime join point and sends it to onClickAdvice, which runs the continue step.
 */
package com.torverel.libbase.utils;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.karumi.dexter.PermissionToken;
import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

class SinglePermissionOkListener implements DialogInterface.OnClickListener {
    /**
     * AspectJ 静态连接点
     */
    private static JoinPoint.StaticPart joinPoint = null;
    /**
     * The token Dexter passed to the rationale callback; continuing it lets the request go on.
     */
    final PermissionToken token;
    final SinglePermissionListener outer;

    static {
        makeJoinPoints();
    }

    private static void makeJoinPoints() {
        Factory factory = new Factory("PermissionUtils.java", SinglePermissionOkListener.class);
        joinPoint = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig(
                "1", "onClick", "com.torverel.libbase.utils.SinglePermissionOkListener", "android.content.DialogInterface:int", "dialog:which", "",
                "void"), 90);
    }

    SinglePermissionOkListener(SinglePermissionListener outer, PermissionToken token) {
        this.outer = outer;
        this.token = token;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        JoinPoint joinPoint = Factory.makeJP(SinglePermissionOkListener.joinPoint, this, this, dialog, Conversions.intObject(which));
        onClickAdvice(this, dialog, which, joinPoint, FastClickFilterAspect.getInstance(), (ProceedingJoinPoint) joinPoint);
    }

    private static final void onClickAdvice(SinglePermissionOkListener permissionOkListener, DialogInterface dialog, int which, JoinPoint joinPoint, FastClickFilterAspect aspect, ProceedingJoinPoint proceedingJoinPoint) {
        try {
            // A first argument that is a ViewGroup with three children, the first a TextView
            // showing the I18N_COMMON_RUN_SYSTEM text, is continued straight away without asking
            // FastClickChecker.
            if (proceedingJoinPoint.getArgs()[0] instanceof ViewGroup) {
                ViewGroup container = (ViewGroup) proceedingJoinPoint.getArgs()[0];
                if (container.getChildCount() == 3) {
                    if (container.getChildAt(0) instanceof TextView) {
                        TextView textView = (TextView) container.getChildAt(0);
                        if (ResourceStrings.getStringById(R.string.I18N_COMMON_RUN_SYSTEM).equals(textView.getText().toString())) {
                            continuePermissionRequestAndDismiss(permissionOkListener, dialog, which, proceedingJoinPoint);
                            return;
                        }
                    }

                }

            }
            // Either branch dismisses and continues, so every click that reaches this point
            // resumes the request, fast or not.
            if (!FastClickChecker.isFastClick()) {
                continuePermissionRequestAndDismiss(permissionOkListener, dialog, which, proceedingJoinPoint);
            } else {
                continuePermissionRequestAndDismiss(permissionOkListener, dialog, which, proceedingJoinPoint);
            }
        } catch (Throwable throwable) {
            // Any Throwable is only printed, so it never escapes onClick.
            throwable.printStackTrace();
        }
    }


    private static final void continuePermissionRequestAndDismiss(SinglePermissionOkListener permissionOkListener, DialogInterface dialog, int which, JoinPoint joinPoint) {
        dialog.dismiss();
        permissionOkListener.token.continuePermissionRequest();
    }

}
