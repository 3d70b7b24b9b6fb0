/*
 * Wraps a click as an AspectJ around-closure: the state array holds the fragment, the clicked view
 * and the join point, and run forwards them to PowerCurveFragment.handleClick.
 */
package com.torverel.libpv.ui.history.generatebar;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OnClickClosure extends AroundClosure {

    public OnClickClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        PowerCurveFragment.handleClick((PowerCurveFragment) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
