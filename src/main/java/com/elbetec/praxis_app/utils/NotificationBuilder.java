/*
 * Builds and posts app notifications, with getInstance and injectInstance managing one shared
 * instance. Each notify call appends its message to a list kept across calls, lays out a
 * notification from the whole list, and posts it under one fixed id, so each post replaces the
 * previous one. One message gets a big-text layout; two or more get an inbox layout that lists
 * them with a count, until clearMessages starts a new list. On API 26+ a missing channel is
 * created with the sound and vibration flags of that call, while older versions set them on each
 * notification.
 */
package com.elbetec.praxis_app.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.MainActivity;

import de.elbetec.libs.common.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class NotificationBuilder {

    /**
     * Pattern in milliseconds alternating pause and vibration; it is used both for the channel and
     * for the pre-API-26 builder.
     */
    public static long[] VIBRATION_PATTERN = {200, 200, 200};
    private static final String NOTIFICATION_CHANNEL_ID = "my_notification_channel";

    private static final String TAG = "NotificationBuilder";

    private static Object lock = new Object();

    /**
     * Every message posted since the last clearMessages; nothing trims it, so the inbox grows with
     * each call.
     */
    private List<String> messages = new ArrayList<>();

    public static Intent createIntent(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing MainActivity in the task
        // instead of stacking a second copy on top.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    static NotificationBuilder instance;

    /**
     * Creates the shared instance lazily on the first call; after injectInstance this returns the
     * injected object instead.
     */
    public static NotificationBuilder getInstance() {
        if (instance == null) {
            instance = new NotificationBuilder();
        }
        return instance;
    }

    public static void injectInstance(NotificationBuilder notificationBuilder) {
        NotificationBuilder.instance = notificationBuilder;
    }

    public void clearMessages() {
        messages = new ArrayList<>();
    }

    /**
     * The shorter overloads fill in the app name resource as the title and turn on both sound and
     * vibration.
     */
    public void notify(String message, Intent intent, Context context) {
        notify(context.getString(R.string.app_name), message, intent, context);
    }

    public void notify(String title, String message, Intent intent, Context context) {
        notify(title, message, intent, context, true, true);
    }

    public void notify(String title, String message, Intent intent, Context context, boolean playSound, boolean vibrate) {

        // Added before the layout choice so that the size check below counts this message too.
        messages.add(message);

        PendingIntent pi;

        if (intent == null) {
            intent = createIntent(context);
        }
        // The action is set on the intent object itself, so an intent passed in by the caller is
        // changed.
        intent.setAction("hello.android.developers");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntentWithParentStack(intent);
            intent.putExtra("extra_navigation_type", "navigation_up");
            // Casting the current time to int gives a request code that differs between calls, so
            // a new one-shot PendingIntent is not matched with an earlier one; the stack builder
            // adds any parent activities of the target so Up navigation works from the opened
            // screen.
            pi = stackBuilder.getPendingIntent((int) System.currentTimeMillis(), PendingIntent.FLAG_ONE_SHOT);
        } else {
            pi = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

        Log.d(TAG, "notis: " + messages.toString());

        // Example: the first call gives list size 1 and a big-text layout with that message; the
        // second gives size 2 and an inbox showing both lines, titled with the count and the text
        // AppHelper returns for notification_message_name.
        if (messages.size() == 1) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            builder.setStyle(bigTextStyle);
        } else {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for (String msg : messages) {
                inboxStyle.addLine(msg);
            }
            inboxStyle.setBigContentTitle(messages.size() + " " + AppHelper.getString("notification_message_name"));
            inboxStyle.setSummaryText(title);

            builder.setGroup("praxis_app");
            // Marks this notification as its group's summary and shows the message count as its
            // number.
            builder.setGroupSummary(true);
            builder.setNumber(messages.size());
            builder.setStyle(inboxStyle);
        }

        builder.setColor(context.getResources().getColor(R.color.notification_background_color));

        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setAutoCancel(true);
        builder.setContentIntent(pi);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            /*
             * Notification channels exist only on API 26+
             */

            String name = AppHelper.getString("app_name");

            // Only a missing channel is created; an existing channel keeps its settings, so
            // playSound and vibrate from later calls change nothing on these versions.
            NotificationChannel channel = nm.getNotificationChannel(NOTIFICATION_CHANNEL_ID);

            if (channel == null) {
                Log.d(TAG, "creating notification channel");

                int importance = android.app.NotificationManager.IMPORTANCE_DEFAULT;

                channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
                channel.setDescription("");

                channel.enableLights(true);
                channel.setLightColor(Color.RED);

                if (vibrate) {
                    channel.enableVibration(true);
                    channel.setVibrationPattern(VIBRATION_PATTERN);
                }

                if (playSound) {
                    channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
                }

                nm.createNotificationChannel(channel);
            }
        } else {
            if (playSound) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            if (vibrate) {
                builder.setVibrate(VIBRATION_PATTERN);
            }
        }

        // Reusing one id makes the system update a single notification instead of adding one per
        // message.
        nm.notify(100500, builder.build());

    }

}
