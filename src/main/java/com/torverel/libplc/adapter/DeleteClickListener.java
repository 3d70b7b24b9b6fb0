/*
 * Handles a tap on a series row's delete icon. onClick bundles the listener, view and a fresh join
 * point into a DeleteClickClosure for FastClickFilterAspect.filterRunSystemClick. handleClick runs
 * only when that closure is run, and it reports the adapter position minus the adapter's offset to
 * onDeleteClick.
 */
package com.torverel.libplc.adapter;

import android.view.View;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class DeleteClickListener implements View.OnClickListener {

    final EditSeriesAdapter adapter;
    final EditSeriesAdapter.SeriesViewHolder holder;

    DeleteClickListener(EditSeriesAdapter adapter, EditSeriesAdapter.SeriesViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    static {
        initJoinPoint();
    }
    /**
     * Has no initializer, so the static block's assignment above is not overwritten when the class
     * initializes.
     */
    private static JoinPoint.StaticPart joinPoint;

    // Static part of the onClick join point handed to the click aspect
    private static void initJoinPoint() {
        Factory factory = new Factory("EditSeriesAdapter.java", DeleteClickListener.class);
        joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libplc.adapter.DeleteClickListener", "android.view.View", "v", "", "void"), 83);
    }

    @Override
    public void onClick(View v) {
        JoinPoint _jp = Factory.makeJP(joinPoint, this, this, v);
        FastClickFilterAspect aspectOf = FastClickFilterAspect.getInstance();
        Object[] objArr = new Object[]{this, v, _jp};
        aspectOf.filterRunSystemClick(new DeleteClickClosure(objArr).linkClosureAndJoinPoint(69648));
    }

    static final void handleClick(DeleteClickListener deleteClickListener, View view, JoinPoint joinPoint) {
        int position = deleteClickListener.holder.getAdapterPosition();
        // Clicks on a holder with a negative adapter position, meaning it has no row, are ignored.
        // Example: with offset 0, the row at position 2 deletes index 2.
        if (deleteClickListener.adapter.listener != null && position >= 0) {
            deleteClickListener.adapter.listener.onDeleteClick(position - deleteClickListener.adapter.offset);
        }
    }
}
