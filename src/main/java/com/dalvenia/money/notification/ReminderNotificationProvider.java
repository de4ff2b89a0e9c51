/*
 * Decides whether to post a reminder notification, and posts it when due. showNotification runs
 * three gates in order: the interval is not zero, no transaction was booked within the interval,
 * and no reminder was shown within the interval. Once a gate fails, the later gates are skipped.
 * When all three pass, showNotificationCore posts a notification with a randomly picked text, and
 * the post time is stored for the next call's third gate. Each call builds a debug log, which is
 * appended to shared preferences only when notification debugging is enabled.
 */
package com.dalvenia.money.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateUtils;
import android.util.Log;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.LoginActivity;
import com.dalvenia.money.MainActivity;
import com.dalvenia.money.R;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.receiver.NotificationReminderActionReceiver;
import com.dalvenia.money.utils.AppState;

import java.util.Date;
import java.util.Random;

public class ReminderNotificationProvider {

    /**
     * Serves as the notification id and as the request code of the dismiss broadcast. Posting
     * again with id 0 replaces the reminder already on screen. It stays apart from the
     * scheduled-rule notification, which uses id 1.
     */
    public final static int NOTIFICATION_REQUEST_CODE = 0;

    private static final String LOGTAG = ReminderNotificationProvider.class.getSimpleName();

    public static void showNotification(Context context) {
        boolean showNotification = true;
        StringBuilder customLog = new StringBuilder();
        final String logHead = "\n" + StringUtils.formatDate(new Date()) + " " + StringUtils.formatTime(new Date()) + ", [NP]: ";

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The interval is in milliseconds; the default 21600000 is six hours. The same value
        // spaces reminders both from the last transaction and from the last reminder.
        long currentDelayInterval = sharedPreferences.getLong("reminder_notification_current", 21600000L);

        if (0L == currentDelayInterval) {
            customLog.append(logHead);
            customLog.append("Reminder interval is 0 --> EXIT(1)\n");
            Log.i(LOGTAG, "Reminder interval is 0");
            showNotification = false;
        }
        // check if notifications are really needed
        if (showNotification) {
            ContentResolver cr = context.getContentResolver();
            // Only the newest transaction is needed, so rows are sorted by timestamp descending
            // and cut to one row through the sort clause.
            Cursor cursor = cr.query(Db.URI_TRANSACTION, new String[]{"timestamp"}, null, null, "timestamp" + " DESC LIMIT 1");
            // With no rows, lastTransaction stays 0, which makes the elapsed time below huge, so
            // only this exit is logged.
            if (cursor.getCount() == 0) {
                Log.i(LOGTAG, "Transaction not found");
                customLog.append(logHead);
                customLog.append("Transaction not found --> EXIT(2)\n");
                showNotification = false;
            }
            long lastTransaction = 0L;
            if (cursor.moveToFirst()) {
                lastTransaction = cursor.getLong(cursor.getColumnIndex("timestamp"));
            }
            cursor.close();
            Log.i(LOGTAG, "Last transaction is: " + new Date(lastTransaction));
            Log.i(LOGTAG, "Reminder interval is: " + new Date(currentDelayInterval));
            // It is too soon when the time since the last transaction, less MS_IN_SECOND, is under
            // the interval. Example with the six-hour default: a transaction five hours ago gives
            // about five hours, below six, so no reminder.
            if (System.currentTimeMillis() - lastTransaction - Constants.MS_IN_SECOND < currentDelayInterval) {
                Log.i(LOGTAG, "Last transaction is happened too soon.");
                customLog.append(logHead);
                customLog.append("Last TRANSACTION is logged too soon." +
                        " Last notification: " + new Date(lastTransaction) +
                        ". Current interval: " + DateUtils.formatElapsedTime(currentDelayInterval / Constants.MS_IN_SECOND) +
                        "  --> EXIT(3)\n");
                showNotification = false;
            }
        }
        // test if the notification shown recently
        if (showNotification) {
            // A reminder never shown before reads as 0, so this gate passes. Example: a reminder
            // shown two hours ago with a six-hour interval puts last plus interval four hours in
            // the future, so no reminder.
            long lastNotification = sharedPreferences.getLong("reminder_notification_last_time", 0L);
            if ((lastNotification + currentDelayInterval) >= System.currentTimeMillis()) {
                // last notification is to soon
                String logtext = String.format("Last NOTIFICATION is showed too soon. time: %s, current interval: %s ", new Date(lastNotification), DateUtils.formatElapsedTime(currentDelayInterval / Constants.MS_IN_SECOND));
                Log.i(LOGTAG, logtext);
                customLog.append(logHead);
                customLog.append(logtext);
                customLog.append("\n");
                showNotification = false;
            }
        }

        SharedPreferences.Editor edit = sharedPreferences.edit();
        long notificationShown = System.currentTimeMillis();

        if (showNotification) {
            showNotificationCore(context);
            // The time is recorded only when a reminder is actually posted, so declined checks do
            // not push the next reminder back.
            edit.putLong("reminder_notification_last_time", notificationShown);
            customLog.append(logHead);
            customLog.append(String.format("NOTIFICATION IS SHOWN --> EXIT(4)\n", (new Date(notificationShown).toString())));
        } else {
            customLog.append(logHead);
            customLog.append(String.format("***end***\n", (new Date(notificationShown).toString())));
        }
        String backLog = sharedPreferences.getString("debugNotificationLog", "");

        // Each call appends its entries to the stored text. With debugging off, this call's
        // entries are dropped.
        if ((new AppState(context)).isNotificationDebugEnabled()) {
            edit.putString("debugNotificationLog", backLog + customLog.toString());
        }
        edit.commit();
    }

    public static void showNotificationCore(Context context) {
        String[] notificationTexts = context.getResources().getStringArray(R.array.notification_reminders);
        Random random = new Random();
        // Each string-array entry holds a headline and a long text separated by ';'. An entry
        // without ';' makes selected[1] throw ArrayIndexOutOfBoundsException.
        String[] selected = notificationTexts[random.nextInt(notificationTexts.length)].split(";");
        String headline = selected[0];
        String longtext = selected[1];

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(headline)
                        .setSmallIcon(R.drawable.ic_launcher_nocircle)
                        .setColor(context.getResources().getColor(R.color.red))
                        .setContentText(longtext);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(longtext));
        // Creates an intent for the notification and stack
        Intent resultIntent = new Intent(context, LoginActivity.class);

        // Sets the activity as the parent for the task and adds the intent to the top of the stack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The back stack holds the parent chain declared for MainActivity, with LoginActivity on
        // top.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Creates a PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);


        // delete intent
        Intent deleteIntent = new Intent(context, NotificationReminderActionReceiver.class);
        deleteIntent.putExtra("notification_type", NOTIFICATION_REQUEST_CODE);

        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_REQUEST_CODE, deleteIntent, 0);
        builder.setAutoCancel(true);

        // The "get less" action button fires the broadcast to NotificationReminderActionReceiver.
        // Auto-cancel above removes the notification when its body is tapped.
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_settings_white_24dp,
                context.getString(R.string.notification_get_less), deletePendingIntent));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_REQUEST_CODE, builder.build());

    }


}
