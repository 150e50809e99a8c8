/*
 * Converts dp to pixels and picks a line-width scale from the application's display metrics, which
 * are fetched once and kept in a static field.
 */
package app.form.layout;

import android.util.DisplayMetrics;

import de.elbetec.libs.common.AppHelper;

public class DisplayUtils {
  
  private static DisplayMetrics metrics;
  
  /**
   * Returns the cached metrics and loads them on the first call; if loading fails, the field stays
   * null and the next call tries again.
   */
  private static DisplayMetrics getMetrics() {
    if (metrics != null) {
      return metrics;
    }
    // cache the metrics object
    try {
      metrics = AppHelper.getCurrentApplication().getResources().getDisplayMetrics();
    } catch (Exception x) {
      x.printStackTrace();
    }
    return metrics;
  }


  public static float dpToPx(float dp) {
    return dp * getMetrics().density;
  }

  /**
   * Truncates toward zero: 3dp at density 1.5 gives 4.5, returned as 4.
   */
  public static int dpToPxInt(int dp) {
    return (int) (dp * getMetrics().density);
  }

  /**
   * Scale used for thin lines
   * @return 2 if the vertical dpi is above 350, otherwise 1
   */
  public static int getDensityScale() {
    try {
      float ydpi = getMetrics().ydpi;
      if (ydpi > 350) {
        return 2;
      }
    } catch (Exception ff) {
    }
    return 1;
  }

  public static int getLineWidth() {
    return getDensityScale();
  }
}
