package com.dalvenia.payment;

import android.content.Context;
import android.util.Log;

/**
 * Premium as the subscription screen sees it: whether it can be sold here, and the status after a
 * new inventory.
 */
public class PremiumManager {
    private static final String LOGTAG = PremiumManager.class.getSimpleName();

    private final Context context;

    public PremiumManager(Context context) {
        this.context = context;
    }

    /**
     * Premium is available where billing is.
     */
    public boolean isAvailable() {
        return new PremiumChecker(context).isPromotable();
    }

    /**
     * The status already follows the new inventory (MoneyApplication.setPurchases); it is only
     * logged.
     */
    public void refresh() {
        Log.i(LOGTAG, "premium: " + new PremiumChecker(context).isPremium());
    }
}
