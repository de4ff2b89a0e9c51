/*
 * Stand-in for Google Play services' AppIndex: the API token for GoogleApiClient.Builder.addApi and
 * an AppIndexApi whose start/end only log; nothing is indexed or sent. Only what the app's code
 * calls.
 */
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    private static final String LOGTAG = AppIndex.class.getSimpleName();

    public static final Api API = new Api();

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public void start(GoogleApiClient client, Action action) {
            Log.d(LOGTAG, "not indexed, start: " + action);
        }

        @Override
        public void end(GoogleApiClient client, Action action) {
            Log.d(LOGTAG, "not indexed, end: " + action);
        }
    };

    private AppIndex() {
    }
}
