/*
 * Wraps a click as an AspectJ around closure. The state array holds the activity, the clicked View
 * and the JoinPoint in that order, and run casts them back, calls
 * LogDownloadActivity.onClickAdvice and returns null.
 */
package com.torverel.libpv.ui.more.log;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class LogDownloadClickClosure extends AroundClosure {
    public LogDownloadClickClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] returnedObject) {
        // The indexes must match the order LogDownloadActivity.onClick uses to build the state
        // array.
        Object[] currentState = this.state;
        LogDownloadActivity.onClickAdvice((LogDownloadActivity) currentState[0], (View) currentState[1], (JoinPoint) currentState[2]);
        return null;
    }
}
