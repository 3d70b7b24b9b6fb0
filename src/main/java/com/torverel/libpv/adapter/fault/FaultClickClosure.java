/*
 * Carries one fault-row click through the click-filter aspect. The constructor's array is kept as
 * state, and run later forwards it to FaultListAdapter.handleClick.
 */
package com.torverel.libpv.adapter.fault;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FaultClickClosure extends AroundClosure {

    public FaultClickClosure(Object args[]){
        super(args);
    }

    @Override
    public Object run(Object args[]){
        // The arguments passed to run are ignored. The state array is read at index 0 as the
        // adapter, 1 as the view and 2 as the join point, matching FaultListAdapter.onClick.
        Object threadState[] = super.state;
        FaultListAdapter.handleClick((FaultListAdapter)threadState[0], (View)threadState[1], (JoinPoint)threadState[2]);
        return null;
    }
}
