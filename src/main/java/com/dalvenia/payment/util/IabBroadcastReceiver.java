package com.dalvenia.payment.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for in-app billing.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    /**
     * May be null, in which case broadcasts are ignored.
     */
    public final BroadcastCallback listener;

    /**
     * listener to define the callback that occurs when a broadcast is received.
     * @see BroadcastCallback
     */
    public IabBroadcastReceiver(BroadcastCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
            // The intent's contents are not passed on. The listener only learns that a broadcast
            // arrived.
            if (listener != null) {
                listener.onBroadcast();
            }
    }

    /**
     * Callback for when a broadcast is received.
     */
    public interface BroadcastCallback {
        public void onBroadcast();
    }
}
