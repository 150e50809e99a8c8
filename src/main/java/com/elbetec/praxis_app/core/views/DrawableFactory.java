package com.elbetec.praxis_app.core.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Renders drawables into bitmaps once and hands out the same bitmap for the same key afterwards,
 * e.g. the "redDot" unread marker of every message row.
 */
public class DrawableFactory {

    public interface RenderCallback {
        Drawable onNeedDrawable();

        Size onNeedSize();
    }

    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private static final DrawableFactory instance = new DrawableFactory();

    private final Map<String, Bitmap> cache = new HashMap<>();

    public static DrawableFactory getInstance() {
        return instance;
    }

    /**
     * On the first call for key the callback gives the size and the drawable, which is drawn into
     * a new bitmap of that size.
     */
    public synchronized Bitmap renderCachedBitmap(String key, RenderCallback callback) {
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            Size size = callback.onNeedSize();
            Drawable drawable = callback.onNeedDrawable();
            bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, size.width, size.height);
            drawable.draw(new Canvas(bitmap));
            cache.put(key, bitmap);
        }
        return bitmap;
    }
}
