package com.torverel.sunaccess.ui.more;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Runs the original item click handler when the around advice proceeds.
 */
public class AboutUsClickClosure extends AroundClosure {
    public AboutUsClickClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        // state matches the args array built in AboutUsActivity.onClick: activity, view, join
        // point.
        AboutUsActivity.handleItemClick((AboutUsActivity) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
