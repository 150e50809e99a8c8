/*
 * Stand-in for Yoga's Java binding (com.facebook.yoga), whose native library is built for
 * Android only. The layout work is done by LWJGL's Yoga (org.lwjgl.util.yoga.Yoga).
 */
package com.facebook.yoga;

public enum YogaMeasureMode {
  UNDEFINED(0), EXACTLY(1), AT_MOST(2);

  private final int value;

  YogaMeasureMode(int value) {
    this.value = value;
  }

  public int intValue() {
    return value;
  }

  public static YogaMeasureMode fromInt(int value) {
    return values()[value];
  }
}
