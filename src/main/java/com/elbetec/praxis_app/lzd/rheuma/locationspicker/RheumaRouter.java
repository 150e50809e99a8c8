package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import android.graphics.Color;

import java.util.Set;

/**
 * Colors of the location pickers, and which detail picker a location id belongs to. The ids of
 * the hands and feet start with the picker's link name and an underscore: "rh_", "lh_", "rf_",
 * "lf_" (right/left hand, right/left foot), as the "val" and "val_m" attributes of the drawings
 * name them.
 */
public class RheumaRouter {

    public static int shapeColor = Color.parseColor("#cfd8dc");
    public static int checkedColor = Color.parseColor("#00897b");
    public static int uncheckedColor = Color.WHITE;
    public static int lineColor = Color.parseColor("#90a4ae");

    public static boolean hasRightHand(Set<String> values) {
        return hasPrefix(values, "rh_");
    }

    public static boolean hasLeftHand(Set<String> values) {
        return hasPrefix(values, "lh_");
    }

    public static boolean hasRightFoot(Set<String> values) {
        return hasPrefix(values, "rf_");
    }

    public static boolean hasLeftFoot(Set<String> values) {
        return hasPrefix(values, "lf_");
    }

    private static boolean hasPrefix(Set<String> values, String prefix) {
        for (String id : values) {
            if (id.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
