/*
 * Handles an alarm broadcast by holding a partial wake lock while it runs scheduled transactions
 * and an automatic backup if one is needed, then restarts the alarm timer. The two stages sit in
 * separate try blocks, so errors from transactions or backup are logged and do not stop the timer
 * restart.
 */
package com.dalvenia.money.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import shared.common.app.alarm.timer.AlarmTimer;
import shared.common.app.service.AutoBackup;
import shared.common.app.service.ScheduledTransactionExecutor;

public class AlarmServiceReceiver extends BroadcastReceiver
{
    public static final String simpleName = AlarmServiceReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Built once so that both error logs carry the same intent description.
        String message = "Intent received: " + intent;
        PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).
                newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");

        // Acquired with no timeout, so only the release at the end of this method frees it.
        wakeLock.acquire();

        // A failure is logged and swallowed; the timer restart still runs, and the release below
        // always runs.
        try
        {
            // 1. process scheduled transactions
            ScheduledTransactionExecutor.processScheduledTransactions(context);

            // 2. make backup
            new AutoBackup(context).backupIfNeeded();
        }
        catch (Throwable e)
        {
            Log.e(simpleName, message, e);
        }

        try
        {
            // 3. restart timer
            new AlarmTimer(context).restart();
        }
        catch (Throwable e)
        {
            Log.e(simpleName, message, e);
        }

        wakeLock.release();
    }

}
