/*
 * Handles taps on the PID status text by routing each one through FastClickFilterAspect, which
 * decides whether the tap reaches handleClick. The static initializer builds the join point's
 * static part once, before any onClick can use it. handleClick then asks the owning HomeFragment
 * for a PID fault lookup unless its refresh spinner is showing.
 */
package com.torverel.libpv.ui.home;

import android.view.View;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;

class FindFaultClickListener implements View.OnClickListener {

    final HomeFragment homeFragment;

    FindFaultClickListener(HomeFragment controller) {
        homeFragment = controller;
    }

    @Override
    public void onClick(View v) {
        // The static joinPoint built in the class initializer is combined here with this listener
        // and the clicked view.
        org.aspectj.lang.JoinPoint clickJoinPoint = org.aspectj.runtime.reflect.Factory.makeJP(joinPoint, this, this, v);
        FastClickFilterAspect filterAspect = FastClickFilterAspect.getInstance();
        Object[] args = {this, v, clickJoinPoint};
        // Whether handleClick runs is left to filterFastClick, through the closure's run method.
        filterAspect.filterFastClick(new FindFaultClickClosure(args).linkClosureAndJoinPoint(69648));
    }

    static final void handleClick(FindFaultClickListener mFindFaultClickListener, View v, org.aspectj.lang.JoinPoint clickJoinPoint) {
        // While the poll loop shows the spinner, the tap is ignored, so the fault lookup does not
        // send its command in the middle of a poll.
        if (mFindFaultClickListener.homeFragment.swipeContainer.isRefreshing()) {
            return;
        }
        mFindFaultClickListener.homeFragment.findPidFault();
    }

    private static org.aspectj.lang.JoinPoint.StaticPart joinPoint = null;

    static {
        initJoinPoint();
    }

    private static void initJoinPoint() {
        org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("HomeFragment.java", FindFaultClickListener.class);
        joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libpv.ui.home.FindFaultClickListener", "android.view.View", "v", "", "void"), 157);
    }

}
