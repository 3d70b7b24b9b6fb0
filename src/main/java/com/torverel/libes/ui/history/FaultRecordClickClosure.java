/*
 * Runs as an AspectJ around-closure: run ignores its arguments, unpacks the activity, view and
 * join point held in state, passes them to FaultRecordActivity.handleClick, and returns null.
 */
package com.torverel.libes.ui.history;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FaultRecordClickClosure extends AroundClosure {

    public FaultRecordClickClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args){
        Object[] state = this.state;
        FaultRecordActivity.handleClick((FaultRecordActivity)state[0], (View)state[1], (JoinPoint)state[2]);
        return null;
    }
}
