/*
 * Handles taps on the status icon by routing each one through FastClickFilterAspect, which decides
 * whether the tap reaches handleClick. The static initializer builds the join point's static part
 * once, before any onClick can use it. handleClick opens OnlineFaultActivity from the owning
 * HomeFragment's activity unless the fragment's refresh spinner is showing.
 */
package com.torverel.libpv.ui.home;

import android.view.View;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;

class OnlineFaultClickListener implements View.OnClickListener {

    final HomeFragment homeFragment;

    OnlineFaultClickListener(HomeFragment controller) {
        homeFragment = controller;
    }

    @Override
    public void onClick(View view) {
        // The static joinPoint built in the class initializer is combined here with this listener
        // and the clicked view.
        org.aspectj.lang.JoinPoint clickJoinPoint = org.aspectj.runtime.reflect.Factory.makeJP(joinPoint, this, this, view);
        FastClickFilterAspect filterAspect = FastClickFilterAspect.getInstance();
        Object[] args = {this, view, clickJoinPoint};
        // Whether handleClick runs is left to filterFastClick, through the closure's run method.
        filterAspect.filterFastClick(new OnlineFaultClickClosure(args).linkClosureAndJoinPoint(69648));
    }

    static final void handleClick(OnlineFaultClickListener mOnlineFaultClickListener, View view, org.aspectj.lang.JoinPoint clickJoinPoint) {
        // A null container also lets the tap through, and a showing spinner blocks it, so the
        // fault screen does not open while a poll is in progress.
        if (mOnlineFaultClickListener.homeFragment.swipeContainer != null && mOnlineFaultClickListener.homeFragment.swipeContainer.isRefreshing()) {
            return;
        }
        OnlineFaultActivity.start(mOnlineFaultClickListener.homeFragment.getActivity());
    }

    private static org.aspectj.lang.JoinPoint.StaticPart joinPoint = null;

    static {
        initJoinPoint();
    }
    private static void initJoinPoint() {
        org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("HomeFragment.java", OnlineFaultClickListener.class);
        joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libpv.ui.home.OnlineFaultClickListener", "android.view.View", "view", "", "void"), 144);
    }

}
