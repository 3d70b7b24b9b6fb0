package com.torverel.libpv.ui.more.system;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Closure passed to FastClickFilterAspect. Proceeding runs SystemParamActivity.handleViewClick.
 */
public class SystemParamClickJoinPoint extends AroundClosure {

    public SystemParamClickJoinPoint(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        // The state array built in onClick: 0 is the activity, 1 is the view, 2 is the join point.
        Object[] state = this.state;
        SystemParamActivity.handleViewClick((SystemParamActivity) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
