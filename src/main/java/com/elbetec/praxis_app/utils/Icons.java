package com.elbetec.praxis_app.utils;

import androidx.core.content.ContextCompat;

import com.elbetec.praxis_app.MyApplication;

import icons.drawable.font.FontIconDrawable;

@Deprecated
public class Icons {

    /**
     * Creates a new drawable on every call; nothing is cached or shared.
     */
    public static FontIconDrawable getIcon(String icon, float size, int color) {
        FontIconDrawable d = new FontIconDrawable();
        d.setColor(ContextCompat.d(MyApplication.instance, color));
        d.setSize(size);
        d.setIcon(icon);
        return d;
    }

}
