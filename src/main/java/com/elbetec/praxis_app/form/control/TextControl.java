/*
 * Edits a multi-line text value in a box at least 120dp tall, with text starting at the top.
 * setField shows the field's placeholder and value. The text watcher copies every edit back into
 * the field as trimmed text, without any change notification.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.form.field.Field;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;

public class TextControl extends Control
{

    private EditText valueET;

    public TextControl(Context context)
    {
        super(context);
    }

    @Override
    protected void createUI()
    {
        super.createUI();

        // The container is offered focus before its EditText and is focusable itself, so it can
        // hold focus without the EditText taking it.
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        LayoutNode root = getLayout();
        root.setFlexDirection(YogaFlexDirection.COLUMN);
        root.setAlignItems(YogaAlign.STRETCH);
        root.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        root.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));

        valueET = new EditText(getContext());
        // StringControl's input uses the same id; state saving is off, so restored state cannot
        // carry text between controls that share it.
        valueET.setId(R.id.absolute);
        valueET.setSaveEnabled(false);
        valueET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        valueET.setFocusableInTouchMode(true);
        valueET.setFocusable(true);
        valueET.setNextFocusUpId(R.id.absolute);
        valueET.setNextFocusLeftId(R.id.absolute);

        LayoutNode textLayout = new LayoutNode(valueET);
        textLayout.applyStyles("text-field");
        valueET.setGravity(Gravity.TOP);
        root.appendChild(textLayout);
        textLayout.setMinHeight(DisplayUtils.dpToPxInt(120));

        valueET.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (field != null)
                {
                    // Trimmed on every edit, so leading or trailing spaces and newlines are never
                    // stored.
                    field.value = s.toString().trim();
                }
            }
        });
    }

    @Override
    public void setField(Field value)
    {
        super.setField(value);
        valueET.setHint(value.getPlaceholder());
        // setText runs the watcher, so if field is already set, the stored value is replaced by
        // its trimmed form.
        valueET.setText(value.value);
    }
}
