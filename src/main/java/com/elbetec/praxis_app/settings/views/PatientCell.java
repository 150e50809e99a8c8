/*
 * List cell for one patient: a row whose name label takes the free width with flex 1, followed by
 * a fixed 24 dp gray icon label. setPatient fills the name label.
 */
package com.elbetec.praxis_app.settings.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.utils.DateHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

import java.util.TimeZone;

public class PatientCell extends CellWithMargin
{

    /**
     * Kept as a field so setPatient can change its text after construction.
     */
    private TextLabel nameLbl = null;

    public PatientCell(final Context context) {
        super(context);
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);
        nameLbl = new TextLabel(context);
        nameLbl.setFlex(1.0f);
        contLo.appendChild(nameLbl);
        nameLbl.applyStyles("label.black");
        TextLabel iconLabel = new TextLabel(this.getContext());
        contLo.appendChild(iconLabel);
        iconLabel.applyStyles("label.icon.gray");
        iconLabel.setWidth(DisplayUtils.dpToPxInt(24));
        iconLabel.setHeight(DisplayUtils.dpToPxInt(24));
        iconLabel.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(-8));
        iconLabel.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));
        iconLabel.setLabelText("\ue315");
    }

    /**
     * The text has the form "First Last, *dd.MM.yyyy"; a birthday on 3 July 2015 shows as
     * "*03.07.2015". The date is formatted with the POSIX en-US locale in the device's default
     * time zone.
     */
    public void setPatient(Patient p){
        nameLbl.setLabelText(p.firstName + " " + p.lastName+", "+"*"+ DateHelper.format(p.getBirtdayAsDate(), "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
        nameLbl.dirty();
    }
}
