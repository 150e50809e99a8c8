/*
 * Stand-in for Yoga's Android binding (com.facebook.yoga.android): only the layout parameters
 * that the app passes to Activity.addContentView.
 */
package com.facebook.yoga.android;

import android.view.ViewGroup;

public class YogaLayout {

  public static class LayoutParams extends ViewGroup.LayoutParams {
    public LayoutParams(int width, int height) {
      super(width, height);
    }
  }
}
