package com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg;

import android.content.Context;
import android.util.Log;
import android.view.View;

import de.elbetec.libs.common.file.FileUtils;
import de.elbetec.libs.common.xml.XmlNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A view built from an SVG file in the assets: every path element becomes an SVGPath in document
 * order. Its "d" attribute is the path, its "type" attribute the kind (default "shape"), and all
 * other attributes are its properties. Subclasses draw the paths.
 */
public class SVGView extends View {

    private static final String TAG = "SVGView";

    public List<SVGPath> paths = new ArrayList<>();

    public SVGView(Context ctx, String assetFile) {
        super(ctx);

        String svg = FileUtils.readAsset(ctx, assetFile);
        XmlNode root = svg == null ? null : XmlNode.parseString(svg);
        if (root == null) {
            Log.e(TAG, "cannot load " + assetFile);
            return;
        }
        addPaths(root);
    }

    private void addPaths(XmlNode node) {
        if (node.tag.equals("path") && node.hasAttribute("d")) {
            Map<String, String> properties = new HashMap<>(node.attributes);
            String pathData = properties.remove("d");
            String type = properties.remove("type");
            paths.add(new SVGPath(pathData, type == null ? "shape" : type, properties));
        }
        for (XmlNode child : node.getChildren()) {
            addPaths(child);
        }
    }
}
