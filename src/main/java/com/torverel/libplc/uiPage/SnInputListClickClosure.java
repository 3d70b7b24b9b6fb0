/*
 * Wraps a SnInputListActivity click for AspectJ around advice, and run replays the click through
 * onClickImpl.
 */
package com.torverel.libplc.uiPage;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * SnInputListActivity 点击事件的切面闭包.
 */
public class SnInputListClickClosure extends AroundClosure {
  public SnInputListClickClosure(Object[] state) {
    super(state);
  }

  @Override
  public Object run(Object[] state) {
    // The argument is ignored: slots 0, 1 and 2 come from SnInputListActivity.onClick as the
    // activity, the View and the JoinPoint.
    Object _this = this.state[0];
    Object arg = this.state[1];
    JoinPoint joinPoint = (JoinPoint) this.state[2];
    SnInputListActivity.onClickImpl(
        (SnInputListActivity) _this, (View) arg, joinPoint);
    return null;
  }
}
