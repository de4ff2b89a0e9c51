/*
 * Stand-in for the Play in-app billing v3 sample's SkuDetails: the price of an item, as the
 * stand-in billing helper's price table gives it. Only what the app's code calls.
 */
package com.dalvenia.payment.util;

public class SkuDetails {

    private final long priceMicros;
    private final String currency;

    SkuDetails(long priceMicros, String currency) {
        this.priceMicros = priceMicros;
        this.currency = currency;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getCurrency() {
        return currency;
    }
}
