/*
 * Shows a caption above a row of five icon buttons and records the chosen button as the field
 * value, "0" through "4". createUI builds the parallel icons, colors and buttons lists, so index i
 * in each refers to the same choice. Both a click and setField go through setValue, which greys
 * every button and colours only the chosen one, so at most one button is highlighted.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.form.control.smileys.Button;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import java.util.ArrayList;
import java.util.List;

public class SmileysControl extends Control
{

    private TextLabel captionLbl;
    private List<String> icons;
    private List<Button> buttons;
    private List<Integer> colors;

    public SmileysControl(Context context)
    {
        super(context);
    }

    /**
     * value must be 0 to 4, or buttons.get throws; for example, 2 greys all five buttons, then
     * paints button 2 with colors[2].
     */
    private void setValue(int value)
    {
        for (Button b : buttons)
            b.setColor(getResources().getColor(R.color.light_gray));
        buttons.get(value).setColor(colors.get(value));
    }


    @Override
    protected void createUI()
    {
        super.createUI();

        LayoutNode root = getLayout();
        root.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        root.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));
        root.setFlexDirection(YogaFlexDirection.COLUMN);


        icons = new ArrayList<>();
        icons.add("\uE81E");
        icons.add("\uE81F");
        icons.add("\uE820");
        icons.add("\uE821");
        icons.add("\uE822");

        // One colour per icon, in the same order; setValue picks the colour by button index.
        colors = new ArrayList<>();
        colors.add(Color.parseColor("#B5D502"));
        colors.add(Color.parseColor("#E5E300"));
        colors.add(Color.parseColor("#FFB800"));
        colors.add(Color.parseColor("#F27000"));
        colors.add(Color.parseColor("#BF031A"));

        buttons = new ArrayList<>();

        captionLbl = new TextLabel(getContext());
        captionLbl.applyStyles("label.black");
        root.appendChild(captionLbl);
        captionLbl.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(10));

        LayoutNode buttonCont = new LayoutNode(getContext());
        root.appendChild(buttonCont);
        buttonCont.setFlexDirection(YogaFlexDirection.ROW);
        buttonCont.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        // Negative side margins let the row of buttons reach 10dp into the root's 16dp padding on
        // each side.
        buttonCont.setMargin(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(-10));

        for (int i = 0; i < 5; i++)
        {
            Button b = new Button(getContext());
            buttonCont.appendChild(b.getLayout());
            b.setIcon(icons.get(i));
            b.setColor(getResources().getColor(R.color.light_gray));
            // Only the two end buttons carry a description, labelling the low and high ends of the
            // scale.
            if (i == 0)
            {
                b.setDescription(AppHelper.getString("lzd_stress_low"));
            }
            if (i == 4)
                b.setDescription(AppHelper.getString("lzd_stress_high"));
            // Copied into a final local so each listener keeps its own index.
            final int index = i;
            b.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setValue(index);
                    if (field != null)
                        field.value = index + "";
                }
            });

            buttons.add(b);
        }
    }

    @Override
    public void setField(Field value)
    {
        super.setField(value);
        captionLbl.setLabelText(value.getCaption());
        // Integer.parseInt also throws NumberFormatException on null, so a null field value is
        // handled the same way.
        try
        {
            setValue(Integer.parseInt(field.value));
        } catch (NumberFormatException e)
        {
            // a non-numeric value leaves every button unselected
        }
    }
}
