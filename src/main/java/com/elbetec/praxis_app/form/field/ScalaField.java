/*
 * A 0-to-10 rating field. Each instance gets the eleven strings "0" to "10" as its source. The
 * static lists hold, per step, a description, an icon glyph and a color.
 */
package com.elbetec.praxis_app.form.field;

import android.graphics.Color;

import de.elbetec.libs.common.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class ScalaField extends SliderField {
    public String subcaption;
    /**
     * The three lists are static and shared by all instances, and index i in each one belongs to
     * source entry i.
     */
    public static List<String> descriptions = new ArrayList<>();
    public static List<String> icons = new ArrayList<>();
    public static List<Integer> colors = new ArrayList<>();
    static {
        descriptions.add(AppHelper.getString("st_i_0"));
        descriptions.add(AppHelper.getString("st_i_1"));
        descriptions.add(AppHelper.getString("st_i_2"));
        descriptions.add(AppHelper.getString("st_i_3"));
        descriptions.add(AppHelper.getString("st_i_4"));
        descriptions.add(AppHelper.getString("st_i_5"));
        descriptions.add(AppHelper.getString("st_i_6"));
        descriptions.add(AppHelper.getString("st_i_7"));
        descriptions.add(AppHelper.getString("st_i_8"));
        descriptions.add(AppHelper.getString("st_i_9"));
        descriptions.add(AppHelper.getString("st_i_10"));

        icons.add("\ue82e");
        icons.add("\ue824");
        icons.add("\ue825");
        icons.add("\ue826");
        icons.add("\ue827");
        icons.add("\ue828");
        icons.add("\ue829");
        icons.add("\ue82a");
        icons.add("\ue82b");
        icons.add("\ue82c");
        icons.add("\ue82d");

        // For example, the source entry "7" at index 7 pairs with description key st_i_7 and color
        // key st_ic_7.
        colors.add(Color.parseColor(AppHelper.getString("st_ic_0")));
        colors.add(Color.parseColor(AppHelper.getString("st_ic_1")));
        colors.add(Color.parseColor(AppHelper.getString("st_ic_2")));
        colors.add(Color.parseColor(AppHelper.getString("st_ic_3")));
        colors.add(Color.parseColor(AppHelper.getString("st_ic_4")));
        colors.add(Color.parseColor(AppHelper.getString("st_ic_5")));
        colors.add(Color.parseColor(AppHelper.getString("st_ic_6")));
        colors.add(Color.parseColor(AppHelper.getString("st_ic_7")));
        colors.add(Color.parseColor(AppHelper.getString("st_ic_8")));
        colors.add(Color.parseColor(AppHelper.getString("st_ic_9")));
        colors.add(Color.parseColor(AppHelper.getString("st_ic_10")));
    }

    public ScalaField(String name, String subcaption, String value) {
        super(name, value);
        this.subcaption = subcaption;
        controlClass = "com.elbetec.praxis_app.form.control.ScalaControl";
        source = new ArrayList<>();
        source.add("0");
        source.add("1");
        source.add("2");
        source.add("3");
        source.add("4");
        source.add("5");
        source.add("6");
        source.add("7");
        source.add("8");
        source.add("9");
        source.add("10");
    }
}
