/*
 * A tappable row for one field group, with an icon on the left, a caption that takes the remaining
 * width and a status icon on the right. markActive resets the row to the normal bar style and
 * shows or hides the status icon. markAsError either restores the normal style with the status
 * icon hidden, or switches the row and icon to error styles with a different glyph. The public
 * group and groupName fields are set by callers and are not read here.
 */
package com.elbetec.praxis_app.ui.formrenderer.form;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import app.form.FieldGroup;
import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;
import app.form.layout.TouchButton;

public class FormGroupRow extends TouchButton {

    private final TextLabel iconLbl;
    private final TextLabel captionLbl;
    private final TextLabel checkLbl;

    public FieldGroup group;
    public String groupName;

    public FormGroupRow(Context ctx) {
        super(ctx);

        applyStyles("white-bar");
        this.view.setBackgroundColor(0xff0000ff);

        this.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        this.setPadding(YogaEdge.VERTICAL,   DisplayUtils.dpToPxInt(10));
        this.setMinHeight(DisplayUtils.dpToPxInt(20));
        this.setMargin(YogaEdge.BOTTOM, DisplayUtils.getDensityScale());

        this.setFlexDirection(YogaFlexDirection.ROW);
        this.setAlignItems(YogaAlign.CENTER);


        iconLbl = new TextLabel(ctx);
        iconLbl.applyStyles("label.icon.colored");
        iconLbl.setWidth(DisplayUtils.dpToPxInt(24));
        iconLbl.setHeight(DisplayUtils.dpToPxInt(24));
        iconLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));
        // The negative left margin pulls the icon 3dp into the row's 16dp padding, so it sits 13dp
        // from the edge.
        iconLbl.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(-3));
        iconLbl.setLabelText("\ue616");
        this.appendChild(iconLbl);

        captionLbl = new TextLabel(ctx);
        captionLbl.applyStyles("label.black");
        // Flex 1 gives the caption all the width left after the two 24dp icons, which pushes the
        // status icon to the right end.
        captionLbl.setFlex(1);
        this.appendChild(captionLbl);


        checkLbl = new TextLabel(ctx);
        checkLbl.applyStyles("label.iconCamera.bigIcon.darkColored");
        checkLbl.setLabelText("\ue81d");
        checkLbl.setWidth(DisplayUtils.dpToPxInt(24));
        checkLbl.setHeight(DisplayUtils.dpToPxInt(24));

        checkLbl.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(0));
        // The negative right margin shifts the status icon 5dp into the right padding.
        checkLbl.setMargin(YogaEdge.RIGHT,    DisplayUtils.dpToPxInt(-5));

        this.appendChild(checkLbl);
    }

    public void markActive(boolean isActive) {

        // The style and glyph are reset first because markAsError may have left the error style
        // and error glyph on the row.
        this.applyStyles("white-bar");
        this.checkLbl.applyStyles("label.iconCamera.bigIcon.darkColored");
        this.checkLbl.setLabelText("\ue81d");
        if (isActive) {
            this.checkLbl.show();

        } else {
            this.checkLbl.hide();

        }
    }

    /**
     * When true, the normal bar style returns and the icon is hidden, but the icon keeps any error
     * style and glyph until markActive resets them. When false, the error styles are applied and
     * the error glyph is shown.
     */
    public void markAsError(boolean useNormalStyle) {
        if (useNormalStyle) {
            this.applyStyles("white-bar");
            this.checkLbl.hide();

        } else {
            this.applyStyles("white-bar.error");
            this.checkLbl.applyStyles("label.icon.redIcon");
            this.checkLbl.setLabelText("\ue001");
            this.checkLbl.show();
        }
    }

    public void setCaption(String text) {
        this.captionLbl.setLabelText(text);
        // Marked dirty so the row can be re-measured for the new caption.
        this.captionLbl.dirty();
    }
}
