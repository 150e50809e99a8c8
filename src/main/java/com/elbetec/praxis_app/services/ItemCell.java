/*
 * A list row laid out with Yoga flexbox: an icon, a stretching column with patient name, title and
 * date, then a sync icon and a trailing arrow. Each setter changes one label's text or visibility,
 * and a label given empty text gets display NONE so it takes no space. The arrow label is shared
 * by setArrow and setAlarm: setAlarm restyles it and swaps its glyph, while setArrow only toggles
 * its visibility.
 */
package com.elbetec.praxis_app.services;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import static app.form.layout.DisplayUtils.dpToPxInt;
import static com.facebook.yoga.YogaEdge.LEFT;
import static com.facebook.yoga.YogaEdge.RIGHT;
import static com.facebook.yoga.YogaEdge.VERTICAL;

public class ItemCell extends CellWithMargin {

    private TextLabel iconLbl;
    private TextLabel nameLbl;
    private TextLabel dateLbl;
    private TextLabel patientLbl;
    private TextLabel syncLbl;
    private TextLabel arrowLbl;
    private Boolean hasArrow = false;

    public ItemCell(Context ctx)
    {
        super(ctx);

        // A row with centred items keeps the fixed-size icons vertically aligned with the text
        // column.
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        // icon
        iconLbl = new TextLabel(ctx);
        contLo.appendChild(iconLbl);
        iconLbl.applyStyles("label.icon.colored");
        iconLbl.setWidth(dpToPxInt(24));
        iconLbl.setHeight(dpToPxInt(24));
        iconLbl.setMargin(RIGHT, dpToPxInt(10));
        // The negative left margin shifts the icon 3dp towards the container's left edge.
        iconLbl.setMargin(LEFT, dpToPxInt(-3));

        // column for name and dates
        LayoutNode txtCont = new LayoutNode();
        contLo.appendChild(txtCont);
        // Flex 1 lets the text column take all the width the fixed-size icons leave over.
        txtCont.setFlex(1.0f);
        txtCont.setFlexDirection(YogaFlexDirection.COLUMN);
        txtCont.setAlignItems(YogaAlign.STRETCH);

        // patient name
        patientLbl = new TextLabel(ctx);
        txtCont.appendChild(patientLbl);
        patientLbl.applyStyles("label.date");

        // name
        nameLbl = new TextLabel(ctx);
        txtCont.appendChild(nameLbl);
        nameLbl.applyStyles("label.black");

        // dates
        dateLbl = new TextLabel(ctx);
        txtCont.appendChild(dateLbl);
        dateLbl.applyStyles("label.date");

        // sync icon
        syncLbl = new TextLabel(ctx);
        contLo.appendChild(syncLbl);
        syncLbl.setWidth(dpToPxInt(32));
        syncLbl.setHeight(dpToPxInt(32));
        syncLbl.applyStyles("label.bigIcon.grayColored.iconMaterial");
        syncLbl.setLabelText("\ue86a");
        // Stays hidden until setConnected(true).
        syncLbl.setDisplay(YogaDisplay.NONE);
        syncLbl.setMargin(RIGHT, dpToPxInt(10));

        // arrow
        arrowLbl = new TextLabel(ctx);
        contLo.appendChild(arrowLbl);
        arrowLbl.applyStyles("label.bigIcon.grayColored");
        arrowLbl.setLabelText("\ue315");
        arrowLbl.setWidth(dpToPxInt(32));
        arrowLbl.setHeight(dpToPxInt(32));
        // The negative margins let the 32dp arrow overlap its surroundings, so it adds less to the
        // row's height and sits closer to the right edge.
        arrowLbl.setMargin(VERTICAL, dpToPxInt(-5));
        arrowLbl.setMargin(RIGHT, dpToPxInt(-15));
        arrowLbl.setMargin(LEFT, dpToPxInt(-8));


        // Starts with the arrow hidden; the empty date and patient name hide those labels too.
        setArrow(false);
        setDate("");
        setPatientName("");
    }

    /**
     * true gives the arrow label a red style and a different glyph and shows it, false hides it; a
     * later setArrow(true) shows it again with this style and glyph still in place.
     */
    public void setAlarm(Boolean flag) {
        if (flag) {
            this.arrowLbl.applyStyles("label.bigIcon.grayColored.iconMaterial.redIcon");
            this.arrowLbl.setLabelText("\ue002");
            this.arrowLbl.setDisplay(YogaDisplay.FLEX);
        } else {
            this.arrowLbl.setDisplay(YogaDisplay.NONE);
        }
    }

    public void setArrow(Boolean v){
        this.hasArrow = v;
        if (v)
            this.arrowLbl.setDisplay(YogaDisplay.FLEX);
        else
            this.arrowLbl.setDisplay(YogaDisplay.NONE);

        // dirty() marks the node for re-layout so the change in visibility is measured.
        this.arrowLbl.dirty();
    }

    public void setConnected(Boolean v){
        if (v)
            this.syncLbl.setDisplay(YogaDisplay.FLEX);
        else
            this.syncLbl.setDisplay(YogaDisplay.NONE);
    }

    public void setDate(String dates)
    {
        this.dateLbl.setLabelText(dates);
        // Only an exactly empty string hides the label; the argument must not be null, since
        // equals is called on it.
        if (dates.equals(""))
        {
            this.dateLbl.setDisplay(YogaDisplay.NONE);
        }
        else
        {
            this.dateLbl.setDisplay(YogaDisplay.FLEX);
        }
        this.dateLbl.dirty();

    }

    public void setIcon(String icon){
        this.iconLbl.setLabelText(icon);
    }

    public void setPatientName(String name)
    {
        this.patientLbl.setLabelText(name);
        // Same hiding rule as setDate: empty text hides the label, and null is not accepted.
        if (name.equals(""))
        {
            this.patientLbl.setDisplay(YogaDisplay.NONE);
        }
        else
        {
            this.patientLbl.setDisplay(YogaDisplay.FLEX);
        }
        this.patientLbl.dirty();

    }

    public void setText(String name)
    {
        this.nameLbl.setLabelText(name);
        this.nameLbl.dirty();
    }
}
