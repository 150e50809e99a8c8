/*
 * Lays out a captioned seek bar with a row of tick marks beneath it, one mark per entry of a
 * SliderField's source list. createUI builds the column in a fixed order: the UIBeforeSlider hook,
 * the slider, the tick container, then the UIAfterSlider hook. Subclasses can therefore add views
 * above the slider and replace its listener. setField maps the field value to a slider position by
 * its index in source, and the listener maps positions back to source entries, so once the thumb
 * moves the field holds one of the source strings.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.SliderField;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;
import app.form.layout.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class SliderControl extends Control
{
    protected TextLabel captionLbl;
    protected LayoutNode cont;
    protected AppCompatSeekBar slider;
    /**
     * Filled by the first setField; being non-empty stops later calls from adding a second set of
     * ticks.
     */
    private List<LayoutNode> ticks = new ArrayList<>();

    public SliderControl(Context context)
    {
        super(context);
    }

    protected void UIAfterSlider()
    {
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Progress is an index into source, ranging from 0 to size-1 after setField has
                // narrowed the max.
                if (field != null && field instanceof SliderField)
                {
                    ((SliderField) field).value = ((SliderField) field).source.get(progress);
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


    /**
     * Hook run before the slider is appended, so anything added here sits above it.
     */
    protected void UIBeforeSlider()
    {
        captionLbl = new TextLabel(getContext());
        captionLbl.applyStyles("label.black");
        getLayout().appendChild(captionLbl);
        captionLbl.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(5));
    }

    @Override
    protected void createUI()
    {
        super.createUI();

        LayoutNode root = getLayout();
        root.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        root.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));
        root.setFlexDirection(YogaFlexDirection.COLUMN);

        UIBeforeSlider();

        slider = new AppCompatSeekBar(getContext());
        slider.incrementProgressBy(1);
        // A placeholder range until setField narrows it to the size of the source list.
        slider.setMax(5000);
        slider.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progressbar));
        slider.setPadding(DisplayUtils.dpToPxInt(10), DisplayUtils.dpToPxInt(0), DisplayUtils.dpToPxInt(10), DisplayUtils.dpToPxInt(0));
        slider.getThumb().setColorFilter(getResources().getColor(R.color.primaryDarkColor), PorterDuff.Mode.SRC_ATOP);

        LayoutNode sliderNode = new LayoutNode(slider);
        root.appendChild(sliderNode);
        sliderNode.setHeight(DisplayUtils.dpToPxInt(32));

        // SPACE_BETWEEN spreads the ticks from edge to edge, and the 10dp side margins equal the
        // slider's side padding, so the first and last ticks sit under the ends of the track; the
        // negative top margin pulls the row up beneath the slider.
        cont = new LayoutNode();
        root.appendChild(cont);
        cont.setFlexDirection(YogaFlexDirection.ROW);
        cont.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        cont.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(-15));
        cont.setMargin(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(10));
        cont.setHeight(DisplayUtils.dpToPxInt(40));

        UIAfterSlider();
    }

    @Override
    public void setField(Field value)
    {
        super.setField(value);
        captionLbl.setLabelText(value.getCaption());
        if (value instanceof SliderField)
        {
            SliderField f = (SliderField) value;
            // With source "0","5","10" and value "5", progress becomes 1 and the max becomes 2; a
            // value not in source starts at position 0.
            if (f.source.contains(f.value))
                slider.setProgress(f.source.indexOf(f.value));
            else
                slider.setProgress(0);
            slider.setMax(f.source.size() - 1);

            if (ticks.size() == 0)
            {
                int color = ThemeManager.getInstance().getColor2(".lightGrayBackground", "background-color");

                int i = 0;
                for (String s : f.source)
                {
                    LayoutNode tick = new LayoutNode();
                    cont.appendChild(tick);
                    tick.setHeight(DisplayUtils.dpToPxInt(22));
                    tick.setWidth(DisplayUtils.dpToPxInt(1));
                    tick.setPositionType(YogaPositionType.RELATIVE);

                    LayoutNode line = new LayoutNode(getContext());
                    line.setPositionType(YogaPositionType.ABSOLUTE);
                    line.setWidth(DisplayUtils.dpToPxInt(1));
                    line.setHeight(DisplayUtils.dpToPxInt(12));
                    tick.appendChild(line);
                    line.view.setBackgroundColor(color);

                    TextLabel l = new TextLabel(getContext());
                    tick.appendChild(l);
                    l.setPositionType(YogaPositionType.ABSOLUTE);
                    // Left and right offsets of -30dp stretch the absolutely positioned label to
                    // about 61dp centred on the 1dp tick, so its centred text stays under the
                    // mark.
                    l.setPosition(YogaEdge.LEFT, DisplayUtils.dpToPxInt(-30));
                    l.setPosition(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(-30));
                    l.setPosition(YogaEdge.TOP, DisplayUtils.dpToPxInt(12));
                    l.applyStyles("label.verysmall.centered.gray");
                    l.setLabelText(s);

                    // With more than seven entries, every odd-indexed tick is shortened and its
                    // label hidden; for 11 entries, labels appear only at 0, 2, 4, 6, 8 and 10.
                    if (f.source.size() > 7 && i % 2 == 1)
                    {
                        line.setHeight(DisplayUtils.dpToPxInt(8));
                        l.hide();
                    }

                    ticks.add(tick);
                    i++;
                }
                // The tick row overlaps the slider through its negative margin, so the slider is
                // raised to keep the thumb drawn on top.
                slider.bringToFront();

            }
        }
    }
}
