/*
 * Replays an intercepted log-category click, stored as activity, view and join point in that
 * order, as a call to LogCategoryActivity.handleClick once the advice proceeds.
 */
package com.torverel.libes.ui.more.log;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class LogCategoryClickClosure extends AroundClosure {
    public LogCategoryClickClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] objectsTmp) {
        Object[] objects = this.state;
        LogCategoryActivity.handleClick((LogCategoryActivity)objects[0], (View) objects[1], (JoinPoint) objects[2]);
        return null;
    }
}
