/*
 * Wraps an activity, a clicked view and a join point as closure state, and when run passes all
 * three to InitializationActivity.handleOneKeyClick, returning null.
 */
package com.torverel.libpv.ui.main;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ClickClosure extends AroundClosure {
    public ClickClosure(Object[] objects) {
        super(objects);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        InitializationActivity.handleOneKeyClick((InitializationActivity) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
