/*
 * Stand-in for RichPath's PathUtils (com.github.tarek360.RichPath:richpath), which is served only by
 * JitPack. Only the member the app calls (lzd/rheuma/locationspicker/HomoDotsView, RheumaFootView):
 * whether a touch at (x, y) hits a path, within a finger's tolerance.
 */
package com.richpath.util;

import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

public final class PathUtils {
    private static final int TOUCH_TOLERANCE = 10;

    private PathUtils() {
    }

    public static boolean isTouched(Path path, float x, float y) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        Region region = new Region();
        region.setPath(path, new Region((int) Math.floor(bounds.left), (int) Math.floor(bounds.top),
                (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom)));
        int px = Math.round(x);
        int py = Math.round(y);
        return region.contains(px, py)
                || region.contains(px - TOUCH_TOLERANCE, py) || region.contains(px + TOUCH_TOLERANCE, py)
                || region.contains(px, py - TOUCH_TOLERANCE) || region.contains(px, py + TOUCH_TOLERANCE);
    }
}
