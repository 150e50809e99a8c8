/*
 * Shows a date field as a caption and a right-aligned value label. Tapping the value opens a
 * DatePickerDialog preset to the field's date, and the chosen date is written back to the
 * DateField and shown again. The control is itself the dialog's OnDateSetListener, so onDateSet
 * completes what showDatePicker starts. On Samsung devices at API levels LOLLIPOP to LOLLIPOP_MR1,
 * the dialog gets a wrapped context. Its Resources retry a failing formatted string without the
 * offending conversion.
 */
package com.elbetec.praxis_app.form.control;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.IllegalFormatConversionException;

public class DateControl extends Control implements DatePickerDialog.OnDateSetListener {
  private TextLabel captionLbl;
  private TextLabel valueLbl;

  public DateControl(Context context) {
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
    // A minimum height of 50 dp keeps the row tall enough to tap even when its labels are short.
    layout.setMinHeight(DisplayUtils.dpToPxInt(50));

    this.captionLbl = new TextLabel(this.getContext());
    this.captionLbl.setFlex(1);
    this.captionLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));
    this.captionLbl.applyStyles("label.black");
    layout.appendChild(this.captionLbl);

    this.valueLbl = new TextLabel(this.getContext());
    this.valueLbl.applyStyles("label.rightAligned");
    // The value label has a fixed width of 100 dp, and the flexible caption takes the rest.
    this.valueLbl.setWidth(DisplayUtils.dpToPxInt(100));
    layout.appendChild(this.valueLbl);
    // Only the value label reacts to taps, not the whole row.
    this.valueLbl.view.setOnClickListener(view-> this.showDatePicker(view));
  }

  private boolean isBetweenAndroidVersions(int min, int max) {
		// Both bounds are inclusive: with min 21 and max 22, SDK_INT 21 and 22 both match.
		return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
  }
  
  private boolean isBrokenSamsungDevice() {
    // equalsIgnoreCase matches the manufacturer string in any letter case.
    return (Build.MANUFACTURER.equalsIgnoreCase("samsung") && isBetweenAndroidVersions(android.os.Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1));
  }

  // wraps the context so that a failing format in getString(id, args) is retried without the bad conversion
  private Context getFixingContext(Context context) {
    return new ContextWrapper(context) {
        private Resources wrappedResources;

        @Override
        public Resources getResources() {
            Resources original = super.getResources();

            // The wrapper is built on the first getResources call and cached, so each later call
            // returns the same instance.
            if (wrappedResources == null) {
                // The copy shares the original's assets, display metrics and configuration, so
                // lookups resolve as before; only getString(id, args) behaves differently.
                wrappedResources = new Resources(original.getAssets(), original.getDisplayMetrics(), original.getConfiguration()) {
                    @Override
                    public String getString(int id, Object... formatArgs) {
                        try {
                            return super.getString(id, formatArgs);
                        } catch (IllegalFormatConversionException e) {
                            Log.e("DatePickerDialogFix", "IllegalFormatConversionException Fixed: " + e.getMessage());
                            // Example: if the failing conversion is 'd', every "%d" is removed
                            // from the raw string, and the rest is formatted with the same args in
                            // the configuration's locale. A second format failure here is not
                            // caught.
                            return String.format(getConfiguration().locale, super.getString(id).replaceAll("%" + e.getConversion(), ""), formatArgs);
                        }
                    }
                };
            }

            return wrappedResources;
        }
    };
}

  private void showDatePicker(View view) {
    Log.d("Form.Control", "Auf DatePickergeklicket!!");
    if (this.field instanceof DateField) {
      DateField dateField = (DateField) this.field;
      // Calendar.MONTH is zero-based, which is what DatePickerDialog takes, so the dialog opens on
      // the field's current date.
      Date date = dateField.getDate();

      Calendar calendar = new GregorianCalendar();
      calendar.setTime(date);

      Context context = isBrokenSamsungDevice() ? getFixingContext(getContext()) : getContext();

      // THEME_HOLO_LIGHT picks the Holo light dialog theme, and passing this makes onDateSet
      // receive the result.
      DatePickerDialog dialog = new DatePickerDialog(context,
          AlertDialog.THEME_HOLO_LIGHT, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
          calendar.get(Calendar.DAY_OF_MONTH));

      dialog.show();

    }
  }

  @Override
  public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
    Calendar calendar = new GregorianCalendar();
    // set changes only the year, month and day, so the time of day stays at the current time from
    // new GregorianCalendar(). The zero-based month from the picker passes through unchanged.
    calendar.set(year, month, dayOfMonth);
    Log.d("Form.Control", "got date!" + calendar.getTime());
    if (this.field instanceof DateField) {
      Log.d("Form.Control", "setting to field");
      DateField dateField = (DateField) this.field;
      dateField.setDate(calendar.getTime());
      // The label is refreshed from getValue, so it shows whatever string DateField produces after
      // setDate.
      this.valueLbl.setLabelText(this.field.getValue());
    }
  }

  @Override
  public void setField(Field field) {
    super.setField(field);
    this.captionLbl.setLabelText(field.getCaption());
    this.valueLbl.setLabelText(field.getValue());
  }
}
