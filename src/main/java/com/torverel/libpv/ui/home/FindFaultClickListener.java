package com.torverel.libpv.ui.home;

import android.view.View;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;

/**
 * Tap on the PID status text, enabled only when the PID option value is 8. Takes the same filtered
 * click path as the status icon.
 */
class FindFaultClickListener implements View.OnClickListener {

    final HomeFragment homeFragment;

    FindFaultClickListener(HomeFragment controller) {
        homeFragment = controller;
    }

    @Override
    public void onClick(View v) {
        org.aspectj.lang.a clickJoinPoint = org.aspectj.a.b.b.ʻ(joinPoint, this, this, v);
        FastClickFilterAspect filterAspect = FastClickFilterAspect.aspectOf();
        Object[] args = {this, v, clickJoinPoint};
        // The args order must match what FindFaultClickClosure.run unpacks.
        filterAspect.aroundClick(new FindFaultClickClosure(args).linkClosureAndJoinPoint(69648));
    }

    static final void handleClick(FindFaultClickListener mFindFaultClickListener, View v, org.aspectj.lang.a clickJoinPoint) {
        // No PID fault read while the view is refreshing.
        if (mFindFaultClickListener.homeFragment.swipeContainer.isRefreshing()) {
            return;
        }
        mFindFaultClickListener.homeFragment.findPidFault();
    }

    private static org.aspectj.lang.a.a_2 joinPoint = null;

    static {
        initJoinPoint();
    }

    private static void initJoinPoint() {
        org.aspectj.a.b.b factory = new org.aspectj.a.b.b("HomeFragment.java", FindFaultClickListener.class);
        joinPoint = factory.ʻ("method-execution", factory.ʻ("1", "onClick", "com.torverel.libpv.ui.home.HomeFragment$2", "android.view.View", "v", "", "void"), 157);
    }

}
