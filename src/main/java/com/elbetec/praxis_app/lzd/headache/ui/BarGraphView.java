/*
 * Draws the chart straight onto the canvas in onDraw from the public fields dates and start_day,
 * which the caller sets before the view draws. The axes, gridlines and 0 to 10 labels are drawn in
 * every case. When start_day is null, drawing stops there. Otherwise it draws a dated tick under
 * each of the seven days. It then reduces the events to the highest valid intensity per day and
 * draws one bar for each day that has one. Events whose typ is "encrypted" are skipped.
 */
package com.elbetec.praxis_app.lzd.headache.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.View;

import com.elbetec.praxis_app.form.field.ScalaField;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.utils.DateHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.ThemeManager;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Week chart with seven day columns from start_day. The vertical axis is the intensity scale 0 to
 * 10; each day shows one bar for its strongest event, in that intensity's color.
 */
public class BarGraphView extends View {

    /**
     * Top of the vertical scale, and also the upper bound for accepted intensities. Intensities
     * index ScalaField.colors, so that list needs entries for 0 to 10, which is 11 entries.
     */
    private static final int MAX_INTENSITY = 10;

    private Paint paint = new Paint();
    private TextPaint textPaint = new TextPaint();

    /**
     * The events of the week, keyed by their start.
     */
    public LinkedHashMap<Date, Event> dates = new LinkedHashMap<>();

    public Date start_day;

    public BarGraphView(Context context) {
        super(context);

        textPaint.setTypeface(ThemeManager.getInstance2().getTypeface("Roboto-Regular"));
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DisplayUtils.dpToPxInt(10));
        textPaint.setColor(Color.parseColor("#485465"));
        textPaint.setTextAlign(Paint.Align.LEFT);

        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float viewW = getWidth();
        float viewH = getHeight();

        float margin_left = DisplayUtils.dpToPxInt(30);
        float margin_right = DisplayUtils.dpToPxInt(16);
        float margin_top = DisplayUtils.dpToPxInt(20);
        float margin_bottom = DisplayUtils.dpToPxInt(40);

        float graph_h = viewH - margin_top - margin_bottom;
        float graph_w = viewW - margin_right - margin_left;

        int sideLinesColor = Color.parseColor("#979797");
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(sideLinesColor);
        paint.setStrokeWidth(DisplayUtils.getLineWidth() + 2);
        canvas.drawLine(margin_left, margin_top, margin_left, margin_top + graph_h, paint);
        canvas.drawLine(margin_left, margin_top + graph_h, margin_left + graph_w, margin_top + graph_h, paint);

        // gridlines and labels at 0, 2, 4 ... 10
        paint.setStrokeWidth(DisplayUtils.getLineWidth());
        for (int i = 0; i <= MAX_INTENSITY; i += 2) {
            float y = margin_top + graph_h - graph_h * i / MAX_INTENSITY;
            canvas.drawLine(margin_left, y, margin_left + graph_w, y, paint);

            String label = "" + i;
            float textW = textPaint.measureText(label);
            // The label ends 5 dp left of the axis and is shifted 4 dp down so it sits about level
            // with its gridline.
            canvas.drawText(label, margin_left - textW - DisplayUtils.dpToPxInt(5), y + DisplayUtils.dpToPxInt(4), textPaint);
        }

        if (start_day == null) {
            return;
        }

        // 7 bars of one unit and 6 gaps of one unit, as in the sleep chart
        float colWidth = graph_w / 13;
        // With 13 units, day dd's bar starts at dd*2 units and is one unit wide. For example,
        // graph_w=260 gives 20 px units, so day 3 spans 120 to 140 px right of the axis.
        float dayColWidth = colWidth * 2;
        float halfColWidth = colWidth / 2;
        int markSize = DisplayUtils.dpToPxInt(7);

        for (int dd = 0; dd < 7; dd++) {
            // The tick sits half a unit in, which is the middle of that day's bar.
            float x = margin_left + halfColWidth + dayColWidth * dd;
            float y = margin_top + graph_h;
            canvas.drawLine(x, y, x, y + markSize, paint);

            String dateLbl = DateHelper.format(DateHelper.addDays(start_day, dd), "dd.MM.", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
            float textW = textPaint.measureText(dateLbl);
            canvas.drawText(dateLbl, x - (textW / 2), y + markSize + DisplayUtils.dpToPxInt(10), textPaint);
        }

        // strongest intensity per day
        int[] dayIntensity = {-1, -1, -1, -1, -1, -1, -1};
        for (Event event : dates.values()) {
            // Skipped before ivalue is read, so these events never affect a bar.
            if (event.typ.equals("encrypted")) {
                continue;
            }
            // rounded, so a day of 23 or 25 hours (clock change) still counts as one
            int day = Math.round(DateHelper.getDateDiff(start_day, DateHelper.clearTime(event.start), TimeUnit.HOURS) / 24f);
            int intensity = event.ivalue.intValue();
            // Days before start_day or 7 or more days after it, and intensities outside 0 to 10,
            // are dropped rather than clamped. For example, an event three days after start_day
            // gives a clearTime result 72 hours later, so day is 3.
            if (day >= 0 && day < 7 && intensity >= 0 && intensity <= MAX_INTENSITY) {
                // Several events on one day keep only the largest intensity; -1 remains for a day
                // with none.
                dayIntensity[day] = Math.max(dayIntensity[day], intensity);
            }
        }

        paint.setStyle(Paint.Style.FILL);
        for (int dd = 0; dd < 7; dd++) {
            int intensity = dayIntensity[dd];
            // A day still at -1 had no valid event and gets no bar.
            if (intensity < 0) {
                continue;
            }
            // x is the left edge of the day's two-unit slot.
            float x = margin_left + dayColWidth * dd;
            // An intensity of 0 still gets a thin bar, so the entry stays visible.
            float bar_h = Math.max(graph_h * intensity / MAX_INTENSITY, DisplayUtils.dpToPxInt(2));
            paint.setColor(ScalaField.colors.get(intensity));
            // The bar rises bar_h from the x axis. For example, intensity 7 with graph_h=200 gives
            // a 140 px bar, while intensity 0 gives the 2 dp minimum.
            canvas.drawRect(x, margin_top + graph_h - bar_h, x + colWidth, margin_top + graph_h, paint);
        }
    }
}
