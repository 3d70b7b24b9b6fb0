/*
 * Wraps a ScanOptimizerActivity click for AspectJ around advice, and run replays the click through
 * onClickImpl.
 */
package com.torverel.libplc.uiPage;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * ScanOptimizerActivity 点击事件的切面闭包.
 */
public class ScanOptimizerClickClosure extends AroundClosure {
  public ScanOptimizerClickClosure(Object[] state) {
    super(state);
  }

  @Override
  public Object run(Object[] state) {
    // The argument is ignored: slots 0, 1 and 2 come from ScanOptimizerActivity.onClick as the
    // activity, the View and the JoinPoint.
    Object _this = this.state[0];
    Object arg = this.state[1];
    JoinPoint joinPoint = (JoinPoint) this.state[2];
    ScanOptimizerActivity.onClickImpl(
        (ScanOptimizerActivity) _this, (View) arg, joinPoint);
    return null;
  }
}
