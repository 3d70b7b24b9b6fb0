/*
 * Lets around advice proceed into SplashActivity.handleViewClick, replaying the activity, clicked
 * view and join point captured in state.
 */
package com.torverel.sunaccess.ui.login;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Runs the original click handler when the around advice proceeds.
 */
public class SplashActivityClickClosure extends AroundClosure {
    public SplashActivityClickClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        // state[0] must be the SplashActivity itself, because the handler is static and takes the
        // activity as an explicit argument.
        SplashActivity.handleViewClick((SplashActivity) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
