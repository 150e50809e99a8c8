/*
 * Stand-in for Yoga's Java binding (com.facebook.yoga), whose native library is built for
 * Android only. The layout work is done by LWJGL's Yoga (org.lwjgl.util.yoga.Yoga).
 */
package com.facebook.yoga;

public enum YogaJustify {
  FLEX_START(0), CENTER(1), FLEX_END(2), SPACE_BETWEEN(3), SPACE_AROUND(4), SPACE_EVENLY(5);

  private final int value;

  YogaJustify(int value) {
    this.value = value;
  }

  public int intValue() {
    return value;
  }
}
