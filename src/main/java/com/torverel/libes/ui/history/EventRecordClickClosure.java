/*
 * Runs as an AspectJ around-closure: run ignores its arguments, unpacks the activity, view and
 * join point held in state, passes them to EventRecordActivity.onViewClicked, and returns null.
 */
package com.torverel.libes.ui.history;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EventRecordClickClosure extends AroundClosure {

    public EventRecordClickClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args){
        Object[] state = this.state;
        EventRecordActivity.onViewClicked((EventRecordActivity)state[0], (View)state[1], (JoinPoint)state[2]);
        return null;
    }
}
