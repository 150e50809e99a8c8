/*
 * Stand-in for Yoga's Java binding (com.facebook.yoga), whose native library is built for
 * Android only. The layout work is done by LWJGL's Yoga (org.lwjgl.util.yoga.Yoga).
 */
package com.facebook.yoga;

public enum YogaDisplay {
  FLEX(0), NONE(1);

  private final int value;

  YogaDisplay(int value) {
    this.value = value;
  }

  public int intValue() {
    return value;
  }

  public static YogaDisplay fromInt(int value) {
    return values()[value];
  }
}
