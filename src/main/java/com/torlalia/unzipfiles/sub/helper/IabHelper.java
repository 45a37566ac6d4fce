/*
 * Drives the subscription billing service in a fixed order. startSetup binds it and checks
 * support, then queryInventoryAsync or launchSubscriptionPurchaseFlow may run, and dispose
 * unbinds. setupDone gates every operation, and asyncOperation lets only one run at a time. The
 * query clears asyncOperation on its own thread; the purchase flow clears it only when
 * handleActivityResult sees the matching request code. Listeners hear IabResult codes, either the
 * store's or the negative ones defined here.
 */
package com.torlalia.unzipfiles.sub.helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Subscriptions through Google Play's in-app billing service (API version 3): binds the service,
 * reads the owned subscriptions and runs the purchase flow. One operation runs at a time.
 */
public class IabHelper {

    /**
     * The first two are the store's response codes. The negative codes below are the helper's own,
     * for failures on this side of the call.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;

    private static final int API_VERSION = 3;
    /**
     * Every call asks about subscriptions only.
     */
    private static final String ITEM_TYPE_SUBS = "subs";

    private final Context context;
    /**
     * Query answers are posted here so listeners run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService service;
    private boolean setupDone;
    /**
     * Name of the running operation, or null. It is read and written only in the synchronized flag
     * methods, because the query thread ends its own operation.
     */
    private String asyncOperation;
    /**
     * Kept from launchSubscriptionPurchaseFlow so handleActivityResult can tell its result from
     * others.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;
    private ServiceConnection connection;

    /** The key would verify the store's purchase signatures; this app checks none. */
    public IabHelper(Context context, String base64PublicKey) {
        // The application context holds the binding, so the Context passed in is not kept.
        this.context = context.getApplicationContext();
    }

    /** Binds the billing service and checks that it supports subscriptions. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // Binding is asynchronous. The listener hears the outcome when the connection arrives, or
        // at once when bindService refuses.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // asInterface gives null for a null binder, which counts as billing
                    // unavailable.
                    int response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS);
                    // Only response 0 sets up billing. Any other code leaves checkSetupDone
                    // throwing.
                    setupDone = response == BILLING_RESPONSE_RESULT_OK;
                    result = new IabResult(response, setupDone ? "Setup successful" : "Subscriptions not available");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up");
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect every operation throws until the service connects and passes
                // the check again.
                service = null;
                setupDone = false;
            }
        };
        // A false return means no service took the intent, and no connection callback will come.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
        }
    }

    /** Reads the owned subscriptions off the main thread and answers on it. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Both checks throw before the thread starts, so a refused call leaves no operation
        // flagged.
        checkSetupDone("queryInventory");
        flagStartAsync("queryInventory");
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            try {
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS, null);
                int response = owned.getInt("RESPONSE_CODE");
                // On any other code the inventory stays empty, and the result carries that code,
                // so isFailure is true.
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    for (String purchaseData : purchases) {
                        inventory.addPurchase(new Purchase(purchaseData));
                    }
                }
                result = new IabResult(response, "Inventory refreshed");
            } catch (RemoteException | JSONException e) {
                // A remote failure, or any entry that fails to parse, turns the result into
                // IABHELPER_BAD_RESPONSE.
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
            }
            // The flag is cleared before the answer is posted, so the listener may start the next
            // operation right away.
            flagEndAsync();
            // The lambda needs an effectively final copy of result.
            IabResult finalResult = result;
            mainHandler.post(() -> listener.onQueryInventoryFinished(finalResult, inventory));
        }).start();
    }

    /**
     * Starts the store's purchase screen for {@code sku}. Its result must be handed to
     * {@link #handleActivityResult}, which answers {@code listener}.
     */
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_SUBS, "");
            int response = buy.getInt("RESPONSE_CODE");
            // A refused buy intent ends the flow here and answers synchronously, before this
            // method returns.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // On success the flag stays set. Only handleActivityResult, given this request code,
            // clears it and answers the listener.
            this.requestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            flagEndAsync();
            // Clearing the listener keeps a later result with the same request code from being
            // taken as this flow's.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
        }
    }

    /** True when the result is the purchase flow's: the flow ends and its listener is answered. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False leaves the result to the caller: either the request code differs or no purchase
        // flow is waiting.
        if (requestCode != this.requestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Listener and flag are cleared before answering, so the listener may launch another flow.
        // A second call with the same result then returns false.
        purchaseListener = null;
        flagEndAsync();
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        // RESULT_CANCELED maps to IABHELPER_USER_CANCELLED. Any other code but RESULT_OK, or a
        // missing INAPP_PURCHASE_DATA extra, maps to IABHELPER_BAD_RESPONSE; for example,
        // RESULT_OK with data lacking the extra gives No purchase data.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled"), null);
        } else if (resultCode != Activity.RESULT_OK || purchaseData == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data"), null);
        } else {
            try {
                // The purchase data must be a JSON object with a productId, else the flow ends as
                // malformed.
                Purchase purchase = new Purchase(purchaseData);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Malformed purchase data"), null);
            }
        }
        return true;
    }

    /** Unbinds the billing service. Call it when the screen that made the helper is destroyed. */
    public void dispose() {
        // The connection is dropped after unbinding, so a second dispose does nothing.
        if (connection != null) context.unbindService(connection);
        connection = null;
    }

    /**
     * Synchronized like flagStartAsync, because the query thread calls it.
     */
    public synchronized void flagEndAsync() {
        asyncOperation = null;
    }

    /**
     * Test and set happen under one lock, so two callers can't both start an operation.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " while " + asyncOperation + " runs");
        }
        asyncOperation = operation;
    }

    private void checkSetupDone(String operation) {
        // IllegalStateException is unchecked, so callers meet it without a throws clause.
        if (!setupDone) throw new IllegalStateException("Billing is not set up: can't " + operation);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * It extends IllegalStateException, so catching that type also catches a busy helper.
     */
    public static class IabAsyncInProgressException extends IllegalStateException {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
