/*
 * Builds and shows an alert whose positive button opens SubscribeActivity and whose negative
 * button only closes it.
 */
package com.dalvenia.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalvenia.money.R;
import com.dalvenia.money.activity.subscribe.SubscribeActivity;

/**
 * Tells a non-premium user that a feature is premium and offers the subscription screen.
 */
public class ProUpgradePrompt {

    /**
     * context must be able to host a dialog, which on Android means an Activity; the same context
     * also starts the subscription screen.
     */
    public static void show(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.pro_upgrade_title)
                .setMessage(R.string.pro_upgrade_message)
                .setPositiveButton(R.string.pro_upgrade_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog dismisses itself after the click, and no result comes back
                        // from the started screen.
                        context.startActivity(new Intent(context, SubscribeActivity.class));
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }
}
