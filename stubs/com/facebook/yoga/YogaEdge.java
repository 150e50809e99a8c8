/*
 * Stand-in for Yoga's Java binding (com.facebook.yoga), whose native library is built for
 * Android only. The layout work is done by LWJGL's Yoga (org.lwjgl.util.yoga.Yoga).
 */
package com.facebook.yoga;

public enum YogaEdge {
  LEFT(0), TOP(1), RIGHT(2), BOTTOM(3), START(4), END(5), HORIZONTAL(6), VERTICAL(7), ALL(8);

  private final int value;

  YogaEdge(int value) {
    this.value = value;
  }

  public int intValue() {
    return value;
  }
}
