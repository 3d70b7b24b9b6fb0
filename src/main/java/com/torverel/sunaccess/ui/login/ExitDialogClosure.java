/*
 * Lets around advice proceed into ExitDialogListener.handleDismissAndExit, passing the captured
 * listener, dialog, boxed button index and join point.
 */
package com.torverel.sunaccess.ui.login;

import android.content.DialogInterface;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

/**
 * Runs the original dialog click handler when the around advice proceeds.
 */
public class ExitDialogClosure extends AroundClosure {
    public ExitDialogClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        // Values come from state, not from run's args parameter, so proceeding always replays the
        // values captured at the call site.
        ExitDialogListener.handleDismissAndExit((ExitDialogListener) state[0], (DialogInterface) state[1], Conversions.intValue(state[2]), (JoinPoint) state[3]);
        return null;
    }
}
