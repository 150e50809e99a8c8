/*
 * Stand-in for Yoga's Java binding (com.facebook.yoga), whose native library is built for
 * Android only. The layout work is done by LWJGL's Yoga (org.lwjgl.util.yoga.Yoga).
 */
package com.facebook.yoga;

public enum YogaPositionType {
  STATIC(0), RELATIVE(1), ABSOLUTE(2);

  private final int value;

  YogaPositionType(int value) {
    this.value = value;
  }

  public int intValue() {
    return value;
  }
}
