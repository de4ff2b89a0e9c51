/*
 * Registers and cancels an hourly, inexact, device-waking alarm that broadcasts to
 * NotificationAlarmReceiver.
 */
package com.dalvenia.money.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalvenia.money.receiver.NotificationAlarmReceiver;

public class ReminderNotificationScheduleHelper {
    private static final String LOGTAG = ReminderNotificationScheduleHelper.class.getSimpleName();

    public static void startScheduleAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        PendingIntent wrapper = PendingIntent.getBroadcast(context, 0, intent, 0);
        // The first firing is due immediately, then roughly every 3600000 ms (one hour); the
        // system may batch and shift inexact alarms.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(), 3600000L, wrapper);

    }

    public static void stopAlarm(Context context) {
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        // An equal intent with the same request code 0 yields a PendingIntent matching the one
        // registered in startScheduleAlarm, which is what cancel needs.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

}
