/*
 * A clickable row for one radio option that pairs an icon label, whose glyph shows the selected
 * state, with a description label that flexes to fill the remaining width, and that keeps the
 * option's key and value.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.ui.YButton;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

public class RadioViewRow extends YButton {
    /**
     * The key is what RadioView writes into the form and what getRow matches against.
     */
    public String key;
    public String val;
    private final TextLabel iconLbl;
    private final TextLabel descLbl;

    public RadioViewRow(String key, String val, Context context){
        super(context);
        this.key = key;
        this.val = val;

        this.setFlexDirection(YogaFlexDirection.ROW);
        this.setAlignItems(YogaAlign.FLEX_START);
        this.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(2));

        this.iconLbl = new TextLabel(context);
        this.iconLbl.applyStyles("label.icon.bigIcon.iconCamera.darkColored");
        this.iconLbl.setWidth(DisplayUtils.dpToPxInt(32));
        this.iconLbl.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(-3));
        this.iconLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(7));
        this.appendChild(this.iconLbl);

        this.descLbl = new TextLabel(context);
        this.descLbl.applyStyles("label.black");
        this.descLbl.setFlex(1.0f);
        this.descLbl.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(4));
        // The value is used as a lookup key for AppHelper.getString, and the returned text is
        // shown as the description.
        this.descLbl.setLabelText(AppHelper.getString(this.val));
        this.appendChild(this.descLbl);

        // Until setActive is called, the row shows the glyph that setActive(true) also uses.
        this.iconLbl.setLabelText("\ue823");
    }

    /**
     * Changes only this row's icon text; the caller has to deselect the other rows itself.
     */
    public void setActive(boolean active) {
        if (active) {
            this.iconLbl.setLabelText("\ue823");
        } else {
            this.iconLbl.setLabelText("\ue805");
        }
    }
}
