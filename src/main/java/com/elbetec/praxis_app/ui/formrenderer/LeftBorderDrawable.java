/*
 * Draws an optional solid background plus an optional vertical strip along the left side, treating
 * Color.WHITE as "not set" for both colors.
 */
package com.elbetec.praxis_app.ui.formrenderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class LeftBorderDrawable extends Drawable {

    public float borderWidth = 0;
    public int borderColor = Color.WHITE;

    public int backgroundColor = Color.WHITE;

    private Paint paint;

    @Override
    public int getOpacity() {
        // Opaque only when a fully opaque background fill is drawn.
        return backgroundColor != Color.WHITE && Color.alpha(backgroundColor) == 255
                ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void draw(Canvas canvas) {
        // Because white means "none", a white background is never painted and the area stays
        // transparent.
        if (backgroundColor != Color.WHITE) {
            Paint p = getPaint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(backgroundColor);
            canvas.drawRect(getBounds(), p);
        }

        if (borderWidth > 0 && borderColor != Color.WHITE) {
            Paint p = getPaint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(borderColor);
            // The strip runs from the canvas origin to borderWidth over the full canvas height,
            // not over getBounds; for example, borderWidth 4 on a 100px-high canvas fills (0,0) to
            // (4,100).
            canvas.drawRect(0, 0, borderWidth, canvas.getHeight(), p);
        }
    }

    /**
     * One Paint is created lazily and reused for both fills, with its style and color set again
     * before each draw.
     */
    public Paint getPaint() {
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }
        return paint;
    }
}
