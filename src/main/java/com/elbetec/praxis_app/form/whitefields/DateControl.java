/*
 * Shows a date field's value as a right-aligned, tappable label on a white background, and edits
 * it through a system date picker dialog. Tapping the label opens the dialog at the field's
 * current date, and onDateSet writes the chosen date back into the field and refreshes the label
 * from the field's formatted value. For one manufacturer on API levels 21 to 22, the dialog gets a
 * wrapped context whose resources retry string formatting when a conversion does not match its
 * argument.
 */
package com.elbetec.praxis_app.form.whitefields;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;

import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.IllegalFormatConversionException;

public class DateControl extends WhiteControl implements DatePickerDialog.OnDateSetListener {
  private TextLabel valueLbl;

  public DateControl(Context context) {
    super(context);
  }

  /**
   * Returns without showing anything unless the bound field is a DateField. Calendar.MONTH is
   * zero-based, as the dialog expects, so the month needs no conversion in either direction.
   */
  private void showDatePicker(View v) {
    if (!(field instanceof DateField)) {
      return;
    }
    DateField sf = (DateField) field;
    Date date = sf.getDate();
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(date);
    Context ctx;
    if (isBrokenSamsungDevice()) {
      ctx = getFixingContext(getContext());
    } else {
      ctx = getContext();
    }
    DatePickerDialog dpd =
        new DatePickerDialog(
            ctx,
            DatePickerDialog.THEME_HOLO_LIGHT,
            this,
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH));
    dpd.show();
  }

  /**
   * Wraps the context so getResources returns one lazily built Resources copy, created on the
   * first call from the base assets, display metrics and configuration. Its getString first
   * formats normally; on IllegalFormatConversionException it reformats with the failing conversion
   * turned into %s, so a template "%d" given a String argument becomes "%s".
   */
  private Context getFixingContext(Context context) {
    return new ContextWrapper(context) {
      private Resources wrappedResources;

      @Override
      public Resources getResources() {
        Resources r = super.getResources();
        if (wrappedResources == null) {
          wrappedResources =
              new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String getString(int id, Object... args) {
                  try {
                    return super.getString(id, args);
                  } catch (IllegalFormatConversionException e) {
                    Log.e(
                        "DatePickerDialogFix", "IllegalFormatConversionException Fixed: " + e.getMessage());
                    String template = super.getString(id);
                    template = template.replaceAll("%" + e.getConversion(), "%s");
                    return String.format(getConfiguration().locale, template, args);
                  }
                }
              };
        }
        return wrappedResources;
      }
    };
  }

  private boolean isBetweenAndroidVersions(int min, int max) {
    return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
  }

  /**
   * True only when the manufacturer string matches, ignoring case, and the API level lies in the
   * inclusive range LOLLIPOP to LOLLIPOP_MR1.
   */
  private boolean isBrokenSamsungDevice() {
    return (Build.MANUFACTURER.equalsIgnoreCase("samsung") && isBetweenAndroidVersions(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1));
  }

  @Override
  protected void createUI() {
    super.createUI();
    LayoutNode lo = getLayout();
    lo.setMaxWidthPercent(100);


    lo.view.setBackgroundColor(Color.WHITE);
    valueLbl = new TextLabel(getContext());
    lo.appendChild(valueLbl);
    valueLbl.applyStyles("label");
    valueLbl.getTextView().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    valueLbl.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(14));
    valueLbl.setMargin(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(10));

    // The click listener sits on the label's view, so only taps on the label open the picker.
    valueLbl.view.setOnClickListener((v) -> showDatePicker(v));
  }

  @Override
  public void onDateSet(DatePicker view, int year, int month, int day) {
    Calendar calendar;
    calendar = new GregorianCalendar();
    calendar.set(year, month, day);
    Log.d("Form.Control", "got date!" + calendar.getTime());

    if (field instanceof DateField) {
      Log.d("Form.Control", "setting to field");
      DateField sf = (DateField) field;
      sf.setDate(calendar.getTime());
      valueLbl.setLabelText(field.getValue());
    }
  }

  @Override
  public void setField(Field f) {
    super.setField(f);
    valueLbl.setLabelText(f.getValue());
  }
}
