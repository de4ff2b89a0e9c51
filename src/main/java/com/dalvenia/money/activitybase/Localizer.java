/*
 * Applies the app's chosen language to a context's resources. localizeActivity reads the language
 * code through getLanguageCode, writes a locale built from it into the resource configuration,
 * then passes that locale and the default preferences to StringUtils.reinitDefaultLocale.
 */
package com.dalvenia.money.activitybase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.dalvenia.lib.utils.StringUtils;

import java.util.Locale;

public final class Localizer {

    private Localizer() {
    }

    @SuppressLint("DefaultLocale")
    public static void localizeActivity(final Context activity) {
        final Resources res = activity.getResources();
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The code comes from the "applanguage" preference, or from the current configuration when
        // that preference is unset.
        final String languageCode = getLanguageCode(activity);

        final DisplayMetrics dm = res.getDisplayMetrics();
        final android.content.res.Configuration conf = res.getConfiguration();
        conf.locale = new Locale(languageCode.toLowerCase());
        res.updateConfiguration(conf, dm);
        StringUtils.reinitDefaultLocale(conf.locale, sharedPrefs);
    }

    public static String getLanguageCode(final Context activity) {
        final Resources res = activity.getResources();
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // When no language has been picked, the fallback is the language already in the resource
        // configuration, so the locale stays as it is.
        return sharedPrefs.getString("applanguage", res.getConfiguration().locale.getLanguage());
    }
}
