/*
 * Wraps a battery row click as an AspectJ AroundClosure: the constructor stores the listener, view
 * and join point, and run passes them to BatteryItemClickListener.handleClick.
 */
package com.torverel.libplc.adapter;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BatteryClickClosure extends AroundClosure {
    public BatteryClickClosure(Object[] objs) {
        super(objs);
    }

    @Override
    public Object run(Object[] state) {
        Object[] args = this.state;
        BatteryItemClickListener.handleClick((BatteryItemClickListener) args[0], (View) args[1], (JoinPoint) args[2]);
        return null;
    }
}
