/*
 * List row for one therapy notification: createView builds a TherapyMessageCell, and setupView
 * fills it with the notification's formatted date and its amount text.
 */
package com.elbetec.praxis_app.therapies;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.models.TherapyNotification;
import com.elbetec.praxis_app.therapies.views.TherapyMessageCell;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.TimeZone;

public class TherapyNotificationListInfo extends ListInfo {
    public TherapyNotification notification;

    public TherapyNotificationListInfo(TherapyNotification therapyNotification) {
        this.notification = therapyNotification;
        type = this.getClass().getName();
    }

    @Override
    public View createView(ViewGroup parent) {
        return new TherapyMessageCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        // Views of any other type are left untouched, so the adapter must pair this row with a
        // view from createView.
        if (view instanceof TherapyMessageCell) {
            TherapyMessageCell cell = (TherapyMessageCell)view;
            // Formats with pattern dd.MM.yyyy HH:mm (24-hour clock) in the device's default time
            // zone; the fixed POSIX-style locale keeps the output independent of the user's
            // language settings.
            String subtext = DateHelper.format(this.notification.getDate(), "dd.MM.yyyy HH:mm", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
            cell.setTexts(subtext, this.notification.getAmount());
            return;
        }

        return;
    }
}
