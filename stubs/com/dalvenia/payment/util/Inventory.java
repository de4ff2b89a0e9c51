/*
 * Stand-in for the Play in-app billing v3 sample's Inventory: the purchases and prices a query
 * found. Only what the app's code calls.
 */
package com.dalvenia.payment.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    private final List<Purchase> purchases;
    private final Map<String, SkuDetails> priceMap;

    Inventory(List<Purchase> purchases, Map<String, SkuDetails> priceMap) {
        this.purchases = new ArrayList<>(purchases);
        this.priceMap = new HashMap<>(priceMap);
    }

    public List<Purchase> getPurchases() {
        return purchases;
    }

    /**
     * Prices by SKU.
     */
    public Map<String, SkuDetails> getPriceMap() {
        return priceMap;
    }
}
