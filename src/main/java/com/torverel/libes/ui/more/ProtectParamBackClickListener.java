/*
 * Handles the back button of ProtectParamActivity. Each click builds a join point from a static
 * part prepared once when the class loads, and passes the click to FastClickFilterAspect.
 * onClickBody then finishes the activity, ignoring the view and the join point.
 */
package com.torverel.libes.ui.more;

import android.view.View;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Back button handler for ProtectParamActivity. A click is passed to FastClickFilterAspect,
 * wrapped in ProtectParamBackClickClosure with this listener, the view and the join point in that
 * order.
 */
class ProtectParamBackClickListener implements View.OnClickListener {
    private static JoinPoint.StaticPart pointcut = null;
    final ProtectParamActivity activity;

    static {
        initPointcut();
    }

    /**
     * Names the public void onClick(View view) signature of this listener class for the join point
     * static part.
     */
    private static void initPointcut() {
        Factory factory = new Factory("ProtectParamActivity.java", ProtectParamBackClickListener.class);
        pointcut = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onClick", "com.torverel.libes.ui.more.ProtectParamBackClickListener", "android.view.View", "view", "", "void"),
                        119);//行号
    }

    ProtectParamBackClickListener(ProtectParamActivity activity) {
        this.activity = activity;
    }

    static final void onClickBody(ProtectParamBackClickListener listener, View v, JoinPoint joinPoint) {
        listener.activity.finish();//导致 activity 退出
    }

    /**
     * The array order must match the order in which the closure hands its state to onClickBody.
     */
    @Override
    public void onClick(View view) {
        JoinPoint joinPoint = Factory.makeJP(pointcut, this, this, view);
        FastClickFilterAspect instance = FastClickFilterAspect.getInstance();
        Object[] objArr = new Object[]{this, view, joinPoint};
        instance.filterRunSystemClick(new ProtectParamBackClickClosure(objArr).linkClosureAndJoinPoint(69648));
    }
}
