package app.form.layout;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Layout container view.
 * This class is a host for root layout element.
 */
public class LayoutHost extends RelativeLayout {
    public LayoutNode layout;

    public LayoutHost(Context context) {
        super(context);

        // Children are clipped to this host's bounds.
        setClipChildren(true);
    }

    // override when needed
    public void onAttachToLayout() {}

    public LayoutNode getLayout() {
        // The root node is created lazily with this host, so the public field stays null until
        // getLayout is first called.
        if (layout == null) {
            layout = new LayoutNode(this);
        }
        return layout;
    }
}
