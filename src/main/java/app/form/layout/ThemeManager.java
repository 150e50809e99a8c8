/*
 * Applies declarations from a stylesheet read from the app assets to Android views, one selector
 * at a time. The single instance is created lazily by getInstance2. Its constructor loads the CSS
 * and sets up two caches: declarations per selector, filled by getStyles, and typefaces per
 * descriptor, filled by getTypeface. applyStyle turns each known property into a view call. Colors
 * pass through normalizeColor before Color.parseColor, and border and radius properties turn the
 * background into a RoundRectDrawable.
 */
package app.form.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.css.Stylesheet;
import app.shape.RoundRectDrawable;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.file.FileUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Applies the styles of the bundled theme stylesheet to views.
 */
public class ThemeManager {
  /**
   * Volatile, so a thread that sees a non-null instance in the unsynchronized check of
   * getInstance2 also sees its fully built fields.
   */
  private static volatile ThemeManager instance;

  private Stylesheet stylesheet;
  /**
   * Declarations per selector, filled on first lookup by getStyles and never cleared.
   */
  private Map<String, Map<String, String>> styleCache;
  /**
   * Typefaces per descriptor; only successful loads are stored, so a font that fails to load is
   * tried again on the next call.
   */
  private Map<String, Typeface> fontCache;

  private static final String TAG = "theme:";

  private ThemeManager() {
    // Refuses a second construction once the singleton has been set.
    if (instance != null) {
      throw new RuntimeException(
          "Use getInstance() method to get the single instance of this class.");
    }

    boolean isDarkMode = isDarkMode();
    String cssFile;
    if (isDarkMode) {
      cssFile = FileUtils.readAppAsset("theme_light.css");
    } else {
      cssFile = FileUtils.readAppAsset("theme_light.css");
    }

    if (cssFile != null) {
      this.stylesheet = new Stylesheet(cssFile);
    }
    this.styleCache = new HashMap<>();
    this.fontCache = new HashMap<>();
  }

  /**
   * Double-checked locking: the outer check skips the lock once the instance exists, and the inner
   * check stops two threads that both saw null from each building one.
   */
  public static ThemeManager getInstance2() {
    if (instance == null) {
      synchronized (ThemeManager.class) {
        if (instance == null) {
          instance = new ThemeManager();
        }
      }
    }
    return instance;
  }

  public static ThemeManager getInstance() {
    return getInstance2();
  }

  /**
   * Uses containsKey rather than a null test on get, so a selector whose cached declarations are
   * null is answered from the cache without asking the stylesheet again.
   */
  private Map<String, String> getStyles(String selector) {
    if (styleCache.containsKey(selector)) {
      return styleCache.get(selector);
    }
    Map<String, String> styles = stylesheet.declarationsFor(selector);
    styleCache.put(selector, styles);
    return styles;
  }

  private boolean isDarkMode() {
    boolean darkMode = false;
    try {
      Context context = AppHelper.getCurrentApplication();
      // The mask keeps only the night-mode bits of uiMode, so the switch sees YES, NO or UNDEFINED
      // and ignores the other UI mode bits; any unmatched result leaves darkMode false.
      int nightModeFlags = context.getResources().getConfiguration().uiMode
          & Configuration.UI_MODE_NIGHT_MASK;
      switch (nightModeFlags) {
        case Configuration.UI_MODE_NIGHT_YES:
          darkMode = true;
          break;
        case Configuration.UI_MODE_NIGHT_NO:
          darkMode = false;
          break;
        case Configuration.UI_MODE_NIGHT_UNDEFINED:
          darkMode = false;
          break;
      }
    } catch (Exception e) {
      // Any failure, such as reading the configuration with no current application, is printed,
      // and dark mode is reported off.
      e.printStackTrace();
    }

    return darkMode;
  }

  /**
   * Maps "transparent" in any case to fully transparent black, strips quote characters and widens
   * short hex forms. For example, "#abc" becomes "#aabbcc", and "#abcd" becomes "#aabbccdd", which
   * Color.parseColor reads with alpha aa. A string of any other length comes back with only its
   * quotes removed.
   */
  private String normalizeColor(String s) {
    if (s.equalsIgnoreCase("transparent")) {
      return "#00000000";
    }

    s = s.replaceAll("[\"']", "");
    // support for 3/4 digits shortcode
    if (s.length() == 4) {
      s = "#" + repeat(s.substring(1, 2), 2) + repeat(s.substring(2, 3), 2)
          + repeat(s.substring(3, 4), 2);
    }
    if (s.length() == 5) {
      s = "#" + repeat(s.substring(1, 2), 2) + repeat(s.substring(2, 3), 2)
          + repeat(s.substring(3, 4), 2) + repeat(s.substring(4, 5), 2);
    }
    return s;
  }
  private static String repeat(String str, int times) {
    StringBuilder sb = new StringBuilder(str.length() * times);
    while (times-- > 0) {
      sb.append(str);
    }
    return sb.toString();
  }

  /**
   * Tints the cursor and selection handles of an EditText to color and sets a faint selection
   * highlight. Q and later use the public drawable getters, while P and older reach into TextView
   * and its editor by reflection. Any exception, including a missing private field, is caught and
   * logged, and whatever was applied before it stays.
   */
  private void applyCursorTint(EditText editText, Integer color) {
    try {
      // Get the editor
      Field editorField = TextView.class.getDeclaredField("mEditor");
      editorField.setAccessible(true);
      Object editor = editorField.get(editText);

      if (color != null) {
        // Alpha 40 out of 255 makes the selection highlight about 16% opaque in the same color.
        editText.setHighlightColor(androidx.core.graphics.ColorUtils.setAlphaComponent(color, 40));
        // Get the cursor resId and set the color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // Each drawable is mutated before the filter is set, so the tint lands on this view's
          // own copy and not on drawable state shared with other views.
          BlendModeColorFilter filter = new BlendModeColorFilter(color, BlendMode.SRC_ATOP);
          editText.getTextCursorDrawable().mutate().setColorFilter(filter);
          editText.getTextSelectHandle().mutate().setColorFilter(filter);
          editText.getTextSelectHandleLeft().mutate().setColorFilter(filter);
          editText.getTextSelectHandleRight().mutate().setColorFilter(filter);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          // On P, the cursor drawable is rebuilt from its resource id, tinted, and stored in the
          // editor's cursor field.
          try {
            Field drawableResIdField = TextView.class.getDeclaredField("mCursorDrawableRes");
            drawableResIdField.setAccessible(true);
            int drawableResId = drawableResIdField.getInt(editText);
            // Obtenez l'objet `mEditor` de la vue EditText
            Field editorField2 = TextView.class.getDeclaredField("mEditor");
            editorField2.setAccessible(true);
            Object editor2 = editorField2.get(editText);
  
            // Chargez le Drawable
            Drawable cursorDrawable = ContextCompat.getDrawable(editText.getContext(), drawableResId);
            cursorDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
  
            // Définir le Drawable pour le curseur
            Field cursorDrawableField = editor2.getClass().getDeclaredField("mDrawableForCursor");
            cursorDrawableField.setAccessible(true);
            cursorDrawableField.set(editor2, cursorDrawable);
  
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          // The three arrays are read by the same index, so each handle resource field pairs with
          // the editor field at the same position; all three handles get the same color.
          String[] fieldNameResources = new String[] {"mTextSelectHandleLeftRes",
              "mTextSelectHandleRightRes", "mTextSelectHandleRes"};
          String[] fieldNames = new String[] {"mSelectHandleLeft", "mSelectHandleRight",
              "mSelectHandleCenter"};
          Integer[] colors = new Integer[] {color, color, color};
          for (int i = 0; i < 3; ++i) {
            Integer c = colors[i];
            if (c != null) {
              String fieldNameResource = fieldNameResources[i];
              String fieldName = fieldNames[i];
              // Get the resId
              Field densityResField = TextView.class.getDeclaredField(fieldNameResource);
              densityResField.setAccessible(true);
              int resId = densityResField.getInt(editText);
              // Get a copy of the drawable
              Drawable drawable = ContextCompat.getDrawable(editText.getContext(), resId);
              drawable = drawable.mutate();
              // Set the color and overwrite the drawable
              drawable.setColorFilter(c, PorterDuff.Mode.SRC_IN);
              Field drawableField = editor.getClass().getDeclaredField(fieldName);
              drawableField.setAccessible(true);
              drawableField.set(editor, drawable);
            }
          }
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Error applying tint to " + e.getMessage());
    }
  }

  /**
   * Walks every declaration of css_class and maps each known property to a view setter. Text
   * properties are skipped on views that aren't TextViews, placeholder and cursor colors are
   * skipped on views that aren't EditTexts, and unknown properties are logged. A value that
   * Color.parseColor or Float.parseFloat rejects throws out of the loop, leaving earlier
   * declarations already applied.
   */
  public void applyStyle(View v, String css_class) {
    Map<String, String> styles = getStyles(css_class);
    for (Map.Entry<String, String> entry : styles.entrySet()) {
      if (entry.getKey().equals("background") || entry.getKey().equals("background-color")) {
        String color = normalizeColor(entry.getValue());
        Drawable bg = v.getBackground();
        // A RoundRectDrawable background keeps its shape and only its fill changes, so the view is
        // invalidated to redraw with it; any other background is replaced by a plain color.
        if (bg instanceof RoundRectDrawable) {
          ((RoundRectDrawable) bg).fillColor = Color.parseColor(color);
          v.invalidate();
        } else {
          v.setBackgroundColor(Color.parseColor(color));
        }
      } else if (entry.getKey().equals("color")) {
        String color = normalizeColor(entry.getValue());
        if (v instanceof TextView) {
          ((TextView) v).setTextColor(Color.parseColor(color));
        }
      } else if (entry.getKey().equals("font-size")) {
        // Sizes are read as dp and set in pixels: "14" at density 2 gives 28px.
        if (v instanceof TextView) {
          ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX,
              DisplayUtils.dpToPx(Float.parseFloat(entry.getValue())));
        }
      } else if (entry.getKey().equals("text-transform")) {
        // Any text-transform value turns all caps on.
        if (v instanceof TextView) {
          ((TextView) v).setAllCaps(true);
        }
      } else if (entry.getKey().equals("font-family")) {
        if (v instanceof TextView) {
          ((TextView) v).setTypeface(getTypeface(entry.getValue()));
        }
      } else if (entry.getKey().equals("content")) {
        if (v instanceof TextView) {
          ((TextView) v).setText(entry.getValue());
        }
      } else if (entry.getKey().equals("text-align")) {
        if (v instanceof TextView) {
          // Only center, left and right are handled. Center sets horizontal centering only, and
          // other values leave the gravity as it was.
          if (entry.getValue().equals("center")) {
            ((TextView) v).setGravity(Gravity.CENTER_HORIZONTAL);
          } else if (entry.getValue().equals("left")) {
            ((TextView) v).setGravity(Gravity.LEFT);
          } else if (entry.getValue().equals("right")) {
            ((TextView) v).setGravity(Gravity.RIGHT);
          }
        }
      } else if (entry.getKey().equals("opacity")) {
        v.setAlpha(Float.parseFloat(entry.getValue()));
      } else if (entry.getKey().equals("border-radius")) {
        // The radius is read as dp. The border properties below follow the same three-way
        // background rule. A RoundRectDrawable is edited in place, and a ColorDrawable is replaced
        // by a RoundRectDrawable that keeps its color as fill. Any other background, or none, is
        // replaced by a fresh RoundRectDrawable.
        float radius = DisplayUtils.dpToPx(Float.parseFloat(entry.getValue()));
        Drawable bg = v.getBackground();
        if (bg instanceof RoundRectDrawable) {
          ((RoundRectDrawable) bg).radius = radius;
        } else if (bg instanceof ColorDrawable) {
          RoundRectDrawable rrd = new RoundRectDrawable();
          rrd.fillColor = ((ColorDrawable) bg).getColor();
          rrd.radius = radius;
          v.setBackground(rrd);
        } else {
          RoundRectDrawable rrd = new RoundRectDrawable();
          rrd.radius = radius;
          v.setBackground(rrd);
        }
      } else if (entry.getKey().equals("border-width")) {
        // The width goes through parseSize, so "thin" gives 1 or 2 pixels and "1.5" at density 2
        // gives 3.
        Drawable bg = v.getBackground();
        float bw = parseSize(entry.getValue());
        if (bg instanceof RoundRectDrawable) {
          ((RoundRectDrawable) bg).strokeWidth = bw;
        } else if (bg instanceof ColorDrawable) {
          RoundRectDrawable rrd = new RoundRectDrawable();
          rrd.fillColor = ((ColorDrawable) bg).getColor();
          rrd.strokeWidth = bw;
          v.setBackground(rrd);
        } else {
          RoundRectDrawable rrd = new RoundRectDrawable();
          rrd.strokeWidth = bw;
          v.setBackground(rrd);
        }
      } else if (entry.getKey().equals("border-color")) {
        String bc = normalizeColor(entry.getValue());
        int sc = Color.parseColor(bc);
        Drawable bg = v.getBackground();
        if (bg instanceof RoundRectDrawable) {
          ((RoundRectDrawable) bg).strokeColor = sc;
        } else if (bg instanceof ColorDrawable) {
          RoundRectDrawable rrd = new RoundRectDrawable();
          rrd.fillColor = ((ColorDrawable) bg).getColor();
          rrd.strokeColor = sc;
          v.setBackground(rrd);
        } else {
          RoundRectDrawable rrd = new RoundRectDrawable();
          rrd.strokeColor = sc;
          v.setBackground(rrd);
        }
      } else if (entry.getKey().equals("border")) {
        // Splits on runs of spaces and applies the value only when there are exactly three parts.
        // For example, "1 solid #ccc" sets a 1dp width and color #cccccc; two or four parts change
        // nothing.
        String[] parts = entry.getValue().split(" +");
        if (parts.length == 3) {
          float bw = parseSize(parts[0]);
          int bc = Color.parseColor(normalizeColor(parts[2]));
          // we assume that part[1] is style!!
          Drawable bg = v.getBackground();
          if (bg instanceof RoundRectDrawable) {
            RoundRectDrawable rrd = (RoundRectDrawable) bg;
            rrd.strokeColor = bc;
            rrd.strokeWidth = bw;
          } else if (bg instanceof ColorDrawable) {
            RoundRectDrawable rrd = new RoundRectDrawable();
            rrd.fillColor = ((ColorDrawable) bg).getColor();
            rrd.strokeColor = bc;
            rrd.strokeWidth = bw;
            v.setBackground(rrd);
          } else {
            RoundRectDrawable rrd = new RoundRectDrawable();
            rrd.strokeColor = bc;
            rrd.strokeWidth = bw;
            v.setBackground(rrd);
          }
        }
      } else if (entry.getKey().equals("opacity_locked")) {
        // Scales the value by 255 onto the existing background, e.g. 0.5 gives 128. The view must
        // already have a background.
        int opacityValue = Math.round(Float.parseFloat(entry.getValue()) * 255.0f);
        v.getBackground().setAlpha(opacityValue);
      } else if (entry.getKey().equals("placeholder-color")) {
        if (v instanceof EditText) {
          String color = normalizeColor(entry.getValue());
          ((EditText) v).setHintTextColor(Color.parseColor(color));
        }
      } else if (entry.getKey().equals("cursor-color")) {
        if (v instanceof EditText) {
          // The int is boxed on the call, so applyCursorTint's null check always passes from here.
          int color = Color.parseColor(normalizeColor(entry.getValue()));
          applyCursorTint((EditText) v, color);
        }
      } else {
        Log.w(TAG, "unknown style: " + entry.getKey() + " with value: " + entry.getValue());
      }
    }
  }
  /**
   * Reads the raw declaration and converts it the same way applyStyle does: "#fff" becomes
   * "#ffffff", parsed to opaque white.
   */
  public int getColor2(String selector, String key) {
    String v = normalizeColor(getValue(selector, key));
    return Color.parseColor(v);
  }
  public int getColor(String selector, String key) {
    return getColor2(selector, key);
  }
  /**
   * Loads themes/fonts/<descriptor>.ttf from the app assets; for example, "bold" reads
   * themes/fonts/bold.ttf. Failures are printed and give null.
   */
  public Typeface getTypeface(String tfDescriptor) {
    if (fontCache.containsKey(tfDescriptor)) {
      return fontCache.get(tfDescriptor);
    }
    try {
      Typeface tf = Typeface.createFromAsset(AppHelper.getCurrentApplication().getAssets(),
          "themes/fonts/" + tfDescriptor + ".ttf");
      if (tf != null) {
        fontCache.put(tfDescriptor, tf);
        return tf;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  public String getValue(String selector, String key) {
    return getStyles(selector).get(key);
  }

  /**
   * Turns a CSS size into pixels. "hairline" and "thin" return getDensityScale() as a pixel count
   * with no density conversion, a number is taken as dp, and anything unparsable gives 0. For
   * example, "2" at density 3 gives 6.
   */
  public float parseSize(String css_value) {
    if (css_value.equals("hairline") || css_value.equals("thin")) {
      return (float) DisplayUtils.getDensityScale();
    } else {
      try {
        return DisplayUtils.dpToPx(Float.parseFloat(css_value));
      } catch (NumberFormatException e) {
        // invalid size, falls through to 0
      }
    }
    return 0;
  }
}
