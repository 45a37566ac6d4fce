/*
 * Keeps only the sku of one purchase.
 */
package com.torlalia.unzipfiles.sub.helper;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, read from the JSON purchase data that the store gives. */
public class Purchase {

    private final String sku;

    public Purchase(String purchaseData) throws JSONException {
        // Throws JSONException when the data isn't a JSON object or has no productId.
        sku = new JSONObject(purchaseData).getString("productId");
    }

    public String getSku() {
        return sku;
    }
}
