package com.torverel.libpv.ui.home;

import android.view.View;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;

/**
 * Tap on the status icon. The click passes through FastClickFilterAspect, which decides whether
 * handleClick runs.
 */
class OnlineFaultClickListener implements View.OnClickListener {

    final HomeFragment homeFragment;

    OnlineFaultClickListener(HomeFragment controller) {
        homeFragment = controller;
    }

    @Override
    public void onClick(View view) {
        org.aspectj.lang.a clickJoinPoint = org.aspectj.a.b.b.ʻ(joinPoint, this, this, view);
        FastClickFilterAspect filterAspect = FastClickFilterAspect.aspectOf();
        Object[] args = {this, view, clickJoinPoint};
        // The args order (listener, view, join point) must match what OnlineFaultClickClosure.run
        // unpacks.
        filterAspect.aroundClick(new OnlineFaultClickClosure(args).linkClosureAndJoinPoint(69648));
    }

    static final void handleClick(OnlineFaultClickListener mOnlineFaultClickListener, View view, org.aspectj.lang.a clickJoinPoint) {
        // No fault list while a poll cycle is refreshing.
        if (mOnlineFaultClickListener.homeFragment.swipeContainer != null && mOnlineFaultClickListener.homeFragment.swipeContainer.isRefreshing()) {
            return;
        }
        OnlineFaultActivity.start(mOnlineFaultClickListener.homeFragment.getActivity());
    }

    private static org.aspectj.lang.a.a_2 joinPoint = null;

    static {
        initJoinPoint();
    }
    /**
     * Built once when the class loads; the aspect receives this join point with each click.
     */
    private static void initJoinPoint() {
        org.aspectj.a.b.b factory = new org.aspectj.a.b.b("HomeFragment.java", OnlineFaultClickListener.class);
        joinPoint = factory.ʻ("method-execution", factory.ʻ("1", "onClick", "com.torverel.libpv.ui.home.HomeFragment$1", "android.view.View", "view", "", "void"), 144);
    }

}
