/*
 * Handles taps on the reminder notification's action. A cancel action pushes the next reminder
 * further out in shared preferences and removes the notification; other action values are ignored.
 */
package com.dalvenia.money.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

/**
 * Handling reminder notification clicks
 */
public class NotificationReminderActionReceiver extends BroadcastReceiver{
    public static final String ARG_NOTIFICATION_TYPE = "notification_type";
    private static final String LOGTAG = NotificationReminderActionReceiver.class.getSimpleName();

    public static final int PARAM_CANCELLED = 0;


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(LOGTAG, "Notification intent recieved: " + intent);
        if (intent.getExtras() == null) {
            return;
        }
        // Bundle.getInt returns 0 for a missing key, which equals PARAM_CANCELLED, so extras
        // without a type are treated as a cancel.
        final int action = intent.getExtras().getInt(ARG_NOTIFICATION_TYPE);
        Log.i(LOGTAG, "intent action: " + action);
        switch (action) {
            case PARAM_CANCELLED:
                cancelNotification(context);
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(0);
                break;

        }

    }

    /**
     * Adds the reminder interval to the current delay, both defaulting to 6 hours (21,600,000 ms).
     * Example: interval 6 h and current 6 h store 12 h, logged as "12:00:00"; each later cancel
     * adds another interval.
     */
    private void cancelNotification(Context context) {
        final long reminderNotificationDelay = 6 * 60 * 60 * 1000;
        long reminderNotificationInterval = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getLong("reminder_notification_interval", reminderNotificationDelay);
        long reminderNotificationCurrent = PreferenceManager.getDefaultSharedPreferences(context).getLong("reminder_notification_current", reminderNotificationDelay);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("reminder_notification_current", reminderNotificationInterval + reminderNotificationCurrent);
        editor.commit();
        Log.i(LOGTAG, "Notification cancelled. New delay: " + DateUtils.formatElapsedTime((reminderNotificationInterval + reminderNotificationCurrent)/1000));

    }

}
