/*
 * Runs the item-click body of SelectCommunicationDialog2 from a state array that must hold, in
 * this order, the dialog, adapter view, clicked view, boxed position, boxed id and join point.
 */
package com.torverel.libes.widget;

import android.view.View;
import android.widget.AdapterView;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class AdviceClosure extends AroundClosure {

  public AdviceClosure(Object[] state) {
    super(state);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    SelectCommunicationDialog2.onItemClickBody(
      (SelectCommunicationDialog2) state[0], (AdapterView) state[1], (View) state[2], Conversions.intValue(state[3]),
      Conversions.longValue(state[4]), (JoinPoint) state[5]);
    return null;
  }
}
