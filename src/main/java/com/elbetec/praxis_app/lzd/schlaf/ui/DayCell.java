/*
 * A list cell showing a date on top and, below it, one column per phase: the phase icon with a
 * value text under it. The columns are built from PhaseControl.icons, so the index of each column
 * is the phase index. setData colors a column in its phase color unless its value text is one of
 * two fixed zero strings; in that case the column goes back to the gray colors it had when it was
 * built.
 */
package com.elbetec.praxis_app.lzd.schlaf.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.TextView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.lzd.schlaf.phasepicker.PhaseControl;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import java.util.HashMap;
import java.util.List;

public class DayCell extends CellWithMargin {

    TextLabel dateLbl;

    /**
     * Both maps are keyed by phase index and filled in the constructor, one entry per icon.
     */
    HashMap<Integer, TextView> labels = new HashMap<>();
    HashMap<Integer, TextView> icons = new HashMap<>();
    /**
     * Snapshots of the styled gray colors, kept so setData can undo an earlier phase coloring.
     */
    private HashMap<Integer, ColorStateList> labelGrays = new HashMap<>();
    private HashMap<Integer, ColorStateList> iconGrays = new HashMap<>();

    public DayCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.COLUMN);

        LayoutNode textColumn = new LayoutNode();
        contLo.appendChild(textColumn);
        textColumn.setFlexDirection(YogaFlexDirection.COLUMN);
        textColumn.setAlignItems(YogaAlign.STRETCH);
        textColumn.setFlex(1);
        textColumn.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(-2));

        dateLbl = new TextLabel(getContext());
        dateLbl.applyStyles("label.black");
        textColumn.appendChild(dateLbl);

        LayoutNode iconRow = new LayoutNode();
        textColumn.appendChild(iconRow);
        iconRow.setFlexDirection(YogaFlexDirection.ROW);
        iconRow.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        iconRow.setFlex(1);

        for (int i=0; i<PhaseControl.icons.size(); i++){
            LayoutNode iconColumn = new LayoutNode(getContext());
            iconRow.appendChild(iconColumn);
            iconColumn.setFlexDirection(YogaFlexDirection.COLUMN);
            iconColumn.setAlignItems(YogaAlign.CENTER);

            TextLabel iconLbl = new TextLabel(getContext());
            iconColumn.appendChild(iconLbl);
            iconLbl.setLabelText(PhaseControl.icons.get(i));
            iconLbl.setWidth(DisplayUtils.dpToPxInt(54));
            iconLbl.setHeight(DisplayUtils.dpToPxInt(40));
            iconLbl.applyStyles("label.iconCamera.iconSmiley.lightlightGray");
            icons.put(i, iconLbl.getTextView());
            // The color list is read right after applyStyles, so it holds the style's gray before
            // any phase color is set.
            iconGrays.put(i, iconLbl.getTextView().getTextColors());

            TextLabel valLbl = new TextLabel(getContext());
            iconColumn.appendChild(valLbl);
            valLbl.applyStyles("label.small.gray");
            labels.put(i, valLbl.getTextView());
            labelGrays.put(i, valLbl.getTextView().getTextColors());
        }
    }

    /**
     * data must have at least one entry per phase, read in phase order; a shorter list throws.
     */
    public void setData(String dateStr, List<String> data) {
        dateLbl.setLabelText(dateStr);

        for(int i=0; i<labels.size(); i++){

            String lab = data.get(i);
            // Only the exact strings "0-mal" and "00:00 h" count as empty; any other text, e.g.
            // "2-mal", colors the icon and the value with colors[i].
            if(!lab.equals("0-mal") && !lab.equals("00:00 h")){
                labels.get(i).setTextColor(PhaseControl.colors.get(i));
                icons.get(i).setTextColor(PhaseControl.colors.get(i));
            } else {
                labels.get(i).setTextColor(labelGrays.get(i));
                icons.get(i).setTextColor(iconGrays.get(i));
            }

            // The text is set in every case; only the color depends on the check above.
            labels.get(i).setText(data.get(i));
        }
    }
}
