/*
 * Stand-in for SingleDateAndTimePicker's dialog (com.github.florent37:singledateandtimepicker), which is
 * served only by JitPack. Only the members the app calls, written from its caller
 * (form/control/DateTimeControl): a dialog with the picker's wheels that hands the chosen date to the
 * Listener when the user confirms it.
 */
package com.github.florent37.singledateandtimepicker.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.util.Date;

public class SingleDateAndTimePickerDialog {

    public interface Listener {
        void onDateSelected(Date date);
    }

    public interface DisplayListener {
        void onDisplayed(SingleDateAndTimePicker picker);
    }

    private final Builder builder;

    private SingleDateAndTimePickerDialog(Builder builder) {
        this.builder = builder;
    }

    private void display() {
        SingleDateAndTimePicker picker = new SingleDateAndTimePicker(builder.context);
        picker.setWheels(builder.displayDaysOfMonth, builder.displayDays, builder.displayMonth,
                builder.displayMonthNumbers, builder.displayYears, builder.displayHours, builder.displayMinutes);
        AlertDialog dialog = new AlertDialog.Builder(builder.context)
                .setTitle(builder.title)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (builder.listener != null) {
                        builder.listener.onDateSelected(picker.getDate());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        if (builder.mainColor != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(builder.mainColor);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(builder.mainColor);
        }
        if (builder.displayListener != null) {
            builder.displayListener.onDisplayed(picker);
        }
    }

    /**
     * The library's Builder also accepts a default date and a date range. None can be set here, so
     * the picker always opens on the current date and lets the user pick any date its wheels
     * reach.
     */
    public static class Builder {
        private final Context context;
        private boolean displayYears;
        private boolean displayMonth;
        private boolean displayMonthNumbers;
        private boolean displayDaysOfMonth;
        private boolean displayDays = true;
        private boolean displayHours = true;
        private boolean displayMinutes = true;
        private Integer mainColor;
        private String title;
        private DisplayListener displayListener;
        private Listener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder displayYears(boolean display) {
            this.displayYears = display;
            return this;
        }

        public Builder displayMonth(boolean display) {
            this.displayMonth = display;
            return this;
        }

        public Builder displayMonthNumbers(boolean display) {
            this.displayMonthNumbers = display;
            return this;
        }

        public Builder displayDaysOfMonth(boolean display) {
            this.displayDaysOfMonth = display;
            return this;
        }

        public Builder displayDays(boolean display) {
            this.displayDays = display;
            return this;
        }

        public Builder displayHours(boolean display) {
            this.displayHours = display;
            return this;
        }

        public Builder displayMinutes(boolean display) {
            this.displayMinutes = display;
            return this;
        }

        public Builder mainColor(int color) {
            this.mainColor = color;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder displayListener(DisplayListener displayListener) {
            this.displayListener = displayListener;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public void display() {
            new SingleDateAndTimePickerDialog(this).display();
        }
    }
}
