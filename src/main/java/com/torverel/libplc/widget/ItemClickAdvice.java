/*
 * Around-closure whose state is listener, view and join point; run ignores its arguments and hands
 * those three to ItemClickListener.handleClick.
 */
package com.torverel.libplc.widget;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ItemClickAdvice extends AroundClosure {

    public ItemClickAdvice(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        ItemClickListener.handleClick((ItemClickListener) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
