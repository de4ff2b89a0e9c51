/*
 * Lets the user turn on beta features with one button: it stores enable_beta_features as true and
 * then finishes. The result is RESULT_OK with an extra flag, so a caller that started it for a
 * result can react.
 */
package com.dalvenia.money;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.dalvenia.money.activitybase.ActivityBase;

/**
 * Activity that enables beta features and reports it back to the caller.
 */

public class EnableBetaActivity extends ActivityBase {

    /**
     * Extra key that holds true in the result intent.
     */
    public static final String BETA_ENABLED = "BETA_ENABLED";

    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_enable_beta);

        findViewById(R.id.activity_enable_beta_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EnableBetaActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("enable_beta_features", true);
                // apply saves asynchronously, but the in-memory value changes at once, so readers
                // after finish see it.
                editor.apply();
                Intent data = new Intent();
                data.putExtra(EnableBetaActivity.BETA_ENABLED, true);
                // Only an activity that started this one for a result receives the extra.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
