/*
 * Shows a date-and-time field as a caption and a 150 dp label. Tapping the label opens a
 * SingleDateAndTimePickerDialog preset to the field's date, and the picked date is stored with
 * DateTimeField.setDate(date, true). setField fills both labels from the field, and the picker
 * colour comes from the theme's ".colored" style.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.elbetec.praxis_app.form.field.DateTimeField;
import com.elbetec.praxis_app.form.field.Field;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;
import app.form.layout.ThemeManager;

import java.util.Date;

public class DateTimeControl extends Control {
  private final static String TAG = "TimeDateControl:";
  private TextLabel captionLbl;
  private TextLabel dateTimeLbl;

  public DateTimeControl(Context context) {
    super(context);
  }

  @Override
  protected void createUI() {
    super.createUI();

    LayoutNode layout = this.getLayout();
    layout.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
    layout.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));
    layout.setFlexDirection(YogaFlexDirection.ROW);
    layout.setAlignItems(YogaAlign.CENTER);
    layout.setMinHeight(DisplayUtils.dpToPxInt(50));

    this.captionLbl = new TextLabel(this.getContext());
    this.captionLbl.setFlex(1);
    this.captionLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));
    this.captionLbl.applyStyles("label.black");
    layout.appendChild(this.captionLbl);

    this.dateTimeLbl = new TextLabel(this.getContext());
    this.dateTimeLbl.applyStyles("label.alignRight");
    this.dateTimeLbl.setWidth(DisplayUtils.dpToPxInt(150));
    layout.appendChild(this.dateTimeLbl);

    // Only the date-time label opens the picker, not the whole row.
    this.dateTimeLbl.view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final Field field = DateTimeControl.this.field;
        // For a field of any other type, or no field, the tap does nothing.
        if (field instanceof DateTimeField) {

          final DateTimeField dateTimeField = (DateTimeField) field;
          final Date date = dateTimeField.getDate();
          Log.d(TAG, "startDate: " + date);

          ThemeManager tmg = ThemeManager.getInstance();
          int darkColor = tmg.getColor(".colored", "color");

          SingleDateAndTimePickerDialog.Builder builder = new SingleDateAndTimePickerDialog.Builder(view.getContext());
          builder.displayYears(true);
          builder.displayMonth(true);
          builder.displayMonthNumbers(true);
          builder.displayDaysOfMonth(true);
          // The picker shows year, numeric month, day of month, hour and minute wheels, with the
          // day wheel that displayDays controls turned off.
          builder.displayDays(false);
          builder.displayHours(true);
          builder.displayMinutes(true);
          builder.mainColor(darkColor);
          builder.title(DateTimeControl.this.field.caption);
          // The default date is applied in the display listener, once the picker exists, so it
          // opens on the date captured when the label was tapped.
          builder.displayListener((p) -> {
            p.setDefaultDate(date);
          });
          // updateDate casts without its own check and relies on the instanceof test made before
          // the dialog opened.
          builder.listener(selected -> updateDate(selected));

          builder.display();

        }
      }
    });
  }

  private void updateDate(Date date) {
    Log.d(TAG, "got date: " + date);

    ((DateTimeField) this.field).setDate(date, true);
  }

  @Override
  public void setField(Field field) {
    super.setField(field);
    this.captionLbl.setLabelText(field.getCaption());
    // The label shows the raw value string, while the caption comes from getCaption.
    this.dateTimeLbl.setLabelText(this.field.value);

  }
}
