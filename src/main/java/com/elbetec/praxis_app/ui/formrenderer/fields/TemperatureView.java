/*
 * Renders a temperature field as a caption, a separator line and a row of decrement button, value
 * label and increment button. Each step moves the shown value by 0.1 within 35.4 to 37.4, shows it
 * with a decimal comma and writes it to the form with a decimal point. The value label's text is
 * the only state: getTemperature reads it back before every step, and setTemperature writes it.
 * applyField sets the caption and, on a value sync, copies the raw field value into the label.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import app.form.Field2;
import app.form.layout.CircleIconButton;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import java.text.DecimalFormat;

public class TemperatureView extends FieldView {
    private final TextLabel captionLbl;
    private final TextLabel valField;

    /**
     * An empty label starts at the default on the first press, each step is one interval, and
     * values outside the minimum and maximum are rejected by setTemperature.
     */
    public static final double TEMPERATURE_DEFAULT = 36.5;
    public static final double TEMPERATURE_INTERVAL = 0.1;
    public static final double TEMPERATURE_MAXIMUM = 37.4;
    public static final double TEMPERATURE_MINIMUM = 35.4;

    public TemperatureView(Field2 field, Context context) {
        super(field, context);

        // general layout
        LayoutNode node = new LayoutNode(context);
        node.view.setBackgroundColor(Color.WHITE);
        node.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        node.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));
        node.setFlexDirection(YogaFlexDirection.COLUMN);
        appendChild(node);

        // caption
        this.captionLbl = new TextLabel(context);
        this.captionLbl.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(8));
        this.captionLbl.applyStyles("label.black");
        node.appendChild(this.captionLbl);

        // sep line
        LayoutNode sepLine = new LayoutNode(context);
        sepLine.setHeight(DisplayUtils.dpToPxInt(1));
        sepLine.applyStyles(".lightGrayBackground");
        sepLine.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(5));
        node.appendChild(sepLine);

        // value container
        LayoutNode valueNode = new LayoutNode(context);
        // configure applies the row direction, top margin and centre alignment to the new node.
        valueNode.configure(n -> {
            n.setFlexDirection(YogaFlexDirection.ROW);
            n.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(10));
            n.setAlignItems(YogaAlign.CENTER);
        });
        node.appendChild(valueNode);

        // decrement
        CircleIconButton decrementButton = new CircleIconButton(getContext());
        valueNode.appendChild(decrementButton.getLayout());
        decrementButton.setCaption("\ue853");
        decrementButton.applyCaptionStyles("label.icon.iconCamera.bigIcon.colored");
        decrementButton.setOnClickListener(v -> onDecrementClicked(v));

        // value
        this.valField = new TextLabel(context);
        this.valField.applyStyles("label.black.centered");
        this.valField.setFlex(1.f);
        valueNode.appendChild(this.valField);

        // increment
        CircleIconButton incrementButton = new CircleIconButton(getContext());
        valueNode.appendChild(incrementButton.getLayout());
        incrementButton.setCaption("\ue811");
        incrementButton.applyCaptionStyles("label.icon.iconCamera.bigIcon.colored");
        incrementButton.setOnClickListener(v -> onIncrementClicked(v));
    }

    /**
     * An empty label reads as 0.0, and any button press then jumps to the default 36.5 instead of
     * stepping. Otherwise the result is rounded to one decimal to absorb floating-point error, so
     * 36.5 gives Math.round(364.0...) / 10.0 = 36.4.
     */
    private void onDecrementClicked(View v) {
        double temp = getTemperature();
        if (temp == 0.0) {
            setTemperature(TEMPERATURE_DEFAULT);
        } else {
            setTemperature(Math.round((temp - TEMPERATURE_INTERVAL) * 10.0) / 10.0);
        }
    }

    /**
     * Mirrors the decrement path, for example 37.3 + 0.1 rounds to 37.4, and a further press gives
     * 37.5, which setTemperature rejects.
     */
    private void onIncrementClicked(View v) {
        double temp = getTemperature();
        if (temp == 0.0) {
            setTemperature(TEMPERATURE_DEFAULT);
        } else {
            setTemperature(Math.round((temp + TEMPERATURE_INTERVAL) * 10.0) / 10.0);
        }
    }

    /**
     * Zero maps to an empty string. DecimalFormat uses the default locale's separator, and
     * replacing '.' with ',' makes the result show a comma either way, so 36.6 becomes "36,6".
     */
    private String formatTemperature(double t) {
        if (t==0.0) return "";
        DecimalFormat f = new DecimalFormat("0.0");
        String tStr = f.format(t);
        return tStr.replace('.', ',');
    }

    /**
     * Reads the value back from the label, turning a comma into a point so both "36,6" and the raw
     * "36.6" from applyField parse. Any other non-empty text makes Double.parseDouble throw.
     */
    private double getTemperature() {
        String text = this.valField.getTextView().getText().toString();
        if (!text.equals("")) {
            text = text.replace(',', '.');
            return Math.round(Double.parseDouble(text) * 10.0) / 10.0;
        } else {
            return 0.0;
        }
    }

    private void setTemperature(double t) {
        // A zero shows the formatted default but writes nothing to the form.
        if (t == 0.0) {
            String text = formatTemperature(TEMPERATURE_DEFAULT);
            this.valField.setLabelText(text);
        } else {
            // Out-of-range values return before the label or the form changes, so a press at a
            // limit does nothing.
            if (t < TEMPERATURE_MINIMUM || t > TEMPERATURE_MAXIMUM) return;
            String text = formatTemperature(t);
            this.valField.setLabelText(text);
            // update field value
            Field2 field = getField();
            if (field == null) return;
            // Stores String.valueOf(t) with a decimal point, for example "36.6", while the label
            // shows "36,6". The form must be non-null here because getForm is not checked.
            field.getForm().setValue(field.name, String.valueOf(t));
        }
    }

    @Override
    public void applyField(boolean fullsync, boolean doValueSync) {
        super.applyField(fullsync, doValueSync);
        Field2 field = getField(); if (field==null) return;
        this.captionLbl.setLabelText(field.getNiceTitle());
        this.captionLbl.dirty();
        // value
        if (doValueSync) {
            if (field.value == null || field.value.equals("")) {
                Log.d("frm:", "value is null: "+field.value);
                this.valField.setLabelText("");
            } else {
                Log.d("frm:", "value is not null: "+field.value);
                this.valField.setLabelText(field.value);
            }
        }
    }



}
