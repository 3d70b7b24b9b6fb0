/*
 * Wraps a click as an AspectJ around closure. The state array holds the activity, the clicked View
 * and the JoinPoint in that order, and run casts them back, calls
 * LogCategoryActivity.onClickAdvice and returns null.
 */
package com.torverel.libpv.ui.more.log;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class LogCategoryClickClosure extends AroundClosure {
    public LogCategoryClickClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] returnedObject) {
        // The indexes read here must match the order in which the caller filled the state array,
        // or the casts fail.
        Object[] currentState = this.state;
        LogCategoryActivity.onClickAdvice((LogCategoryActivity) currentState[0], (View) currentState[1], (JoinPoint) currentState[2]);
        return null;
    }
}
