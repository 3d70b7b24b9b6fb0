/*
 * Closure handed to FastClickFilterAspect. Its state array holds the activity, the clicked view
 * and the join point, and run passes them in that order to CommunicationParamActivity.handleClick.
 */
package com.torverel.libpv.ui.more;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OnClickAspectClosure extends AroundClosure {

    public OnClickAspectClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] abstractLinkClosure) {
        Object[] parameters = this.state;
        CommunicationParamActivity.handleClick(((CommunicationParamActivity) parameters[0]), ((View) parameters[1]), ((JoinPoint) parameters[2]));
        return null;
    }
}
