/*
 * Stand-in for Google Play services' AppIndexApi: the calls that report the start and end of an
 * indexed action. Only what the app's code calls.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public interface AppIndexApi {

    void start(GoogleApiClient client, Action action);

    void end(GoogleApiClient client, Action action);
}
