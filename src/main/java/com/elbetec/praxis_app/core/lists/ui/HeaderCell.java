/*
 * Header cell stacking a title and a subtitle label in the content column on a transparent
 * background. Texts come either directly through setTexts(title, subtitle) or from resource keys
 * derived from a name; an absent or empty text hides its label, and alignCenter swaps the style of
 * both labels.
 */
package com.elbetec.praxis_app.core.lists.ui;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

public class HeaderCell extends CellWithMargin {

    private TextLabel titleLbl;
    private TextLabel subtitleLbl;

    public HeaderCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.COLUMN);
        contLo.setAlignItems(YogaAlign.STRETCH);

        // Replaces only the top of the base 10 dp vertical padding, leaving 10 dp below.
        contLo.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(25));

        contLo.view.setBackgroundColor(Color.TRANSPARENT);

        // title
        titleLbl = new TextLabel(context);
        contLo.appendChild(titleLbl);
        titleLbl.setFlex(1f);
        titleLbl.applyStyles("label.colored");

        // subtitle
        subtitleLbl = new TextLabel(context);
        contLo.appendChild(subtitleLbl);
        subtitleLbl.setFlex(1f);
        subtitleLbl.applyStyles("label.colored");

    }

    public void alignCenter(Boolean centered) {
        if (centered) {
            titleLbl.applyStyles("label.colored.centered");
            subtitleLbl.applyStyles("label.colored.centered");
        } else {
            titleLbl.applyStyles("label.colored");
            subtitleLbl.applyStyles("label.colored");
        }
    }


    public void setTexts(String name) {
        String title    = null;
        String subtitle = null;

        // For name contact the keys are contact_cap and contact_desc; a key without a resource
        // leaves its text null, hiding that label.
        String descCap = name + "_cap";
        String descStr = name + "_desc";


        if (AppHelper.hasResource(descCap)) {
            title = AppHelper.getString(descCap);
        }

        if (AppHelper.hasResource(descStr)) {
            subtitle = AppHelper.getString(descStr);
        }

        setTexts(title, subtitle);
    }
    public void setTexts(String title, String subtitle) {
        if (title != null && !title.isEmpty()) {
            titleLbl.setDisplay(YogaDisplay.FLEX);
            // The title is shown uppercased; the subtitle keeps its case.
            titleLbl.setLabelText(title.toUpperCase());
        } else {
            // Display NONE drops the label from layout so it takes no height.
            titleLbl.setDisplay(YogaDisplay.NONE);
        }
        // Marks the label for remeasuring so the next calcSize sees the changed text or
        // visibility.
        titleLbl.dirty();

        if (subtitle != null && !subtitle.isEmpty()) {
            subtitleLbl.setDisplay(YogaDisplay.FLEX);
            subtitleLbl.setLabelText(subtitle);
        } else {
            subtitleLbl.setDisplay(YogaDisplay.NONE);
        }
        subtitleLbl.dirty();
    }
}
