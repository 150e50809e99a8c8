/*
 * Stand-in for RichPath (com.github.tarek360.RichPath:richpath), which is served only by JitPack. The
 * path of the rheuma pickers' SVG shapes (lzd/rheuma/locationspicker/svg/SVGPath.path): HomoDotsView and
 * RheumaFootView set its scale and x translation before each draw and hit test. Each setting is absolute:
 * the path becomes its source data scaled about (0, 0), then moved.
 */
package com.richpath;

import android.graphics.Matrix;
import android.graphics.Path;

import androidx.core.graphics.PathParser;

public class RichPath extends Path {
    private final Path source;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float translationX;

    /** A path from SVG path data (the d attribute). */
    public RichPath(String pathData) {
        super(PathParser.createPathFromPathData(pathData));
        this.source = new Path(this);
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
        applyTransform();
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
        applyTransform();
    }

    public void setTranslationX(float translationX) {
        this.translationX = translationX;
        applyTransform();
    }

    private void applyTransform() {
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        matrix.postTranslate(translationX, 0);
        set(source);
        transform(matrix);
    }
}
