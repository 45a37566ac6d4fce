// Stand-in for the Play Store's billing service, which is not rebuilt here. It supports
// subscriptions, owns nothing until own() is called (by a test), and answers a buy request with a
// buy intent that no store screen answers: its result is the host's to give, a person's or a test's.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StandInBillingStore extends IInAppBillingService.Stub {

    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final ArrayList<String> owned = new ArrayList<>();

    public StandInBillingStore(Context context) {
        this.context = context;
    }

    public void own(String sku) {
        owned.add(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? 0 : 3;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The type and continuationToken are ignored: every owned sku is listed for both "subs"
        // and "inapp", unlike the store, which lists only the asked type.
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String sku : owned) {
            data.add(purchaseData(packageName, sku));
            signatures.add("");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Intent purchase = new Intent(ACTION_PURCHASE)
                .putExtra("INAPP_PURCHASE_DATA", purchaseData(packageName, sku));
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    private static String purchaseData(String packageName, String sku) {
        try {
            // Unlike the store's purchase data, this JSON has no purchaseToken, orderId or
            // purchaseTime.
            return new JSONObject().put("packageName", packageName).put("productId", sku)
                    .put("purchaseState", 0).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
