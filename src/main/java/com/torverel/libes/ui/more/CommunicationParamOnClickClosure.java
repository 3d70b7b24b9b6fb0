/*
 * Holds the activity, the clicked view and the join point as its state, and when run passes them
 * in that order to CommunicationParamActivity.onClickBody, returning null.
 */
package com.torverel.libes.ui.more;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class CommunicationParamOnClickClosure extends AroundClosure {
    public CommunicationParamOnClickClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        CommunicationParamActivity.onClickBody((CommunicationParamActivity) state[0], (View) state[1],
                (JoinPoint) state[2]);
        return null;
    }
}
