/*
 * Stand-in for Yoga's Java binding (com.facebook.yoga), whose native library is built for
 * Android only. The layout work is done by LWJGL's Yoga (org.lwjgl.util.yoga.Yoga).
 */
package com.facebook.yoga;

public interface YogaMeasureFunction {
  /**
   * Returns the node's size for the given constraints, packed by {@link YogaMeasureOutput#make}.
   */
  long measure(YogaNode node, float width, YogaMeasureMode widthMode, float height,
      YogaMeasureMode heightMode);
}
