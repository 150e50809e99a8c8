/*
 * Shows a caption over a vertical list of radio items, one per entry of a RadioField's source.
 * setField builds the items on its first call and syncs their checked state with the field value
 * on every call. Clicking an item runs selectItem, which stores that item's value in the field and
 * leaves only the clicked item checked.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.view.View;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.control.radio.RadioListItem;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.RadioField;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import java.util.ArrayList;

public class WideRadioControl extends Control
{
    protected TextLabel captionLbl;
    protected LayoutNode itemsContainer;
    protected ArrayList<RadioListItem> items = new ArrayList<>();

    public WideRadioControl(Context context)
    {
        super(context);
    }

    /**
     * Compares each item with equals, so the clicked one is checked and its value stored while
     * every other item is unchecked.
     */
    private void selectItem(View v)
    {
        RadioListItem item = (RadioListItem) v;
        for (RadioListItem i : items)
        {
            if (i.equals(item))
            {
                field.value = i.value;
                i.setChecked(true);
            } else
                i.setChecked(false);

        }
    }

    @Override
    protected void createUI()
    {
        super.createUI();

        LayoutNode root = getLayout();
        root.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        root.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(15));
        root.setFlexDirection(YogaFlexDirection.COLUMN);
        root.setAlignItems(YogaAlign.STRETCH);


        captionLbl = new TextLabel(getContext());
        captionLbl.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(10));
        captionLbl.applyStyles("label.black");
        root.appendChild(captionLbl);

        itemsContainer = new LayoutNode(getContext());
        root.appendChild(itemsContainer);
        itemsContainer.setFlexDirection(YogaFlexDirection.COLUMN);
        itemsContainer.setAlignItems(YogaAlign.STRETCH);
        // The negative left margin shifts the items 7dp left of the caption.
        itemsContainer.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(-7));

    }

    @Override
    public void setField(Field value)
    {
        super.setField(value);

        // The "risk_patient" field hides its caption entirely.
        if("risk_patient".equals(value.name))
            captionLbl.setDisplay(YogaDisplay.NONE);
        else captionLbl.setLabelText(value.getCaption());

        if (value instanceof RadioField)
        {
            RadioField f = (RadioField) value;

            if (f.source != null)
            {
                // Items are built only once; later calls reuse them and only refresh which item is
                // checked.
                if (items.size() == 0)
                {
                    for (String i : f.source)
                    {
                        RadioListItem item = new RadioListItem(getContext());
                        itemsContainer.appendChild(item.getLayout());

                        if (f.useValues)
                        {

                            // With useValues, the caption is a translated string whose key is
                            // translateFormat with "#1#" replaced by the entry, so format
                            // "opt_#1#" and entry "yes" give key "opt_yes"; the stored value stays
                            // the raw entry.
                            item.setCaption(AppHelper.getString(f.translateFormat.replace("#1#", i)));
                        } else {

                            item.setCaption(i);
                        }
                        item.value = i;

                        item.setOnClickListener(view -> selectItem(view));
                        items.add(item);
                    }
                }

                for (RadioListItem item : items)
                {
                    // Checks the item whose value equals the field value and clears the others; a
                    // value matching no entry leaves all items unchecked.
                    item.setChecked(f.value.equals(item.value));
                }
            }
        }
    }
}
