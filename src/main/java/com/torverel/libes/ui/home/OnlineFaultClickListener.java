/*
 * Handles taps on the home alarm icon. onClick wraps each tap in a join point and an
 * OnClickClosure and hands it to FastClickFilterAspect, which decides whether handleClick runs.
 * handleClick ignores taps while the fragment's pull spinner is showing and otherwise opens
 * OnlineFaultActivity.
 */
package com.torverel.libes.ui.home;

import android.view.View;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libpv.ui.home.OnlineFaultActivity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class OnlineFaultClickListener implements View.OnClickListener {
    private static JoinPoint.StaticPart onClickJoinPoint = null;
    final HomeFragment fragment;

    OnlineFaultClickListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("HomeFragment.java", OnlineFaultClickListener.class);
        // Built once in the static initializer and shared by every onClick call.
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libes.ui.home.OnlineFaultClickListener", "android.view.View", "view", "", "void"), 131);
    }

    static final void handleClick(OnlineFaultClickListener listener, View view, JoinPoint joinPoint) {
        // Reads HomeFragment's package-private refreshLayout, so a tap while a load's spinner
        // shows does nothing.
        if (listener.fragment.refreshLayout != null && listener.fragment.refreshLayout.isRefreshing()) {
            return;
        }
        OnlineFaultActivity.start(listener.fragment.getActivity());
    }

    // 点击经 FastClickFilterAspect 过滤后再执行 handleClick
    @Override
    public void onClick(View v) {
        JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, v);
        FastClickFilterAspect aspectOf = FastClickFilterAspect.getInstance();
        aspectOf.filterRunSystemClick(new OnClickClosure(new Object[]{this, v, joinPoint}).linkClosureAndJoinPoint(69648));
    }
}
