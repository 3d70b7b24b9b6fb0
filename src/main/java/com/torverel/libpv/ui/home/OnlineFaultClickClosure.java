/*
 * Adapts an OnlineFaultClickListener click to AspectJ's AroundClosure, so the fast-click filter
 * can run the listener's handleClick when it lets the click through.
 */
package com.torverel.libpv.ui.home;

import android.view.View;

public class OnlineFaultClickClosure extends org.aspectj.runtime.internal.AroundClosure {

    public OnlineFaultClickClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        // state holds the three objects that OnlineFaultClickListener.onClick packed, in the order
        // listener, view, join point, and the casts below depend on that order.
        Object[] state = this.state;
        OnlineFaultClickListener.handleClick((OnlineFaultClickListener) state[0], (View) state[1], (org.aspectj.lang.JoinPoint) state[2]);
        return null;
    }
}
