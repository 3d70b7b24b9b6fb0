package com.torverel.libplc.uiPage;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * GoSetClickListener 点击事件的切面闭包.
 */
public class GoSetClickClosure extends AroundClosure {
  public GoSetClickClosure(Object[] state) {
    super(state);
  }

  /**
   * Ignores its argument and uses the constructor array: [0] is GoSetClickListener, [1]
   * is the clicked View, [2] is the JoinPoint.
   */
  @Override
  public Object run(Object[] state) {
    Object listener = this.state[0];
    Object arg = this.state[1];
    JoinPoint joinPoint = (JoinPoint) this.state[2];
    GoSetClickListener.onClickImpl(
        (GoSetClickListener) listener, (View) arg, joinPoint);
    return null;
  }
}
