/*
 * Carries the argument array built in SelectCommunicationDialog.onItemClick, so that an around
 * advice can proceed with the click; run unpacks that array and passes it to onItemClickBody.
 */
package com.torverel.libpv.widget;

import android.view.View;
import android.widget.AdapterView;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SelectCommunicationDialog$OnItemClickClosure extends AroundClosure {
    public SelectCommunicationDialog$OnItemClickClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // These indices must match the order of the args array built in onItemClick.
        SelectCommunicationDialog.onItemClickBody((SelectCommunicationDialog) state[0], (AdapterView) state[1], (View) state[2], Conversions.intValue(state[3]), Conversions.longValue(state[4]), (JoinPoint) state[5]);
        return null;
    }
}
