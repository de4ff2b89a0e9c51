package com.dalvenia.money.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import shared.common.app.alarm.timer.AlarmTimer;
import shared.common.app.service.AutoBackup;
import shared.common.app.service.ScheduledTransactionExecutor;

public class AlarmServiceReceiver extends BroadcastReceiver
{
    public static final String simpleName = AlarmServiceReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String message = "Intent received: " + intent;
        // A partial wake lock keeps the CPU running while the steps below run, even with the
        // screen off.
        PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).
                newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");

        wakeLock.acquire();

        // Any failure skips the remaining steps, timer restart included. It is swallowed so that
        // the release below always runs.
        try
        {
            // 1. process scheduled transactions
            ScheduledTransactionExecutor.processScheduledTransactions(context);

            // 2. make backup
            new AutoBackup(context).backupIfNeeded();

            // 3. restart timer
            new AlarmTimer(context).restart();
        }
        catch (Throwable e)
        {
            // ignore
        }

        wakeLock.release();
    }

}
