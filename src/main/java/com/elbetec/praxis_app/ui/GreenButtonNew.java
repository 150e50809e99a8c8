/*
 * Builds a themed touch button whose whole look comes from one style name. The node uses the style
 * itself, the label uses style + "_label", and the pressed state adds ".hover" to both. A small
 * spinner is positioned absolutely over the centered label, and setBusy shows it while hiding the
 * label text; setOn does nothing while the button is busy. originalStyle is shared by setOff,
 * setOn and changeStyle, so a style switch goes through changeStyle, which stores the name and
 * then reapplies the normal state.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;
import app.form.layout.ThemeManager;
import app.form.layout.TouchButton;

public class GreenButtonNew extends TouchButton {

    protected final TextLabel label;
    private final LayoutNode progress;
    /**
     * Base style name; every style rule used in this class is derived from it by adding a suffix.
     */
    protected String originalStyle;

    public GreenButtonNew(Context context, String style) {
        super(context);

        originalStyle = style;
        applyStyles(originalStyle);

        // Clips the content to the view's outline, so children cannot draw outside the background
        // shape.
        view.setClipToOutline(true);

        setMinHeight(DisplayUtils.dpToPxInt(46));

        setFlexDirection(YogaFlexDirection.ROW);
        setAlignItems(YogaAlign.CENTER);
        setJustifyContent(YogaJustify.CENTER);

        label = new TextLabel(context);
        label.applyStyles(originalStyle + "_label");
        appendChild(label);

        ProgressBar spinner =
                new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        // mutate() gives this spinner its own drawable state, so the color filter does not tint
        // other spinners that share the same drawable.
        Drawable drawable = spinner.getIndeterminateDrawable().mutate();
        // The tint is the "color" attribute of the label's theme rule, so the spinner matches the
        // caption color.
        drawable.setColorFilter(ThemeManager.getInstance().getColor2(originalStyle + "_label", "color"),
                PorterDuff.Mode.SRC_IN);
        spinner.setProgressDrawable(drawable);

        progress = new LayoutNode(spinner);
        appendChild(progress);
        // Absolute positioning takes the spinner out of the row flow, so showing it does not shift
        // the label. With the left edge at 50% minus 15dp and a width of 25dp, the spinner spans
        // from 15dp left of the middle to 10dp right of it.
        progress.setPositionType(YogaPositionType.ABSOLUTE);
        progress.setWidth(DisplayUtils.dpToPxInt(25));
        progress.setHeight(DisplayUtils.dpToPxInt(25));
        progress.setPositionPercent(YogaEdge.LEFT, 50f);
        progress.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(-15));
        progress.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(8));
        progress.hide();

        view.setElevation(DisplayUtils.dpToPxInt(3));
    }

    public void changeStyle(String style) {
        originalStyle = style;
        this.setOff();
    }

    @Override
    public void dirty() {
        label.dirty();
    }

    @Override
    public void setBusy(boolean isBusy) {
        super.setBusy(isBusy);

        if (isBusy) {
            progress.show();
            // Alpha 0 hides the text but keeps its measured size, so the button keeps its width
            // while the spinner shows.
            label.view.setAlpha(0f);
            view.setElevation(DisplayUtils.dpToPxInt(1));
        } else {
            progress.hide();
            label.view.setAlpha(1f);
            view.setElevation(DisplayUtils.dpToPxInt(3));
        }
    }

    public void setCaption(String text) {
        label.setLabelText(text);
        label.dirty();
    }

    @Override
    public void setOff() {
        applyStyles(originalStyle);
        label.applyStyles(originalStyle + "_label");
        view.setElevation(DisplayUtils.dpToPxInt(3));
    }

    @Override
    public void setOn() {
        // While busy, the pressed style is not applied, so the button keeps its normal look under
        // the spinner.
        if (isBusy) {
            return;
        }

        applyStyles(originalStyle + ".hover");
        label.applyStyles(originalStyle + "_label.hover");
        view.setElevation(DisplayUtils.dpToPxInt(1));
    }
}
