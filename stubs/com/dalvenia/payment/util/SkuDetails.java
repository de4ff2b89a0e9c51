/*
 * Stand-in for the Play in-app billing v3 sample's SkuDetails: the price of an item. The stand-in
 * billing helper knows no prices, so its inventories hold none. Only what the app's code calls.
 */
package com.dalvenia.payment.util;

public class SkuDetails {

    private long priceMicros;
    private String currency;

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getCurrency() {
        return currency;
    }
}
