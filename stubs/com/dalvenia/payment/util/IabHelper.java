/*
 * Stand-in for the Play in-app billing v3 sample's IabHelper: there is no Play billing here, so it
 * answers unpaid. As the real helper does, it answers later, on the main thread: setup succeeds, a
 * query reports the prices of the SKUs asked (from a small price table) and no purchase, purchase
 * flows fail and handleActivityResult claims no result. Only a purchase that a test has set
 * (setTestPurchase) is reported by a query. Only what the app's code calls.
 */
package com.dalvenia.payment.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

    private static final String LOGTAG = IabHelper.class.getSimpleName();

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    /**
     * Prices of the SKUs on sale, in micros of the currency below.
     */
    private static final Map<String, Long> PRICE_MICROS = new HashMap<>();
    private static final String CURRENCY = "USD";

    static {
        PRICE_MICROS.put("2020_tier1_monthly", 1990000L);
        PRICE_MICROS.put("2020_tier2_monthly", 2990000L);
        PRICE_MICROS.put("2020_tier3_monthly", 3990000L);
        PRICE_MICROS.put("2020_tier1_annually", 19990000L);
        PRICE_MICROS.put("2020_tier2_annually", 29990000L);
        PRICE_MICROS.put("2020_tier3_annually", 39990000L);
    }

    // as the real helper's, callbacks run on the main thread once the caller's code has returned
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Purchases set by tests, by SKU.
     */
    private static final Map<String, Purchase> testPurchases = new LinkedHashMap<>();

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
     * For tests only: from now on every query reports this purchase (replacing one of the same
     * SKU).
     */
    public static void setTestPurchase(Purchase purchase) {
        synchronized (testPurchases) {
            testPurchases.put(purchase.getSku(), purchase);
        }
    }

    /**
     * For tests only: back to no purchases.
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
     * Billing is there: setup succeeds, answered after the call returns.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Answers after the call returns, with the test purchases and, when asked, the prices of the
     * SKUs asked that the price table holds.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabException {
        Map<String, SkuDetails> prices = new HashMap<>();
        List<String> skus = new ArrayList<>();
        if (moreItemSkus != null) skus.addAll(moreItemSkus);
        if (moreSubsSkus != null) skus.addAll(moreSubsSkus);
        for (String sku : skus) {
            if (querySkuDetails && PRICE_MICROS.containsKey(sku)) {
                prices.put(sku, new SkuDetails(PRICE_MICROS.get(sku), CURRENCY));
            }
        }
        final Inventory inventory = new Inventory(currentTestPurchases(), prices);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * Nothing can be bought: answers, after the call returns, with a failed result.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener) throws IabException {
        Log.i(LOGTAG, "purchase of " + sku + " refused: nothing is sold here");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable: " + sku), null);
            }
        });
    }

    /**
     * No purchase flow is ever pending, so no result belongs to the helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
