/*
 * Derives two display values for a message: whether its appointment exists in the device calendar,
 * and which patient name to show. getCalendarStatus maps the appointment id to a local event id
 * through a Setting row of type message_appointment, then checks the calendar provider for that
 * event. getRealPatientName picks a name from the current account or one of its patients.
 */
package com.elbetec.praxis_app.messages.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.account.model.Setting;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.SettingDao;
import com.elbetec.praxis_app.messages.activities.MessageActivity;

import org.greenrobot.greendao.query.QueryBuilder;

@Deprecated()
public class MessageModel {
    public static final String TAG = "msg";

    public MessageModel() {
    }

    public String getCalendarStatus(Message message, Context context) {
        String calendar_status = "not_needed";

        // The result is not_needed when appointment_id is 0, and saved only when the mapped event
        // still exists. In every other case it is not_saved, including a missing mapping row or
        // missing calendar permissions. appointment_id must be non-null, because it is unboxed for
        // this comparison.
        if (message.appointment_id != 0) {
            calendar_status = "not_saved";

            QueryBuilder<Setting> qb = DBHolder.getInstance().getDefSession().getSettingDao().queryBuilder();
            qb.where(SettingDao.Properties.Type.eq("message_appointment")
                    , SettingDao.Properties.Key.eq(message.appointment_id.toString())
            );

            qb.limit(1);
            Setting row = qb.unique();

            if (row != null && MyApplication.instance.isPermitted(MessageActivity.CALENDAR_PERMISSIONS)) {
                String local_appointment_id = row.value;
                Log.d(TAG, "got local appointment id: " + local_appointment_id);
                String[] projection = new String[]{
                        CalendarContract.Events._ID,
                        CalendarContract.Events.TITLE
                };

                ContentResolver cr = context.getContentResolver();
                // Looks up the event by the stored local _id, and the cursor is closed on both
                // branches.
                Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, projection, "_id = ? ", new String[]{local_appointment_id}, null);

                if (cursor != null && cursor.moveToFirst()) {
                    Log.d(TAG, "event already exists: " + cursor.getString(cursor.getColumnIndex(projection[1])));
                    cursor.close();
                    return "saved";
                } else {
                    Log.d(TAG, "no such event #2");
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

        }

        return calendar_status;
    }

    public String getRealPatientName(Message message) {
        String name = "";
        Account account = MyApplication.instance.getAccount();

        // The name stays empty unless the account is ready and the message names a patient. For
        // role myself it is the account holder's name. Otherwise it is the matching patient's
        // name, falling back to "Patient " plus the id, so patient_id 42 with no match gives
        // "Patient 42".
        if (account.isReady && !message.patient_id.equals("")) {
            if (!account.role.equals("myself")) {
                name = "Patient " + message.patient_id;

                for (Patient patient : account.patients) {
                    if (message.patient_id.equals(patient.ID)) {
                        name = patient.firstName + " " + patient.lastName;
                        // Collapses whitespace runs without trimming, so an empty first name
                        // leaves a single leading space.
                        name = name.replaceAll("\\s+", " ");
                        break;
                    }
                }
            } else {
                name = account.firstName + " " + account.lastName;
                name = name.replaceAll("\\s+", " ");
            }
        }

        return name;
    }


}
