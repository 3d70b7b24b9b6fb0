/*
 * Holds the adapter, the row view and the join point for one fault-row tap, and when run hands
 * them to FaultListAdapter.clickClosure, always returning null.
 */
package com.torverel.libes.faults;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FaultClickClosure extends AroundClosure {
    public FaultClickClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        FaultListAdapter.clickClosure((FaultListAdapter) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
