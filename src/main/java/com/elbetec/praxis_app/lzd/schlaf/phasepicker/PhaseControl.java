/*
 * A form control that lets the user pick one of five phases by tapping a button in a row. Each
 * phase index i pairs the icon at icons[i], the color at colors[i] and the text "lzd_phase_" + i;
 * other screens reuse the two static lists. createUI builds the caption and the buttons. setField
 * then reads the field's value as an index. A tap writes the index back to the field as a decimal
 * string and, when the field is a PhaseField with a listener, reports it.
 */
package com.elbetec.praxis_app.lzd.schlaf.phasepicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.control.smileys.Button;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;
import app.form.layout.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class PhaseControl extends Control {

    /**
     * Parallel lists with the same index order. DayCell and BarsGraphView use them too, so adding
     * or reordering an entry changes all three.
     */
    public static List<String> icons = new ArrayList<>();
    public static List<Integer> colors = new ArrayList<>();

    private TextLabel captionLbl;
    private List<Button> buttons;

    public PhaseControl(Context context) {
        super(context);
    }

    static {

        icons.add("\uE848");
        icons.add("\uE84d");
        icons.add("\uE84a");
        icons.add("\uE84b");
        icons.add("\uE84c");

        colors.add(Color.parseColor("#60C0FF"));
        colors.add(Color.parseColor("#00559B"));
        colors.add(Color.parseColor("#F27000"));
        colors.add(Color.parseColor("#BF031A"));
        colors.add(Color.parseColor("#36A140"));

    }

    /**
     * Resets every button to the light-gray background with small-gray text, then colors only the
     * selected one, so at most one button is highlighted at a time.
     */
    private void setValue(int v){
        int smallLabelGray = ThemeManager.getInstance2().getColor2("label.small.gray", "color");

        for (Button b: buttons) {
            b.setColor(getResources().getColor(R.color.light_gray));
            b.setTextColor(smallLabelGray);
        }
        // Out-of-range values, including the -1 used for an unreadable value, leave all buttons
        // gray and skip the listener.
        if (v>=0 && buttons.size()>v) {
            buttons.get(v).setColor(colors.get(v));
            buttons.get(v).setTextColor(colors.get(v));
            // The listener also fires when setField restores a stored value, not only on a tap.
            if (this.field instanceof PhaseField && ((PhaseField)this.field).phaseChangedListener != null)
                ((PhaseField)this.field).phaseChangedListener.onPhaseChanged(v);
        }
    }

    @Override
    protected void createUI() {
        super.createUI();

        LayoutNode panelNode = getLayout();
        panelNode.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        panelNode.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));
        panelNode.setFlexDirection(YogaFlexDirection.COLUMN);

        buttons = new ArrayList<>();

        captionLbl = new TextLabel(getContext());
        captionLbl.applyStyles("label.black");
        panelNode.appendChild(captionLbl);
        captionLbl.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(10));

        LayoutNode buttonRow = new LayoutNode(getContext());
        panelNode.appendChild(buttonRow);
        buttonRow.setFlexDirection(YogaFlexDirection.ROW);
        buttonRow.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        buttonRow.setMargin(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(-10));

        // The fixed count of 5 must match the size of icons and colors, because both are read with
        // the same index.
        for (int i=0; i<5; i++) {
            final int selectedIndex=i;

            Button sb = new Button(getContext());
            buttonRow.appendChild(sb.getLayout());
            sb.setIcon(PhaseControl.icons.get(i));
            sb.setColor(getResources().getColor(R.color.light_gray));
            // Button i takes its text from the string key "lzd_phase_" + i, for example
            // "lzd_phase_2" for the third button.
            sb.setDescription(AppHelper.getString("lzd_phase_" + i));
            sb.setTextColor(ThemeManager.getInstance2().getColor2("label.small.gray", "color"));
            sb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is copied into the final selectedIndex so each listener keeps its
                    // own value. The view changes first, then the field value is written, e.g. "3"
                    // for the fourth button.
                    PhaseControl.this.setValue(selectedIndex);
                    if (PhaseControl.this.field != null)
                        PhaseControl.this.field.value = "" + selectedIndex;
                }
            });
            buttons.add(sb);
        }


    }

    @Override
    public void setField(Field field) {
        // Uses captionLbl and buttons created in createUI, so createUI must have run before the
        // field is set.
        super.setField(field);
        captionLbl.setLabelText(field.getCaption());
        // The caption text is set but the label is then hidden, so it takes no space in the
        // layout.
        captionLbl.setDisplay(YogaDisplay.NONE);

        // A null or non-numeric field value throws NumberFormatException and is shown as no
        // selection.
        try {
            setValue(Integer.parseInt(this.field.value));
        } catch (NumberFormatException e) {
            setValue(-1);
        }
    }
}
