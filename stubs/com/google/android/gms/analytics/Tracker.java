/*
 * Stand-in for Google Play services' analytics Tracker: send() only logs the hit; nothing leaves
 * the device. Only what the app's code calls.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String LOGTAG = "GAv4";

    public void send(Map<String, String> params) {
        Log.d(LOGTAG, "not sent: " + params);
    }
}
