/*
 * AspectJ around-advice closure: run unpacks its state array as a FaultRecordActivity, a View and
 * a JoinPoint, passes them to the static onClickAroundBody and returns null.
 */
package com.torverel.libpv.ui.history;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class HandleDateLayoutClickClosure extends AroundClosure {
  public HandleDateLayoutClickClosure(Object[] state) {
    super(state);
  }

  @Override
  public Object run(Object[] temp) {
    Object[] state = this.state;
    FaultRecordActivity.onClickAroundBody((FaultRecordActivity)state[0], (View)state[1], (JoinPoint)state[2]);
    return null;
  }
}
