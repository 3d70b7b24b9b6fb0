package com.torverel.libes.ui.home;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Around-closure for the home alarm click. state[0] must be a HomeFragment$1 and state[1] a View.
 * run ignores its args.
 */
public class OnClickClosure extends AroundClosure {
    public OnClickClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        HomeFragment$1.handleClick((HomeFragment$1) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
