/*
 * Checks that LayoutNode trees inside a LayoutContainer get Yoga-computed frames on their Android
 * views. It covers rows, columns, margins, padding, percentages, hidden nodes, view-less group
 * nodes and text labels that wrap. Each test builds a tree, lays it out with layOut(), and
 * compares view frames against sizes derived from the styles it set.
 */
package app.form.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Flexbox frames computed by Yoga and pushed to the Android views; text measured by Android. */
@RunWith(LayoutTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // LEGACY graphics measure no wrapped text
public class LayoutContainerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Two passes, as a window runs them: the first computes and applies the frames, the layout
     * request that this makes runs the second, which places the views.
     */
    private static void layOut(View host, int width, int height) {
        for (int pass = 0; pass < 2; pass++) {
            // Sets the force-layout flag, otherwise measure() with unchanged specs is skipped and
            // the second pass would not run.
            host.requestLayout();
            host.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            host.layout(0, 0, width, height);
        }
    }

    /**
     * Edges are relative to the view's parent, so row children are measured from the row and not
     * from the container.
     */
    private static Rect frame(View v) {
        return new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    @Test
    public void containerGivesFramesForRowsColumnsMarginsPaddingPercentAndHiddenNodes() {
        LayoutContainer container = new LayoutContainer(context);
        LayoutNode root = container.getLayout();
        root.setFlexDirection(YogaFlexDirection.COLUMN);
        root.setPadding(YogaEdge.ALL, 10);

        LayoutNode row = new LayoutNode(context);
        row.setFlexDirection(YogaFlexDirection.ROW);
        row.setHeight(40);
        row.setMargin(YogaEdge.BOTTOM, 6);
        LayoutNode quarter = new LayoutNode(new View(context));
        quarter.setWidthPercent(25);
        LayoutNode hidden = new LayoutNode(new View(context));
        hidden.setWidth(50);
        hidden.hide();
        LayoutNode rest = new LayoutNode(new View(context));
        rest.setFlex(1);
        rest.setMargin(YogaEdge.LEFT, 8);
        row.appendChild(quarter);
        row.appendChild(hidden);
        row.appendChild(rest);

        // a node without a view of its own: its children's views sit in the container, offset by it
        LayoutNode group = new LayoutNode();
        group.setPadding(YogaEdge.LEFT, 20);
        TextLabel label = new TextLabel(context);
        label.applyStyles("label");
        label.setLabelText("Praxis");
        group.appendChild(label);

        root.appendChild(row);
        root.appendChild(group);
        layOut(container, 400, 300);

        // Root padding of 10 in a 400x300 container: left 10, right 400-10=390, top 10, bottom
        // 10+40=50.
        assertEquals(new Rect(10, 10, 390, 50), frame(row.view));
        // A quarter of the row's inner width of 380 is 95.
        assertEquals(new Rect(0, 0, 95, 40), frame(quarter.view));
        // A hidden node is GONE and takes no space, so "rest" follows "quarter" directly.
        assertEquals(View.GONE, hidden.view.getVisibility());
        // The left margin 8 after 95 gives 103. Flex 1 fills the row up to 380.
        assertEquals(new Rect(103, 0, 380, 40), frame(rest.view));
        // The group has no view, so the label's view is added to the container itself.
        assertEquals(container, label.view.getParent());
        // Root padding 10 plus group padding 20 gives 30.
        assertEquals(30, label.view.getLeft());
        // The row's bottom of 50 plus its bottom margin of 6 gives 56.
        assertEquals(56, label.view.getTop());
        assertEquals(390, label.view.getRight());
        // the theme's "label" class: font-size 15 (dp) and its text colour
        TextView text = label.getTextView();
        // The style's 15 dp font size must arrive as pixels in the TextView.
        assertEquals(DisplayUtils.dpToPx(15), text.getTextSize(), 0.01f);
        assertEquals(ThemeManager.getInstance().getColor("label", "color"), text.getCurrentTextColor());
        assertTrue(label.view.getHeight() >= text.getLineHeight());

        // shown again, the hidden node takes its 50 back from the flexible one
        hidden.show();
        // Showing the node does not change the frames by itself; applyToChildren pushes the change
        // before the next layout.
        root.applyToChildren();
        layOut(container, 400, 300);
        // The 50 wide node sits right after quarter at 95, ending at 145.
        assertEquals(new Rect(95, 0, 145, 40), frame(hidden.view));
        // 145 plus the margin of 8 gives 153, and rest shrinks to end at the same 380.
        assertEquals(new Rect(153, 0, 380, 40), frame(rest.view));
    }

    @Test
    public void textLabelGrowsWithItsWrappedText() {
        LayoutContainer container = new LayoutContainer(context);
        LayoutNode root = container.getLayout();
        root.setFlexDirection(YogaFlexDirection.COLUMN);
        TextLabel label = new TextLabel(context);
        label.applyStyles("label");
        label.setLabelText("Termin");
        root.appendChild(label);
        layOut(container, 200, 1000);
        // The height of one line of text at this width, used as the yardstick below.
        int oneLine = label.view.getHeight();
        assertTrue(oneLine > 0);

        label.setLabelText("Bitte bringen Sie zu Ihrem Termin die Versichertenkarte, "
                + "den Medikamentenplan und alle aktuellen Befunde mit.");
        // Marks the node so that Yoga measures the new text again instead of keeping the cached
        // one-line size.
        label.dirty();
        label.applyToChildren();
        layOut(container, 200, 1000);
        assertTrue(label.getTextView().getLineCount() > 2);
        // More than two lines must give more than twice the one-line height.
        assertTrue(label.view.getHeight() > 2 * oneLine);
        // The root has no padding and its column stretches the label, so the label takes the full
        // 200.
        assertEquals(200, label.view.getWidth());
    }
}
