package com.dalvenia.payment;

import android.content.Context;

/**
 * Whether pro features are locked for non-premium users. They always are: only a purchase that
 * the billing helper reports unlocks them (PremiumChecker).
 */
public class ProStatus {

    public ProStatus(Context context) {
    }

    public boolean isActive() {
        return true;
    }
}
