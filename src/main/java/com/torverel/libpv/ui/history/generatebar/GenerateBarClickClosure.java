/*
 * Carries the fragment, clicked view and join point in state, so that run passes them to
 * GenerateBarFragment.handleClick and returns null.
 */
package com.torverel.libpv.ui.history.generatebar;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class GenerateBarClickClosure extends AroundClosure {
    public GenerateBarClickClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        GenerateBarFragment.handleClick((GenerateBarFragment) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
