/*
 * Builds a font-glyph drawable from icon text, a size and a color resource id resolved through the
 * application instance.
 */
package com.elbetec.praxis_app.utils;

import androidx.core.content.ContextCompat;

import com.elbetec.praxis_app.MyApplication;

import com.shamanland.fonticon.FontIconDrawable;

@Deprecated
public class Icons {

    public static FontIconDrawable getIcon(String icon, float size, int color) {
        FontIconDrawable d = new FontIconDrawable();
        d.setTextColor(ContextCompat.getColor(MyApplication.instance, color));
        d.setTextSize(size);
        d.setText(icon);
        return d;
    }

}
