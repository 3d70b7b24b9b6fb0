package com.torverel.libes.ui.more.log;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class LogDownloadClickClosure extends AroundClosure {
    public LogDownloadClickClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] objectsTmp) {
        Object[] objects = this.state;
        LogDownloadActivity.handleDownloadClick((LogDownloadActivity)objects[0], (View) objects[1], (JoinPoint) objects[2]);
        return null;
    }
}
