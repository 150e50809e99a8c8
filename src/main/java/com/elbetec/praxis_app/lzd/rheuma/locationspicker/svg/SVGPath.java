package com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg;

import com.richpath.RichPath;

import java.util.HashMap;
import java.util.Map;

/**
 * One path of a picker drawing. type tells what it is: "shape" (outline only), "button" (a
 * location that can be checked, its id in the "val" property, and "val_m" for the mirrored side)
 * or "link" (opens a detail picker named by "val").
 */
public class SVGPath {

    public String type;
    public Map<String, String> properties = new HashMap<>();
    public RichPath path;

    public SVGPath(String pathData, String type, Map<String, String> properties) {
        this.path = new RichPath(pathData);
        this.type = type;
        this.properties = properties;
    }
}
