/*
 * Stand-in for Yoga's Java binding (com.facebook.yoga), whose native library is built for
 * Android only. The layout work is done by LWJGL's Yoga (org.lwjgl.util.yoga.Yoga).
 */
package com.facebook.yoga;

public enum YogaFlexDirection {
  COLUMN(0), COLUMN_REVERSE(1), ROW(2), ROW_REVERSE(3);

  private final int value;

  YogaFlexDirection(int value) {
    this.value = value;
  }

  public int intValue() {
    return value;
  }
}
