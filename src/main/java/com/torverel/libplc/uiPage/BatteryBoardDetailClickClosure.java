/*
 * Wraps a BatteryBoardDetailActivity click for AspectJ around advice, and run replays the click
 * through onClickAdvice.
 */
package com.torverel.libplc.uiPage;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * BatteryBoardDetailActivity 点击事件的切面闭包.
 */
public class BatteryBoardDetailClickClosure extends AroundClosure {
  public BatteryBoardDetailClickClosure(Object[] state) {
    super(state);
  }

  @Override
  public Object run(Object[] state) {
    // The argument is ignored: constructor slots 0, 1 and 2 must hold the activity, the View and
    // the JoinPoint, or the casts throw.
    Object _this = this.state[0];
    Object arg = this.state[1];
    JoinPoint joinPoint = (JoinPoint) this.state[2];
    BatteryBoardDetailActivity.onClickAdvice(
        (BatteryBoardDetailActivity) _this, (View) arg, joinPoint);
    return null;
  }
}
