/*
 * Draws a filled rounded rectangle, with an optional stroke, over the canvas size. It reuses one
 * lazily made anti-aliased Paint for both passes.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class RoundRectDrawable extends Drawable{
    public float radius = 0f;
    public float strokeWidth = 0f;
    public int strokeColor = Color.BLACK;
    public int fillColor = Color.WHITE;
    private Paint paint;

    private Path roundRectPath(float left, float top, float right, float bottom, float rx, float ry) {
        Path p = new Path();
        // Radii are clamped from 0 to half the side: a width of 100 with rx 80 gives 50.
        if (rx < 0) rx = 0;
        if (ry < 0) ry = 0;
        float width = right - left;
        float height = bottom - top;
        if (rx > width / 2) rx = width / 2;
        if (ry > height / 2) ry = height / 2;
        // Four corners, each given as an x and a y radius.
        p.addRoundRect(new RectF(left, top, right, bottom), new float[] {rx, ry, rx, ry, rx, ry, rx, ry}, Path.Direction.CW);
        return p;
    }

    public Paint getPaint(){
        if(paint==null){
            paint = new Paint();
            paint.setAntiAlias(true);
        }
        return paint;
    }

    @Override
    public void draw(Canvas canvas) {
        // Insets the path by half the stroke, since a stroke is centred on the path: a stroke of 4
        // on a canvas 100 wide gives edges at 2 and 98.
        float half = this.strokeWidth/2f;
        Path p = this.roundRectPath(half,half,canvas.getWidth()-half,canvas.getHeight()-half,this.radius,this.radius);
        Paint paint = this.getPaint();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(this.fillColor);
        canvas.drawPath(p,paint);

        // A stroke width of 0 would draw a hairline, so the stroke pass is skipped.
        if(this.strokeWidth!=0){
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(this.strokeColor);
            paint.setStrokeWidth(this.strokeWidth);
            canvas.drawPath(p,paint);
        }
    }

    @Override
    public void getOutline(Outline outline) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            // Uses the full bounds and the unclamped radius, without the stroke inset.
            outline.setRoundRect(this.getBounds(),this.radius);
        }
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
