/*
 * Draws a week chart: seven day columns along the x axis and the time of day up the y axis, with
 * each event drawn as a bar in its phase color. The caller sets start_day and events before
 * drawing. onDraw lays out the axes and five labeled horizontal lines, puts dated ticks under each
 * day, and splits each event into one rectangle per calendar day it touches. Minute 0 of a day is
 * at the bottom, and midnight at the end of the day is at the top.
 */
package com.elbetec.praxis_app.lzd.schlaf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.View;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.lzd.schlaf.phasepicker.PhaseControl;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.ThemeManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class BarsGraphView extends View {

    private static final String TAG = "BarsGraphView_Schlaf";

    /**
     * Filled once at class load with five axis labels, one per horizontal line drawn from bottom
     * to top.
     */
    private static List<String> dayList = new ArrayList<>();

    private Paint paint = new Paint();
    private TextPaint textPaint = new TextPaint();

    public List<Event> events;

    public Date start_day;

    public BarsGraphView(Context context) {
        super(context);

        textPaint.setTypeface(ThemeManager.getInstance2().getTypeface("Roboto-Regular"));
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DisplayUtils.dpToPxInt(10));
        textPaint.setColor(Color.parseColor("#485465"));
        textPaint.setTextAlign(Paint.Align.LEFT);

        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
    }

    static {
        dayList.add(AppHelper.getString("lzd_schlaf_graph_0"));
        dayList.add(AppHelper.getString("lzd_schlaf_graph_1"));
        dayList.add(AppHelper.getString("lzd_schlaf_graph_2"));
        dayList.add(AppHelper.getString("lzd_schlaf_graph_3"));
        dayList.add(AppHelper.getString("lzd_schlaf_graph_4"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float viewW = canvas.getWidth();
        float viewH = canvas.getHeight();

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);

        float margin_left = DisplayUtils.dpToPxInt(50);
        float margin_right = DisplayUtils.dpToPxInt(16);

        float margin_top = DisplayUtils.dpToPxInt(20);
        float margin_bottom = DisplayUtils.dpToPxInt(40);

        // Plot area inside fixed margins: 50 dp on the left leaves room for the axis labels, and
        // 40 dp at the bottom for the date ticks.
        float graph_h = viewH - margin_top - margin_bottom;
        float graph_w = viewW - margin_right - margin_left;

        int sideLinesColor = Color.parseColor("#979797");
        paint.setColor(sideLinesColor);
        paint.setStrokeWidth(DisplayUtils.getLineWidth() + 2);
        canvas.drawLine( margin_left, margin_top, margin_left, margin_top + graph_h, paint);
        canvas.drawLine( margin_left, margin_top + graph_h, margin_left + graph_w, margin_top + graph_h, paint);

        for (int i=0; i<=4; i++) {
            // i = 0 gives the bottom line and i = 4 the top line, spaced by quarters of graph_h.
            float y_ax = (float)(margin_top + (graph_h - graph_h * i * 0.25));

            paint.setColor(sideLinesColor);
            paint.setStrokeWidth(DisplayUtils.getLineWidth());
            canvas.drawLine(margin_left, y_ax, (margin_left + graph_w), y_ax, paint);

            String label = dayList.get(i);
            float textW = textPaint.measureText(label);

            canvas.drawText(label, margin_left - textW - DisplayUtils.dpToPxInt(5), y_ax + DisplayUtils.dpToPxInt(4), textPaint);
        }

        // The width is split into 13 slots: each of the 7 days gets a bar slot followed by a gap
        // slot, the last gap dropped (7 × 2 − 1 = 13). Day d's bar spans slots 2d to 2d + 1, and
        // its tick sits at its center, 2d + 0.5 slots from the left axis.
        float colWidth = graph_w / 13;
        float dayColWidth = colWidth * 2;
        float halfColWidth = colWidth / 2;

        if (start_day != null) {
            float xStart = margin_left + halfColWidth;
            int markSize = DisplayUtils.dpToPxInt(7);

            paint.setColor(sideLinesColor);
            paint.setStrokeWidth(DisplayUtils.getLineWidth());

            for (int dd = 0; dd < 7; dd++) {
                Date curDay = DateHelper.addDays(start_day, (dd));

                float x = xStart + dayColWidth * dd;
                float y = margin_top + graph_h;

                canvas.drawLine(x, y, x, y + markSize, paint);

                String dateLbl = DateHelper.format(curDay, "dd.MM.", DateHelper.locale_en_US_POSIX,
                        TimeZone.getDefault());
                float textW = textPaint.measureText(dateLbl);
                canvas.drawText(dateLbl, x - (textW / 2), y + markSize + DisplayUtils.dpToPxInt(10), textPaint);
            }
        }

        // event.value is taken as a phase index into PhaseControl.colors; a value that is not a
        // number or is out of range throws, and that event is skipped.
        for(Event event: events){
            int phaseColor;
            try {
                phaseColor = PhaseControl.colors.get(Integer.valueOf(event.value));
            } catch (Exception ex) {
                continue;
            }

            // Pixels per minute, since a day of 1440 minutes fills graph_h.
            double pxMinStep = graph_h/1440f;

            Date curDate = event.start;
            Date eventEnd = event.finish;

            // zero out the time to be exact at 00:00 of this day
            Date calDate = DateHelper.clearTime(curDate);
            // The loop runs over each day from the start day up to, but not including, the day
            // after the end day.
            Date maxDate = DateHelper.addDays(DateHelper.clearTime(eventEnd), 1);

            // Example: an event from 22:00 to 06:00 the next day gives two parts. On the first
            // day, 120 minutes start 1320 minutes up, so the bar sits at the top. On the next day,
            // 360 minutes start at 0, so it rises from the bottom. calDate then reaches maxDate
            // and the loop stops.
            do {
                int dayDiff = (int)DateHelper.getDateDiff(start_day, calDate, TimeUnit.DAYS);
                // The added and then subtracted halfColWidth leaves x at the left edge of day
                // dayDiff's bar slot.
                float x = margin_left + halfColWidth + dayDiff * dayColWidth;
                x -= halfColWidth;

                Date calDateEnd = DateHelper.addDays(calDate, 1);
                // take later of start latest date: calDate or curDate
                Date partStartDate = (DateHelper.getDateDiff(calDate, curDate, TimeUnit.MINUTES) < 0)
                        ? calDate : curDate;
                // take earliest of end earliest date: calDateEnd or eventEnd
                Date partEndDate = (DateHelper.getDateDiff(eventEnd, calDateEnd, TimeUnit.MINUTES) >= 0)
                        ? eventEnd : calDateEnd;


                double part_y_shift = pxMinStep * DateHelper.getDateDiff(calDate, partStartDate, TimeUnit.MINUTES);
                double part_h = pxMinStep * DateHelper.getDateDiff(partStartDate, partEndDate, TimeUnit.MINUTES);

                // A part of one minute or less is drawn 15 minutes tall so it stays visible.
                if (part_h <= pxMinStep)
                    part_h = pxMinStep * 15;

                // y grows downward on the canvas, so the shift and the height are subtracted from
                // the bottom line.
                float curY = (float)(margin_top + graph_h - part_y_shift - part_h);

                float curYE = (float)(curY + part_h);
                float curXE = (float)(x + colWidth);

                paint.setColor(phaseColor);
                paint.setStyle(Paint.Style.FILL);

                canvas.drawRect(x, curY, curXE, curYE, paint);

                calDate = DateHelper.addDays(calDate, 1);
            } while (DateHelper.getDateDiff(calDate, maxDate, TimeUnit.MINUTES) > 0);

        }


    }

}
