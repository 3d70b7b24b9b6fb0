/*
 * Lets around advice proceed into RescanClickListener.handleRescan with the listener, view and
 * join point stored when the closure was built.
 */
package com.torverel.sunaccess.ui.login;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Runs the original click handler when the around advice proceeds.
 */
public class RescanClickClosure extends AroundClosure {
    public RescanClickClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        RescanClickListener.handleRescan((RescanClickListener) state[0], (View) state[1], (JoinPoint) state[2]);
        // The handler returns nothing, so proceeding yields null.
        return null;
    }
}
