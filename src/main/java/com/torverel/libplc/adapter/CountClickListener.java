/*
 * Handles a click on a series row's count field. onClick puts the listener, view and a new join
 * point into a CountClickClosure and passes it to FastClickFilterAspect.filterRunSystemClick.
 * handleClick runs only when that closure is run, and it turns the holder's adapter position into
 * a series index for onCountClick.
 */
package com.torverel.libplc.adapter;

import android.view.View;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class CountClickListener implements View.OnClickListener {

    final EditSeriesAdapter adapter;
    final EditSeriesAdapter.SeriesViewHolder holder;

    CountClickListener(EditSeriesAdapter adapter, EditSeriesAdapter.SeriesViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    static {
        initJoinPoint();
    }
    /**
     * Declared without an initializer, so the value set by the static block above survives class
     * initialization.
     */
    private static JoinPoint.StaticPart joinPoint;

    // Static part of the onClick join point handed to the click aspect
    private static void initJoinPoint() {
        Factory factory = new Factory("EditSeriesAdapter.java", CountClickListener.class);
        joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libplc.adapter.CountClickListener", "android.view.View", "v", "", "void"), 91);
    }

    @Override
    public void onClick(View v) {
        JoinPoint _jp = Factory.makeJP(joinPoint, this, this, v);
        FastClickFilterAspect aspectOf = FastClickFilterAspect.getInstance();
        Object[] objArr = new Object[]{this, v, _jp};
        aspectOf.filterRunSystemClick(new CountClickClosure(objArr).linkClosureAndJoinPoint(69648));

    }

    static final void handleClick(CountClickListener cl, View view, JoinPoint joinPoint) {
        int position = cl.holder.getAdapterPosition();
        // A negative adapter position means the holder has no row, and the click is dropped. With
        // offset 1, adapter position 3 reports index 2.
        if (cl.adapter.listener != null && position >= 0) {
            cl.adapter.listener.onCountClick(position - cl.adapter.offset);
        }
    }
}
