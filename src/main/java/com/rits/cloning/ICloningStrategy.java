/*
 * Picks a Strategy for a given object and field when cloning.
 */
package com.rits.cloning;

import java.lang.reflect.Field;

public interface ICloningStrategy {
  public enum Strategy {NULL_INSTEAD_OF_CLONE, SAME_INSTANCE_INSTEAD_OF_CLONE, IGNORE};
  Strategy strategyFor(Object object, Field field);
}
