/*
 * Renders a date field as a caption and a tappable value label, backed by storedDate. Tapping the
 * value opens a DatePickerDialog seeded from storedDate, and onDateSet stores the picked day with
 * its time cleared. onDateSet then writes the timestamp string to the field's Form2 and redisplays
 * the day with the display pattern. applyField loads storedDate from the field value, falling back
 * to the current moment when parsing yields null. On devices matched by isBrokenSamsungDevice the
 * dialog gets a wrapped context whose Resources tolerates format arguments that do not match their
 * conversions.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.utils.DateHelper;

import app.form.Field2;
import app.form.Form2;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.IllegalFormatConversionException;
import java.util.TimeZone;

public class DateView extends FieldView implements DatePickerDialog.OnDateSetListener {

	private final TextLabel captionLbl;
	private final TextLabel valueLbl;
	/**
	 * Shared by applyField, showDatePicker and onDateSet; it starts as the current moment, so the
	 * picker has a day to open on before any value is applied.
	 */
	private Date storedDate = new Date();

	/**
	 * Display pattern only; the value written to the form comes from DateHelper.formatAsTS
	 * instead.
	 */
	private static final String format = "dd.MMM.yyyy";

	public DateView(Field2 field, Context ctx) {
		super(field, ctx);

		LayoutNode box = new LayoutNode(ctx);
		box.view.setBackgroundColor(Color.WHITE);
		box.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
		box.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));
		box.setFlexDirection(YogaFlexDirection.ROW);
		box.setAlignItems(YogaAlign.CENTER);
		appendChild(box);


		captionLbl = new TextLabel(ctx);
		captionLbl.setMinWidth(DisplayUtils.dpToPxInt(100));
		captionLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));
		captionLbl.setFlex(1.0f);
		captionLbl.applyStyles("label.black");
		box.appendChild(captionLbl);


		valueLbl = new TextLabel(ctx);
		valueLbl.applyStyles("label.rightAligned");
		valueLbl.setWidth(DisplayUtils.dpToPxInt(100));
		box.appendChild(valueLbl);
		// Only the value label opens the picker; taps on the caption do nothing.
		valueLbl.view.setOnClickListener(v -> {
			showDatePicker(v);
		});


		// Appended after the row box, so the error block sits below it.
		createErrorBlock(ctx);
	}

	private void showDatePicker(View sender) {
		Calendar c = new GregorianCalendar();
		// The picker opens on storedDate in the default time zone; Calendar.MONTH is zero-based,
		// which matches what DatePickerDialog takes.
		c.setTime(storedDate);
		Context context = getContext();
		// Only matched devices get the wrapped context; all others use the view's own context
		// unchanged.
		if (isBrokenSamsungDevice()) {
			context = getFixingContext(context);
		}

		DatePickerDialog picker = new DatePickerDialog(context,
						DatePickerDialog.THEME_HOLO_LIGHT,
						this,
						c.get(Calendar.YEAR),
						c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH));
		picker.show();
	}

	/**
	 * Wraps the context so that resource strings whose format arguments do not match
	 * their conversions are formatted with %s instead of throwing.
	 */
	private Context getFixingContext(Context context) {
		return new ContextWrapper(context) {
			private Resources wrappedResources;

			@Override
			public Resources getResources() {
				Resources r = super.getResources();
				// The replacement Resources is built once per wrapper, on first request, from the
				// base assets, metrics and configuration, and is reused afterwards.
				if (wrappedResources == null) {
					wrappedResources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
						@Override
						public String getString(int id, Object... formatArgs) throws NotFoundException {
							try {
								return super.getString(id, formatArgs);
							} catch (IllegalFormatConversionException ifce) {
								Log.e("DatePickerDialogFix", "IllegalFormatConversionException Fixed: " + ifce.getMessage());
								// Fallback: fetch the raw template and replace every occurrence of
								// the failing conversion, e.g. %d, with %s, which accepts any
								// argument type.
								String template = super.getString(id);
								template = template.replaceAll("%" + ifce.getConversion(), "%s");
								// The retry formats with the configuration's locale rather than
								// the default one.
								return String.format(getConfiguration().locale, template, formatArgs);
							}
						}
					};
				}
				return wrappedResources;
			}
		};
	}

	private boolean isBetweenAndroidVersions(int from, int to) {
		int v = Build.VERSION.SDK_INT;
		// Both bounds are inclusive.
		return v >= from && v <= to;
	}

	private boolean isBrokenSamsungDevice() {
		// Compares the manufacturer name case-insensitively, and only on API levels 21 to 22
		// inclusive.
		return (Build.MANUFACTURER.equalsIgnoreCase("samsung")
						&& isBetweenAndroidVersions(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1));
	}


	@Override
	public void applyField(boolean resetErrors, boolean applyValue) {
		super.applyField(resetErrors, applyValue);
		Field2 f = getField();
		if (f != null) {
			// The caption is refreshed on every call, even when applyValue is false.
			captionLbl.setLabelText(f.getNiceTitle());
			captionLbl.dirty();

			if (applyValue) {
				storedDate = DateHelper.parseAsTS(f.value);
				// A missing or unparseable value falls back to now, so the label shows the current
				// day instead of staying blank.
				if (storedDate == null) storedDate = new Date();
				String newDateStr = DateHelper.format(storedDate, format, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
				valueLbl.setLabelText(newDateStr);
			}
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		GregorianCalendar c = new GregorianCalendar();
		// set only replaces year, month and day and leaves the current time of day, which
		// clearTime removes next; the month stays zero-based as the picker delivers it.
		c.set(year, month, day);

		Log.d("frm:", "got date!" + c.getTime());
		storedDate = DateHelper.clearTime(c.getTime(), TimeZone.getDefault());
		// The form receives the timestamp form, not the display form shown in the label.
		String newDateStr = DateHelper.formatAsTS(storedDate);

		Field2 f = getField();
		if (f != null) {
			Form2 frm = f.getForm();
			if (frm != null) {
				frm.setValue(f.name, newDateStr);
			}
		}


		// The label is refreshed even when there is no field or form to store into.
		newDateStr = DateHelper.format(storedDate, format, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
		valueLbl.setLabelText(newDateStr);
	}
}
