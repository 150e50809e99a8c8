/*
 * Builds a list row with one colored text line that announces a reminder alarm's next date.
 */
package com.elbetec.praxis_app.reminders;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.reminders.models.ReminderAlarm;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ReminderCell extends CellWithMargin {
    private TextLabel nameLbl;

    public ReminderCell(Context context) {
        super(context);

        // Sets a row with vertically centered content at least 42dp high. The label takes all free
        // width through flex 1 and is inset 31dp from the left.
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);
        contLo.setMinHeight(DisplayUtils.dpToPxInt(42));

        nameLbl = new TextLabel(context);
        nameLbl.applyStyles("label.colored");
        contLo.appendChild(nameLbl);
        nameLbl.setFlex(1);
        nameLbl.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(31));
    }

    public void setAlarm(ReminderAlarm alarm) {
        Calendar alarmDate = alarm.getCal();
        // Formats the alarm time as day.month.year with the German locale and passes it as the
        // only argument of the "next_checkup" template. dirty() then flags the label so its new
        // text is measured on the next layout pass.
        String formattedDate = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(alarmDate.getTime());

        nameLbl.setLabelText(AppHelper.formatString("next_checkup", new String[]{formattedDate}));
        nameLbl.dirty();
    }
}
