package com.dalvenia.money.activitybase;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: applies the chosen language and formats before the screen is built.
 * It sets no content, so subclasses may still request window features after super.onCreate.
 */
public class ActivityBase extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Localizer.localizeActivity(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Applies the language and the date and number formats stored in the preferences.
     */
    protected void applyPreferences(SharedPreferences preferences) {
        Localizer.localizeActivity(this);
    }
}
