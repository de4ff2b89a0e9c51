/*
 * Stand-in for MaterialShowcaseView's PrefsManager: remembers in SharedPreferences which showcase
 * sequences have been shown to the end. Only what the app's code calls, plus the two lookups the
 * sequence itself makes.
 */
package uk.co.deanwild.materialshowcaseview;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {

    private static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final String STATUS = "status_";

    /**
     * Forgets every finished sequence, so each one shows again on its next start().
     */
    public static void resetAll(Context context) {
        prefs(context).edit().clear().apply();
    }

    static boolean isFinished(Context context, String sequenceId) {
        return prefs(context).getBoolean(STATUS + sequenceId, false);
    }

    static void setFinished(Context context, String sequenceId) {
        prefs(context).edit().putBoolean(STATUS + sequenceId, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
