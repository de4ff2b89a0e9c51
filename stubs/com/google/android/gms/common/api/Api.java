/*
 * Stand-in for Google Play services' Api: the token naming an API that a GoogleApiClient is built
 * with. Only what the app's code calls.
 */
package com.google.android.gms.common.api;

public final class Api {
}
