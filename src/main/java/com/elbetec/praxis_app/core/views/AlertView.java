/*
 * Builds a modal overlay that covers its parent with translucent black and centres a white rounded
 * card holding a title, a message, a busy spinner and a row with one OK button. The overlay starts
 * hidden. Callers fill the public title and text fields, call setStyle to pick spinner or button,
 * and show the node themselves, because setStyle never changes the overlay's own display. Pressing
 * the button hides the overlay again and asks the parent layout to reapply its children.
 */
package com.elbetec.praxis_app.core.views;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.ui.YButton;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.CaptionButton;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class AlertView extends LayoutNode {

    private LayoutNode frame;
    private LayoutNode progressBar;
    private LayoutNode buttonsRow;
    private YButton button1;
    private TextLabel titleLbl;
    private TextLabel textLbl;
    public String title;
    public String text;

    public AlertView(Context context) {
        super(context);
        // Alpha 100 of 255 gives roughly 39 percent black behind the card.
        view.setBackgroundColor(Color.argb(100,0,0,0));
        // Absolute position with all edges at 0 stretches the overlay over the whole parent,
        // whatever the sibling layout.
        setPositionType(YogaPositionType.ABSOLUTE);
        setFlex(1);
        setPosition(YogaEdge.ALL, 0);
        setDisplay(YogaDisplay.NONE);
        setAlignItems(YogaAlign.CENTER);
        setJustifyContent(YogaJustify.CENTER);
        setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));

        /**
         * Create background
         * */
        frame = new LayoutNode(context);
        appendChild(frame);

        ShadowImage shadow = new ShadowImage();
        shadow.backgroundColor = Color.WHITE;
        shadow.borderRadius = DisplayUtils.dpToPxInt(20);
        frame.view.setBackground(shadow);
        // Full width capped at 360 dp: on a 400 dp wide parent the 16 dp side padding leaves 368
        // dp, so the card is 360 dp wide and centred.
        frame.setWidthPercent(100);
        frame.setMaxWidth(DisplayUtils.dpToPxInt(360));
        frame.setMinHeight(DisplayUtils.dpToPxInt(100));
        frame.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(20));
        frame.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(20));

        titleLbl = new TextLabel(context);
        frame.appendChild(titleLbl);
        titleLbl.applyStyles("label.header1.black.centered");
        titleLbl.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(8));

        textLbl = new TextLabel(context);
        frame.appendChild(textLbl);
        textLbl.applyStyles("label.almostblack.centered");

        /**
         * Progress bar for busy indication
         * */
        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progress.setIndeterminate(true);
        progressBar = new LayoutNode(progress);
        // Wraps the native ProgressBar in a node with a measure function so Yoga can lay it out
        // next to the labels.
        progressBar.setMeasureFunction(new LayoutNode.ViewMeasureFunction(progress));
        progressBar.setAlignSelf(YogaAlign.CENTER);
        progressBar.setWidth(DisplayUtils.dpToPxInt(40));
        progressBar.setHeight(DisplayUtils.dpToPxInt(40));
        progressBar.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(10));
        progressBar.setDisplay(YogaDisplay.NONE);
        frame.appendChild(progressBar);

        /**
         * Row with buttons
         * */
        buttonsRow = new LayoutNode(context);
        frame.appendChild(buttonsRow);
        buttonsRow.setFlexDirection(YogaFlexDirection.ROW);
        buttonsRow.setJustifyContent(YogaJustify.SPACE_AROUND);
        buttonsRow.setAlignItems(YogaAlign.STRETCH);
        buttonsRow.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(10));
        buttonsRow.setMinHeight(DisplayUtils.dpToPxInt(40));
        // The negative bottom margin pulls the buttons 5 dp into the card's 20 dp bottom padding.
        buttonsRow.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(-5));
        // Stays hidden until setStyle chooses ALERT, like the spinner above.
        buttonsRow.setDisplay(YogaDisplay.NONE);

        /**
         * First row button
         * */
        CaptionButton button = new CaptionButton(context);
        button.applyCaptionStyles("alertbutton");
        button.setCaption(AppHelper.getString("ok"), false);

        button1 = new YButton(button);
        button1.setMinWidth(DisplayUtils.dpToPxInt(40));
        button1.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        buttonsRow.appendChild(button1);

        button1.getButton().setOnClickListener(this::closeAlert);
    }

    private void closeAlert(View view) {
        Log.d("ovs:","close click!");
        // Only hides this node. The parent cast assumes the overlay was appended to a LayoutNode;
        // any other parent throws ClassCastException.
        setDisplay(YogaDisplay.NONE);
        ((LayoutNode)getParent()).applyToChildren();
    }

    /**
     * Reads title and text at call time, so set them first; a null field hides its label instead
     * of keeping the old text. BUSY shows only the spinner and ALERT only the button row, while
     * CONFIRM or null leaves both as they were.
     */
    public void setStyle(Style style) {
        if (title != null) {
            titleLbl.setLabelText(title);
            // dirty marks the label for remeasuring, since Yoga would otherwise keep the size of
            // the previous text.
            titleLbl.dirty();
            titleLbl.setDisplay(YogaDisplay.FLEX);
        }
        else {
            titleLbl.setDisplay(YogaDisplay.NONE);
        }
        if (text != null) {
            textLbl.setLabelText(text);
            textLbl.dirty();
            textLbl.setDisplay(YogaDisplay.FLEX);
        }
        else {
            textLbl.setDisplay(YogaDisplay.NONE);
        }

        if (style == Style.BUSY) {
            progressBar.setDisplay(YogaDisplay.FLEX);
            buttonsRow.setDisplay(YogaDisplay.NONE);
        }
        else
        if (style == Style.ALERT) {
            progressBar.setDisplay(YogaDisplay.NONE);
            buttonsRow.setDisplay(YogaDisplay.FLEX);

        }
    }

    public enum Style {
        BUSY, ALERT, CONFIRM
    }
}
