/*
 * Routes a request for a premium-only feature to the upgrade prompt.
 */
package com.dalvenia.payment;

import android.app.Activity;

/**
 * Premium-only features.
 */
public class Feature {

    public static void showPremiumRequired(Activity activity) {
        ProUpgradePrompt.show(activity);
    }
}
