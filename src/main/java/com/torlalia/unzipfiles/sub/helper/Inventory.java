/*
 * Collects the owned subscriptions so the query listener can test them by sku.
 */
package com.torlalia.unzipfiles.sub.helper;

import java.util.HashMap;
import java.util.Map;

/** The subscriptions that the user owns, by sku. */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /**
     * Only this package fills it. A second purchase of the same sku replaces the first.
     */
    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
