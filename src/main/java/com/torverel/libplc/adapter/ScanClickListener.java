/*
 * Handles a tap on a serial row's scan icon. onClick wraps the listener, view and a new join point
 * in a ScanClickClosure for FastClickFilterAspect.filterRunSystemClick. handleClick runs only when
 * that closure is run, and then reports the row to onScanClick.
 */
package com.torverel.libplc.adapter;

import android.view.View;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class ScanClickListener implements View.OnClickListener {
    final SnInputAdapter adapter;

    ScanClickListener(SnInputAdapter snInputAdapter) {
        adapter = snInputAdapter;
    }

    static {
        initJoinPoint();
    }
    /**
     * Without an initializer, this field keeps the value the static block above gives it.
     */
    private static JoinPoint.StaticPart joinPoint;

    // Static part of the onClick join point handed to the click aspect
    private static void initJoinPoint() {
        Factory factory = new Factory("SnInputAdapter.java", ScanClickListener.class);
        joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libplc.adapter.ScanClickListener", "android.view.View", "v", "", "void"), 111);
    }

    @Override
    public void onClick(View v) {
        JoinPoint _jp = Factory.makeJP(joinPoint, this, this, v);
        FastClickFilterAspect aspectOf = FastClickFilterAspect.getInstance();
        Object[] objArr = new Object[]{this, v, _jp};
        aspectOf.filterRunSystemClick(new ScanClickClosure(objArr).linkClosureAndJoinPoint(69648));
    }

    static final void handleClick(ScanClickListener scanClickListener, View view, JoinPoint joinPoint) {
        if (scanClickListener.adapter.listener != null) {
            // The row comes from the clicked view's tag, which SnInputAdapter.bindHolder sets to
            // the bound position.
            scanClickListener.adapter.listener.onScanClick((int) view.getTag());
        }
    }
}
