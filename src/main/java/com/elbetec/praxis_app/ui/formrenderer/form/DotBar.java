/*
 * Draws a centred row of dots, one per page, and highlights the dot of the selected page by
 * listening to a ViewPager. The constructor creates the dots and styles them for position 0. Each
 * onPageSelected call stores the new position and restyles every dot: the dot at that position
 * gets the active style and the rest get the plain one. The scroll and error callbacks do nothing.
 */
package com.elbetec.praxis_app.ui.formrenderer.form;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

import app.form.FormRenderer;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;

public class DotBar extends LayoutNode implements ViewPager.OnPageChangeListener, FormRenderer.ErrorMarkable {

    private static final String TAG = "frm:";

    private int currentPosition = 0;

    public DotBar(int count, Context ctx) {
        super(ctx);

        this.setFlexDirection(YogaFlexDirection.ROW);
        this.setAlignItems(YogaAlign.CENTER);
        this.setJustifyContent(YogaJustify.CENTER);

        // Each dot is 10dp square with 5dp on both sides, so three dots make a row 60dp wide.
        for (int i = 0; i < count; i++) {
            LayoutNode circle = new LayoutNode(ctx);
            circle.setWidth(DisplayUtils.dpToPxInt(10));
            circle.setHeight(DisplayUtils.dpToPxInt(10));
            circle.setMargin(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(5));

            appendChild(circle);
        }

        // Styling runs after the loop so that every dot already exists as a child.
        setActive(this.currentPosition);

    }

    /**
     * Set 'active' style for dot at position, reset style for all other dot.
     */
    private void setActive(int currentPosition) {
        // The counter follows the order of the children, so dot i stands for page i; a position
        // outside 0..count-1 leaves all dots in the plain style.
        int i = 0;
        for (LayoutNode child : children) {
            if (i == currentPosition) {
                child.applyStyles("dotbar.dot.active");
            } else {
                child.applyStyles("dotbar.dot");
            }
            i++;
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {}

    @Override
    public void onPageSelected(int currentPosition) {
        this.currentPosition = currentPosition;
        setActive(currentPosition);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void clearErrrors() {

    }

    @Override
    public void markErrors() {

    }
}
