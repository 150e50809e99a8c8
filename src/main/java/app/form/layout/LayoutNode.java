package app.form.layout;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaMeasureOutput;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaNodeJNIBase;

import java.util.ArrayList;
import java.util.List;

/**
 * A flexbox node that places an Android view. The views of a node's children go into the node's
 * own view when that is a ViewGroup; a node without a view only groups its children, whose views
 * go into the nearest ancestor's ViewGroup, offset by the node's position.
 */
public class LayoutNode extends YogaNodeJNIBase {
    public View view;
    protected List<LayoutNode> children = new ArrayList<>();
    // true once apply() has pushed a computed layout to the views of this node or its subtree
    public boolean applied;

    /**
     * A node without a view of its own, grouping its children in a row or column.
     */
    public LayoutNode() {
    }

    /**
     * A node with its own container view that holds the children's views.
     */
    public LayoutNode(Context context) {
        this(new LayoutHost(context));
    }

    /**
     * Wraps an existing view. A view without children of its own is measured by Android.
     */
    public LayoutNode(View view) {
        this.view = view;
        if (view instanceof LayoutHost) {
            // The back-reference must be set before onAttachToLayout, which uses it.
            ((LayoutHost) view).layout = this;
            ((LayoutHost) view).onAttachToLayout();
        } else if (!(view instanceof ViewGroup)) {
            canBeDirty();
        }
    }

    /**
     * Measures a view with Android's own measure, under the constraints Yoga gives.
     */
    public static class ViewMeasureFunction implements YogaMeasureFunction {
        private final View view;

        public ViewMeasureFunction(View view) {
            this.view = view;
        }

        @Override
        public long measure(YogaNode node, float width, YogaMeasureMode widthMode, float height,
                            YogaMeasureMode heightMode) {
            // Yoga asks only when the node is dirty or its space changed. A view with a fixed
            // height (as apply() leaves it) does not request a layout when its text changes, so
            // its measure cache would still give the old size.
            view.forceLayout();
            view.measure(measureSpec(width, widthMode), measureSpec(height, heightMode));
            return YogaMeasureOutput.make(view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        private static int measureSpec(float size, YogaMeasureMode mode) {
            if (mode == YogaMeasureMode.EXACTLY) {
                return View.MeasureSpec.makeMeasureSpec((int) size, View.MeasureSpec.EXACTLY);
            } else if (mode == YogaMeasureMode.AT_MOST) {
                return View.MeasureSpec.makeMeasureSpec((int) size, View.MeasureSpec.AT_MOST);
            }
            return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
    }

    public interface Configurator {
        void configure(LayoutNode node);
    }

    public void configure(Configurator configurator) {
        configurator.configure(this);
    }

    /**
     * Makes the node measure its view, so that dirty() has it measured again.
     */
    public void canBeDirty() {
        setMeasureFunction(new ViewMeasureFunction(view));
    }

    public void appendChild(LayoutNode child) {
        // A node with children takes its size from them rather than from its own view.
        if (isMeasureDefined()) {
            setMeasureFunction(null);
        }
        addChildAt(child, getChildCount());
        children.add(child);
        ViewGroup host = getHostView();
        if (host != null) {
            addViews(host, child);
        }
    }

    public void appendChild(List<LayoutNode> nodes) {
        for (LayoutNode node : nodes) {
            appendChild(node);
        }
    }

    /**
     * Takes the child and its views out; the child stays usable and can be appended again.
     */
    public void removeChild(LayoutNode child) {
        int i = indexOf(child);
        if (i < 0) {
            return;
        }
        removeChildAt(i);
        children.remove(child);
        removeViews(child);
    }

    public void removeChildren() {
        for (LayoutNode child : new ArrayList<>(children)) {
            removeChild(child);
        }
    }

    public void detachChild(LayoutNode child) {
        removeChild(child);
    }

    public void detachChildren() {
        removeChildren();
    }

    public List<LayoutNode> getChildren() {
        return children;
    }

    public Context getContext() {
        return view.getContext();
    }

    public LayoutNode getTopmostYLayout() {
        LayoutNode node = this;
        while (node.getOwner() != null) {
            node = (LayoutNode) node.getOwner();
        }
        return node;
    }

    /**
     * The ViewGroup that holds the views of this node's children: this node's own, or else the
     * nearest ancestor's.
     */
    private ViewGroup getHostView() {
        for (LayoutNode node = this; node != null; node = (LayoutNode) node.getOwner()) {
            if (node.view instanceof ViewGroup) {
                return (ViewGroup) node.view;
            }
        }
        return null;
    }

    private static void addViews(ViewGroup host, LayoutNode node) {
        if (node.view != null && node.view.getParent() != host) {
            if (node.view.getParent() instanceof ViewGroup) {
                ((ViewGroup) node.view.getParent()).removeView(node.view);
            }
            host.addView(node.view);
        }
        if (!(node.view instanceof ViewGroup)) {
            for (LayoutNode child : node.children) {
                addViews(host, child);
            }
        }
    }

    private static void removeViews(LayoutNode node) {
        if (node.view != null && node.view.getParent() instanceof ViewGroup) {
            ((ViewGroup) node.view.getParent()).removeView(node.view);
        }
        if (!(node.view instanceof ViewGroup)) {
            for (LayoutNode child : node.children) {
                removeViews(child);
            }
        }
    }

    public void calculateForActivity(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        calculateLayout(content.getWidth(), content.getHeight());
    }

    /**
     * Pushes the computed layout to the views of this subtree: each view gets its frame inside
     * the ViewGroup that holds it, and nodes with display NONE hide their views.
     */
    public void apply() {
        float x = 0;
        float y = 0;
        for (LayoutNode node = (LayoutNode) getOwner(); node != null && !(node.view instanceof ViewGroup);
             node = (LayoutNode) node.getOwner()) {
            x += node.getLayoutX();
            y += node.getLayoutY();
        }
        boolean hidden = false;
        for (LayoutNode node = (LayoutNode) getOwner(); node != null; node = (LayoutNode) node.getOwner()) {
            hidden |= node.getDisplay() == YogaDisplay.NONE;
            // a tree counts as applied once any part of it has been
            node.applied = true;
        }
        apply(x, y, hidden);
    }

    private void apply(float offsetX, float offsetY, boolean hidden) {
        hidden |= getDisplay() == YogaDisplay.NONE;
        float x = offsetX + getLayoutX();
        float y = offsetY + getLayoutY();
        if (view != null) {
            view.setVisibility(hidden ? View.GONE : View.VISIBLE);
            if (!hidden) {
                setFrame(view, x, y, getLayoutWidth(), getLayoutHeight());
            }
        }
        if (view instanceof ViewGroup) {
            x = 0;
            y = 0;
        }
        for (LayoutNode child : children) {
            child.apply(x, y, hidden);
        }
        applied = true;
    }

    /**
     * Sets the view's size and, where its parent takes margins, its position, so that the
     * parent's own layout passes keep the view there.
     */
    private static void setFrame(View view, float x, float y, float width, float height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.MarginLayoutParams(0, 0);
        }
        lp.width = Math.round(width);
        lp.height = Math.round(height);
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.setMargins(Math.round(x), Math.round(y), 0, 0);
        }
        view.setLayoutParams(lp);
    }

    /**
     * Lays the whole tree out again at the root's current size, then applies this node's
     * subtree. Callers use it after changing a display or a text.
     */
    public void applyToChildren() {
        LayoutNode root = getTopmostYLayout();
        float width = root.getLayoutWidth() + root.getLayoutMargin(YogaEdge.LEFT)
                + root.getLayoutMargin(YogaEdge.RIGHT);
        float height = root.getLayoutHeight() + root.getLayoutMargin(YogaEdge.TOP)
                + root.getLayoutMargin(YogaEdge.BOTTOM);
        root.calculateLayout(width, height);
        if (root == this) {
            applyChildren();
        } else {
            apply();
        }
    }

    public void applyToChildren(int width, int height) {
        calculateLayout(width, height);
        applyChildren();
    }

    private void applyChildren() {
        for (LayoutNode child : children) {
            child.apply();
        }
        applied = true;
    }

    /**
     * Applies the layout with this view's height forced to the given one, e.g. a list cell
     * sized to its content.
     */
    public void applyWithHeight(int height) {
        apply();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }

    public void applyStyles(String selector) {
        ThemeManager.getInstance2().applyStyle(view, selector);
    }

    public void hide() {
        setDisplay(YogaDisplay.NONE);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void show() {
        setDisplay(YogaDisplay.FLEX);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public boolean isHidden() {
        return getDisplay() == YogaDisplay.NONE;
    }

    public void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
