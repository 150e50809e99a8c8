/*
 * Stand-in for Yoga's Java binding (com.facebook.yoga), whose native library is built for
 * Android only. The layout work is done by LWJGL's Yoga (org.lwjgl.util.yoga.Yoga).
 */
package com.facebook.yoga;

/**
 * Packs a measured width and height into one long: the width's bits high, the height's low.
 */
public class YogaMeasureOutput {

  public static long make(float width, float height) {
    long w = Float.floatToRawIntBits(width);
    long h = Float.floatToRawIntBits(height);
    return (w << 32) | (h & 0xFFFFFFFFL);
  }

  public static float getWidth(long measureOutput) {
    return Float.intBitsToFloat((int) (measureOutput >>> 32));
  }

  public static float getHeight(long measureOutput) {
    return Float.intBitsToFloat((int) measureOutput);
  }
}
