/*
 * Handles a battery row click by routing it through FastClickFilterAspect. onClick packs the
 * listener, view and a fresh join point into a BatteryClickClosure and hands it to
 * filterRunSystemClick. handleClick runs only when that closure is run, and then reports the
 * holder's current adapter position to the adapter's item click listener.
 */
package com.torverel.libplc.adapter;

import android.view.View;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class BatteryItemClickListener implements View.OnClickListener {

    final BatteryListAdapter adapter;
    final BatteryListAdapter.BatteryViewHolder holder;

    BatteryItemClickListener(BatteryListAdapter batteryViewHolder, BatteryListAdapter.BatteryViewHolder listAdapterViewHolder) {
        adapter = batteryViewHolder;
        holder = listAdapterViewHolder;
    }

    static {
        initJoinPoint();
    }
    /**
     * This field has no initializer, so the value that the static block above assigns is kept. An
     * initializer here would run after that block and replace the value.
     */
    private static JoinPoint.StaticPart joinPoint;

    // Static part of the onClick join point handed to the click aspect
    private static void initJoinPoint() {
        Factory factory = new Factory("BatteryListAdapter.java", BatteryItemClickListener.class);
        joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libplc.adapter.BatteryItemClickListener", "android.view.View", "v", "", "void"), 54);
    }

    @Override
    public void onClick(View v) {
        JoinPoint _jp = Factory.makeJP(joinPoint, this, this, v);
        FastClickFilterAspect aspectOf = FastClickFilterAspect.getInstance();
        Object[] objArr = new Object[]{this, v, _jp};
        aspectOf.filterRunSystemClick(new BatteryClickClosure(objArr).linkClosureAndJoinPoint(69648));
    }

    static final void handleClick(BatteryItemClickListener bt, View view, JoinPoint joinPoint) {
        int position = bt.holder.getAdapterPosition();
        // getAdapterPosition is negative when the holder is no longer tied to a row, so such
        // clicks are dropped.
        if (position >= 0) {
            bt.adapter.itemClickListener.onItemClick(view, position);
        }
    }
}
