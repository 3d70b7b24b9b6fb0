/*
 * Around-closure for PopupList row clicks; run ignores its arguments and passes the stored
 * listener, view and join point to PopupItemClickListener.handleClick.
 */
package com.torverel.libplc.widget;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class PopupItemClickAdvice extends AroundClosure {

    public PopupItemClickAdvice(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        PopupItemClickListener.handleClick((PopupItemClickListener) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
