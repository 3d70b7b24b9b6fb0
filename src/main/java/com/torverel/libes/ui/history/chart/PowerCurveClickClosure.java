/*
 * Bundles a PowerCurveFragment, the clicked View and its JoinPoint as closure state so that run
 * hands them, in that order, to PowerCurveFragment.handleClick and returns null.
 */
package com.torverel.libes.ui.history.chart;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class PowerCurveClickClosure extends AroundClosure {
    public PowerCurveClickClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        PowerCurveFragment.handleClick((PowerCurveFragment)state[0],(View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
