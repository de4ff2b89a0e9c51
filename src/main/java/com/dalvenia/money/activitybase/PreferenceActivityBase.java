package com.dalvenia.money.activitybase;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Base of the settings screen: applies the chosen language before the preferences are built.
 */
public class PreferenceActivityBase extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Localizer.localizeActivity(this);
        super.onCreate(savedInstanceState);
    }
}
