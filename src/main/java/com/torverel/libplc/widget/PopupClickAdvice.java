/*
 * Around-closure for PopupList clicks; run ignores its arguments and passes the stored list, view
 * and join point to PopupList.handleClick.
 */
package com.torverel.libplc.widget;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class PopupClickAdvice extends AroundClosure {

    public PopupClickAdvice(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        PopupList.handleClick((PopupList) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
