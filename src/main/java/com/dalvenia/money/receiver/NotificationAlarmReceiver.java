/*
 * Handles the alarm broadcast by holding a partial wake lock while it shows the reminder
 * notification and then processes scheduled transactions.
 */
package com.dalvenia.money.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.dalvenia.money.notification.ReminderNotificationProvider;
import com.dalvenia.money.notification.TsrProcessAndNotificationWorker;

public class NotificationAlarmReceiver extends BroadcastReceiver {
    private static final String LOGTAG = NotificationAlarmReceiver.class.getSimpleName();


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(LOGTAG, "Intent received: " + intent);
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();
        try {
            // A failure in the reminder is caught on its own, so scheduled transactions are still
            // processed.
            try {
                ReminderNotificationProvider.showNotification(context);
            } catch (Throwable e) {
                Log.e(LOGTAG, "Failed to show reminder notification", e);
            }
            new TsrProcessAndNotificationWorker(context).processAndShowNotification();
        } catch (Throwable e) {
            Log.e(LOGTAG, "Failed to process scheduled transactions", e);
        } finally {
            // Released in finally, so the lock is freed even when processing throws.
            wl.release();
        }
    }



}
