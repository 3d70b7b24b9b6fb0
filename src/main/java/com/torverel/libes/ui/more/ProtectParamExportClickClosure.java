/*
 * Hands an AspectJ around advice back to the export handler: the closure keeps the packed state,
 * and run forwards it to ProtectParamExportClickListener.onClickBody.
 */
package com.torverel.libes.ui.more;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Calls ProtectParamExportClickListener.onClickBody with the state packed in onClick: listener, view,
 * join point.
 */
public class ProtectParamExportClickClosure extends AroundClosure {
    public ProtectParamExportClickClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        // run ignores its own args and reads only the constructor's array, so a slot of the wrong
        // type fails its cast with ClassCastException.
        Object[] state = this.state;
        ProtectParamExportClickListener.onClickBody((ProtectParamExportClickListener) state[0], (View) state[1],
                (JoinPoint) state[2]);
        return null;
    }
}
