/*
 * Turns the inherited slider into a graded scale whose position drives an icon, the icon's colour
 * and a description text. UIBeforeSlider adds to the parent's caption a hidden subheader and a row
 * holding the icon and the description. All of these sit above the slider because the parent calls
 * this hook before it adds the slider. UIAfterSlider replaces the parent's listener. Moving the
 * thumb then reads ScalaField's static icons, colors and descriptions lists at the thumb position
 * and stores that position as the field value.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.util.TypedValue;
import android.widget.SeekBar;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ScalaField;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class ScalaControl extends SliderControl
{
    private TextLabel subheaderLbl;
    private TextLabel painLbl;
    private TextLabel iconLbl;

    public ScalaControl(Context context)
    {
        super(context);
    }

    /**
     * Does not call super, so the parent's listener that copies a source entry into the value is
     * never installed; this listener stores the position itself.
     */
    @Override
    protected void UIAfterSlider()
    {
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Each position must be a valid index into all three static lists; position 3, for
                // example, shows icons[3] in colors[3] beside descriptions[3] and stores "3".
                if (field != null && field instanceof ScalaField)
                {
                    ScalaField f = (ScalaField) field;
                    iconLbl.setLabelText(ScalaField.icons.get(progress));
                    iconLbl.getTextView().setTextColor(ScalaField.colors.get(progress));
                    painLbl.setLabelText(ScalaField.descriptions.get(progress));
                    f.value = progress + "";
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
    }


    @Override
    protected void UIBeforeSlider()
    {
        super.UIBeforeSlider();
        // Created with display NONE; setField only fills its text, so the label stays out of the
        // layout unless its display is changed.
        subheaderLbl = new TextLabel(getContext());
        subheaderLbl.applyStyles("label.black");
        subheaderLbl.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPxInt(12));
        getLayout().appendChild(subheaderLbl);
        subheaderLbl.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(10));
        subheaderLbl.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(7));
        subheaderLbl.setDisplay(YogaDisplay.NONE);


        LayoutNode painCont = new LayoutNode(getContext());
        getLayout().appendChild(painCont);
        painCont.setFlexDirection(YogaFlexDirection.ROW);
        painCont.setAlignItems(YogaAlign.CENTER);

        iconLbl = new TextLabel(getContext());
        iconLbl.applyStyles("label.iconCamera.bigIcon");
        painCont.appendChild(iconLbl);
        iconLbl.setWidth(DisplayUtils.dpToPxInt(32));
        iconLbl.setHeight(DisplayUtils.dpToPxInt(32));

        painLbl = new TextLabel(getContext());
        painCont.appendChild(painLbl);
        painLbl.setFlexGrow(1);
        painLbl.setFlexShrink(1);
        // The small negative top margin nudges the description up to line up with the 32dp icon in
        // the centred row.
        painLbl.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(-3));
        painLbl.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(5));
    }

    @Override
    public void setField(Field value)
    {
        super.setField(value);
        if (value instanceof ScalaField)
        {
            ScalaField f = (ScalaField) value;
            subheaderLbl.setLabelText(f.subcaption);
        }
    }
}
