package com.torverel.libes.ui.home;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Around-closure for the home alarm click. state[0] must be an OnlineFaultClickListener and state[1] a View.
 * run ignores its args.
 */
public class OnClickClosure extends AroundClosure {
    public OnClickClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        OnlineFaultClickListener.handleClick((OnlineFaultClickListener) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
