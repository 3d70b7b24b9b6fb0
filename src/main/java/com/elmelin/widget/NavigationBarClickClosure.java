/*
 * Around-advice closure that, when the aspect proceeds, unpacks the bar, clicked view and join
 * point from its state array in that order and calls NavigationBar.handleClick.
 */
package com.elmelin.widget;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class NavigationBarClickClosure extends AroundClosure {

    public NavigationBarClickClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        NavigationBar.handleClick((NavigationBar) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
