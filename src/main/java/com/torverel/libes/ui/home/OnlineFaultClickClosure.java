/*
 * Closure whose run ignores its args and passes state slots 0–2 (an OnlineFaultActivity$1, the
 * View and the JoinPoint) to OnlineFaultActivity$1.finishOnClick.
 */
package com.torverel.libes.ui.home;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OnlineFaultClickClosure extends AroundClosure {
    public OnlineFaultClickClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        OnlineFaultActivity$1.finishOnClick((OnlineFaultActivity$1) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
