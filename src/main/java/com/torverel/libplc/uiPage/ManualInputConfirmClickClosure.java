package com.torverel.libplc.uiPage;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * ManualInputConfirmClickListener 点击事件的切面闭包.
 */
public class ManualInputConfirmClickClosure extends AroundClosure {
  public ManualInputConfirmClickClosure(Object[] state) {
    super(state);
  }

  /**
   * Uses the constructor array rather than its argument, in the order ManualInputConfirmClickListener, View,
   * JoinPoint, then calls handleClick.
   */
  @Override
  public Object run(Object[] state) {
    Object _this = this.state[0];
    Object arg = this.state[1];
    JoinPoint joinPoint = (JoinPoint) this.state[2];
    ManualInputConfirmClickListener.handleClick(
        (ManualInputConfirmClickListener) _this, (View) arg, joinPoint);
    return null;
  }
}
