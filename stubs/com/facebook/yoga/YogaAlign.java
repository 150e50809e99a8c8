/*
 * Stand-in for Yoga's Java binding (com.facebook.yoga), whose native library is built for
 * Android only. The layout work is done by LWJGL's Yoga (org.lwjgl.util.yoga.Yoga).
 */
package com.facebook.yoga;

public enum YogaAlign {
  AUTO(0), FLEX_START(1), CENTER(2), FLEX_END(3), STRETCH(4), BASELINE(5), SPACE_BETWEEN(6),
  SPACE_AROUND(7), SPACE_EVENLY(8);

  private final int value;

  YogaAlign(int value) {
    this.value = value;
  }

  public int intValue() {
    return value;
  }
}
