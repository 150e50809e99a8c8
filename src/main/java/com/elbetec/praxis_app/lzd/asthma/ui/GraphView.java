package com.elbetec.praxis_app.lzd.asthma.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.view.View;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.utils.DateHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.ThemeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Week chart of the peak flow readings from start_day. Readings are points joined by a line, in
 * the traffic light color of their share of the best value that applied then; the best value is
 * drawn as a dashed line. The vertical axis reaches a bit above max_value.
 */
public class GraphView extends View {

    private static final long WEEK_MS = TimeUnit.DAYS.toMillis(7);

    private Paint paint = new Paint();
    private TextPaint textPaint = new TextPaint();

    public Date start_day;

    /**
     * The best value events, newest first, as EventsAdapter loads them.
     */
    public List<Event> bestValues = new ArrayList<>();

    /**
     * The readings of the week: start to value in l/min.
     */
    public LinkedHashMap<Date, Long> dates = new LinkedHashMap<>();

    /**
     * The highest value of the logbook, which scales the chart.
     */
    public int max_value = 0;

    public GraphView(Context context) {
        super(context);

        textPaint.setTypeface(ThemeManager.getInstance2().getTypeface("Roboto-Regular"));
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DisplayUtils.dpToPxInt(10));
        textPaint.setColor(Color.parseColor("#485465"));
        textPaint.setTextAlign(Paint.Align.LEFT);

        paint.setAntiAlias(true);
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
    }

    /**
     * The best value that applied at time, the same rule as EventsAdapter.getBestValue; -1 if
     * none.
     */
    private long bestValueAt(Date time) {
        for (Event e : bestValues) {
            if (e.start.getTime() <= time.getTime()) {
                return e.ivalue;
            }
        }
        return -1;
    }

    /**
     * The same traffic light colors as the list rows.
     */
    private int colorFor(long value, long best) {
        if (best <= 0) {
            return Color.parseColor("#485465");
        }
        float percent = value * 100f / best;
        if (percent >= 80) {
            return Color.parseColor("#3ba045");
        }
        if (percent >= 50) {
            return Color.parseColor("#fd9e49");
        }
        return Color.parseColor("#d9453d");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float margin_left = DisplayUtils.dpToPxInt(40);
        float margin_right = DisplayUtils.dpToPxInt(16);
        float margin_top = DisplayUtils.dpToPxInt(20);
        float margin_bottom = DisplayUtils.dpToPxInt(40);

        float graph_h = getHeight() - margin_top - margin_bottom;
        float graph_w = getWidth() - margin_right - margin_left;
        float bottom = margin_top + graph_h;

        // top of the scale: 10% above the highest value, in whole hundreds
        int top = Math.max(100, (int) Math.ceil(max_value * 1.1 / 100) * 100);

        int sideLinesColor = Color.parseColor("#979797");
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(sideLinesColor);
        paint.setStrokeWidth(DisplayUtils.getLineWidth() + 2);
        canvas.drawLine(margin_left, margin_top, margin_left, bottom, paint);
        canvas.drawLine(margin_left, bottom, margin_left + graph_w, bottom, paint);

        paint.setStrokeWidth(DisplayUtils.getLineWidth());
        for (int i = 0; i <= 4; i++) {
            float y = bottom - graph_h * i / 4;
            canvas.drawLine(margin_left, y, margin_left + graph_w, y, paint);

            String label = "" + (top * i / 4);
            float textW = textPaint.measureText(label);
            canvas.drawText(label, margin_left - textW - DisplayUtils.dpToPxInt(5), y + DisplayUtils.dpToPxInt(4), textPaint);
        }

        if (start_day == null) {
            return;
        }

        // one tick in the middle of each day
        float dayWidth = graph_w / 7;
        int markSize = DisplayUtils.dpToPxInt(7);
        for (int dd = 0; dd < 7; dd++) {
            float x = margin_left + dayWidth * dd + dayWidth / 2;
            canvas.drawLine(x, bottom, x, bottom + markSize, paint);

            String dateLbl = DateHelper.format(DateHelper.addDays(start_day, dd), "dd.MM.", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
            float textW = textPaint.measureText(dateLbl);
            canvas.drawText(dateLbl, x - (textW / 2), bottom + markSize + DisplayUtils.dpToPxInt(10), textPaint);
        }

        // best value of the week's end
        long best = bestValueAt(DateHelper.addDays(start_day, 7));
        if (best > 0 && best <= top) {
            float y = bottom - graph_h * best / top;
            paint.setColor(Color.parseColor("#3ba045"));
            paint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
            canvas.drawLine(margin_left, y, margin_left + graph_w, y, paint);
            paint.setPathEffect(null);
        }

        // readings in time order
        List<Date> times = new ArrayList<>(dates.keySet());
        Collections.sort(times);

        Path line = new Path();
        List<float[]> points = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (Date time : times) {
            Long value = dates.get(time);
            if (value == null) {
                continue;
            }
            float x = margin_left + graph_w * (time.getTime() - start_day.getTime()) / WEEK_MS;
            float y = bottom - graph_h * Math.min(value, top) / top;
            if (points.isEmpty()) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
            points.add(new float[]{x, y});
            colors.add(colorFor(value, bestValueAt(time)));
        }

        paint.setColor(sideLinesColor);
        paint.setStrokeWidth(DisplayUtils.getLineWidth() + 1);
        canvas.drawPath(line, paint);

        paint.setStyle(Paint.Style.FILL);
        float radius = DisplayUtils.dpToPxInt(4);
        for (int i = 0; i < points.size(); i++) {
            paint.setColor(colors.get(i));
            canvas.drawCircle(points.get(i)[0], points.get(i)[1], radius, paint);
        }
    }
}
