/*
 * Stand-in for Yoga's Java binding (com.facebook.yoga), whose native library is built for
 * Android only. The layout work is done by LWJGL's Yoga (org.lwjgl.util.yoga.Yoga).
 */
package com.facebook.yoga;

public enum YogaOverflow {
  VISIBLE(0), HIDDEN(1), SCROLL(2);

  private final int value;

  YogaOverflow(int value) {
    this.value = value;
  }

  public int intValue() {
    return value;
  }
}
