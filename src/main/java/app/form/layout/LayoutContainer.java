/*
 * Root view that, whenever Android lays it out with changed bounds, computes the layout and
 * applies the result to each direct child node.
 */
package app.form.layout;

import android.content.Context;

public class LayoutContainer extends LayoutHost {

    public LayoutContainer(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Size comes from the edges, so l=0 and r=1080 gives a width of 1080.
        if (changed) {
            getLayout().calculateLayout(r - l, b - t);
            // apply the calculated layout to each child node
            for (LayoutNode n : getLayout().children) {
                n.apply();
            }
        }
    }
}
