/*
 * Stand-in for the Play in-app billing v3 sample's IabHelper: there is no Play billing here, so it
 * answers unpaid. startSetup reports that billing is unavailable, purchase flows fail and
 * handleActivityResult claims no result. Only when a test has set a purchase (setTestPurchase)
 * does setup succeed and a query report that purchase. Only what the app's code calls.
 */
package com.dalvenia.payment.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

    private static final String LOGTAG = IabHelper.class.getSimpleName();

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Purchases set by tests, by SKU.
     */
    private static final Map<String, Purchase> testPurchases = new LinkedHashMap<>();

    private boolean setupDone;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * Declared by the query and purchase calls; the stand-in never throws it.
     */
    public static class IabException extends Exception {
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: from now on every helper sets up and reports this purchase (replacing one
     * of the same SKU).
     */
    public static void setTestPurchase(Purchase purchase) {
        synchronized (testPurchases) {
            testPurchases.put(purchase.getSku(), purchase);
        }
    }

    /**
     * For tests only: back to no purchases and unavailable billing.
     */
    public static void clearTestPurchases() {
        synchronized (testPurchases) {
            testPurchases.clear();
        }
    }

    private static List<Purchase> currentTestPurchases() {
        synchronized (testPurchases) {
            return new ArrayList<>(testPurchases.values());
        }
    }

    /**
     * Answers at once, before returning.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        setupDone = !currentTestPurchases().isEmpty();
        IabResult result = setupDone
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful (test purchases).")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        Log.i(LOGTAG, result.toString());
        listener.onIabSetupFinished(result);
    }

    /**
     * Answers at once, before returning. The inventory holds the test purchases and no prices.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabException {
        if (!setupDone) {
            listener.onQueryInventoryFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."), null);
            return;
        }
        Inventory inventory = new Inventory(currentTestPurchases(), Collections.<String, SkuDetails>emptyMap());
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    /**
     * Nothing can be bought: answers at once with a failed result.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) throws IabException {
        Log.i(LOGTAG, "purchase of " + sku + " refused: billing unavailable");
        listener.onIabPurchaseFinished(
                new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."), null);
    }

    /**
     * No purchase flow is ever pending, so no result belongs to the helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
