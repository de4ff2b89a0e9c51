/*
 * Stand-in for the Play in-app billing v3 sample's Purchase: one bought item. The stand-in billing
 * helper reports none except those a test hands to IabHelper.setTestPurchase. Only what the app's
 * code calls.
 */
package com.dalvenia.payment.util;

public class Purchase {

    private final String sku;
    private final String orderId;
    private final String token;
    private final long purchaseTime;

    public Purchase(String sku, String orderId, String token, long purchaseTime) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku + " " + orderId;
    }
}
