/*
 * Hands an AspectJ around advice back to the back-button handler: the closure keeps the packed
 * state, and run forwards it to ProtectParamBackClickListener.onClickBody.
 */
package com.torverel.libes.ui.more;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Calls ProtectParamBackClickListener.onClickBody with the state packed in onClick: listener, view,
 * join point.
 */
public class ProtectParamBackClickClosure extends AroundClosure {
    public ProtectParamBackClickClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        // The args given to run are ignored; only the array passed to the constructor is read.
        Object[] state = this.state;
        ProtectParamBackClickListener.onClickBody((ProtectParamBackClickListener) state[0], (View) state[1],
                (JoinPoint) state[2]);
        return null;
    }
}
