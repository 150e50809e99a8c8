/*
 * Paints a rounded rectangle filled with backgroundColor and, when borderWidth is non-zero,
 * outlined in borderColor. It also reports the same rounded shape as the view outline that Android
 * uses for elevation shadows and clipping. The public fields are read on every draw, so changes
 * take effect at the next redraw.
 */
package com.elbetec.praxis_app.core.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class ShadowImage extends Drawable {

    private static final String TAG = "ShadowImage";

    private Paint paint;

    public float borderRadius = 0f;
    public float borderWidth = 0f;
    public int borderColor = 0xff000000;
    public int backgroundColor = 0xffffffff;

    /**
     * Clamps each radius to at least 0 and at most half the side: a radius of 40 on an 80 by 30
     * rect keeps rx at 40 but cuts ry to 15.
     */
    private Path roundedRect(float left, float top, float right, float bottom,
                             float rx, float ry) {
        Path path = new Path();
        if (rx < 0) rx = 0;
        if (ry < 0) ry = 0;
        float width = right - left;
        float height = bottom - top;
        if (rx > width / 2) rx = width / 2;
        if (ry > height / 2) ry = height / 2;

        path.addRoundRect(new RectF(left, top, right, bottom), new float[]{rx, ry, rx, ry, rx, ry, rx, ry}, Path.Direction.CW);
        return path;
    }

    @Override
    public void draw(Canvas canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // The rect is inset by half the border width because strokes are centred on the path:
        // width 4 on a 100 by 50 canvas gives 2..98 by 2..48, which keeps the whole stroke inside.
        float wm = (borderWidth / 2);
        float left = wm;
        float top = wm;
        float right = w - wm;
        float bottom = h - wm;

        Path rrect = roundedRect(left, top, right, bottom, borderRadius, borderRadius);
        Paint paint = getPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawPath(rrect, paint);

        if (this.borderWidth != 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);
            paint.setStrokeWidth(borderWidth);
            canvas.drawPath(rrect, paint);
        }
    }

    @Override
    public void getOutline(Outline outline) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Uses the drawable bounds and the unclamped radius, unlike draw.
            outline.setRoundRect(this.getBounds(), this.borderRadius);
        }
    }

    public Paint getPaint() {
        // Created once and reused across draws; draw resets the style and colour each time, so
        // earlier stroke settings don't carry into the fill.
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }
        return paint;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
