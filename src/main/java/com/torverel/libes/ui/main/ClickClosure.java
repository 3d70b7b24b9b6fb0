/*
 * Holds an activity, a view and a join point as the closure's state, and run ignores its
 * arguments, casting that state in this order to call InitializationActivity.dispatchClick.
 */
package com.torverel.libes.ui.main;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ClickClosure extends AroundClosure
{
  public ClickClosure(Object[] args)
  {
    super(args);
  }

  @Override
  public Object run(Object[] args)
  {
    Object[] state = this.state;
    InitializationActivity.dispatchClick((InitializationActivity)state[0], (View)state[1], (JoinPoint)state[2]);
    return null;
  }
}
