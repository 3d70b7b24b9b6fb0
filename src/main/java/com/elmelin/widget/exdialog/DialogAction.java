package com.elmelin.widget.exdialog;

/** Enum used for a standard positive and negative button. */
public enum DialogAction {
  /**
   * Only two values; a neutral button has no constant here.
   */
  POSITIVE,
  NEGATIVE
}
