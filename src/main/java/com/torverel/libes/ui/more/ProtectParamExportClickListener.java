/*
 * Handles the export button of ProtectParamActivity. Each click builds a join point from a static
 * part prepared once when the class loads and passes the click to FastClickFilterAspect.
 * onClickBody asks for write access to external storage and exports only once that is granted.
 */
package com.torverel.libes.ui.more;

import android.view.View;

import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.torverel.libbase.utils.ContextHolder;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Export button handler for ProtectParamActivity. A click is passed to FastClickFilterAspect,
 * wrapped in ProtectParamExportClickClosure with this listener, the view and the join point.
 */
class ProtectParamExportClickListener implements View.OnClickListener {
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
        Factory factory = new Factory("ProtectParamActivity.java", ProtectParamExportClickListener.class);
        pointcut = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libes.ui.more.ProtectParamExportClickListener", "android.view.View", "view", "", "void"), 126);
    }

    ProtectParamExportClickListener(ProtectParamActivity activity) {
        this.activity = activity;
    }

    /**
     * A denial is ignored with no message. A grant exports the items the fragment holds at that
     * moment, which may still be partly read if a refresh is running.
     */
    static final void onClickBody(final ProtectParamExportClickListener listener, View v, JoinPoint joinPoint) {
        ContextHolder.requestPermission(listener.activity, "android.permission.WRITE_EXTERNAL_STORAGE", new ContextHolder.PermissionCallback() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                // Goes through the static exportMenuItems because exportReport is private to the
                // activity.
                ProtectParamActivity.exportMenuItems(listener.activity, listener.activity.paramListFragment.getMenuItems());
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
            }
        });
    }

    /**
     * The array order must match the order in which the closure hands its state to onClickBody.
     */
    @Override
    public void onClick(View view) {
        JoinPoint joinPoint = Factory.makeJP(pointcut, this, this, view);
        FastClickFilterAspect instance = FastClickFilterAspect.getInstance();
        Object[] objArr = new Object[]{this, view, joinPoint};
        instance.filterRunSystemClick(new ProtectParamExportClickClosure(objArr).linkClosureAndJoinPoint(69648));
    }
}
