/*
 * Defines three constants, with no fields, constructors or methods.
 */
package com.elmelin.widget.exdialog;

public enum TypeEnum {
  DIALOG,
  LIST,
  SHEET
}
