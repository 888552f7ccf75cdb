/*
 * Talks to the store app's in-app billing service through its AIDL interface. startSetup must run
 * first: the connection publishes the service in the volatile service field only after
 * isBillingSupported answers OK, and every other call reports HELPER_SERVICE_NOT_CONNECTED while
 * that field is null. Inventory queries and consumes run on new threads and post their results
 * through mainHandler. A purchase is split in two: launchPurchaseFlow stores a request code and
 * listener, and handleActivityResult matches and clears them. Every outcome is a BillingResult
 * whose code is either the store's own response or one of the negative helper codes.
 */
package com.evsanix.android.memory.meister.billing;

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
 * The app's side of the store's in-app billing: binds the store app's billing service, reads the
 * owned in-app items, starts the store's buy screen and consumes purchases. Listeners are always
 * called on the main thread.
 */
public class BillingHelper {
    /**
     * Billing API version passed to every service call in this class; setup fails unless the store
     * supports it for in-app items.
     */
    static final int API_VERSION = 3;
    /**
     * Item type sent with each store call and stored in every Purchase built here, so only in-app
     * items are ever requested.
     */
    static final String ITEM_TYPE_INAPP = "inapp";

    // Response codes of the store
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // Codes of this helper (negative, so they never clash with the store's)
    static final int HELPER_REMOTE_EXCEPTION = -1001;
    static final int HELPER_BAD_RESPONSE = -1002;
    static final int HELPER_SEND_INTENT_FAILED = -1003;
    static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = -1004;
    static final int HELPER_SERVICE_NOT_CONNECTED = -1005;

    /**
     * Entry n describes store code n, so codes 0 to 8 have a text; getResponseDescription handles
     * every other value by its switch.
     */
    static final String[] storeResponseTexts = {
            "OK", "User Canceled", "Service Unavailable", "Billing Unavailable", "Item unavailable",
            "Developer Error", "Error", "Item Already Owned", "Item not owned"
    };

    /**
     * The application context, so the helper keeps no Activity alive; it supplies the package name
     * for each call and does the binding.
     */
    Context context;
    /**
     * Bound to the main looper, so runnables posted from the worker threads of queryInventoryAsync
     * and consumeAsync run their listeners on the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until setup succeeds and again after a disconnect. It is volatile because worker
     * threads read it, and each method copies it into a local once, so a disconnect between the
     * null check and the remote call cannot null it mid-use.
     */
    volatile IInAppBillingService service;
    /**
     * Replaced on every startSetup call.
     */
    ServiceConnection serviceConnection;

    /**
     * The pending purchase: set just before the buy screen starts and cleared by
     * handleActivityResult or by a failed send.
     */
    OnIabPurchaseFinishedListener purchaseListener;
    /**
     * -1 together with a null purchaseListener means no purchase is pending.
     */
    int purchaseRequestCode = -1;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /**
     * The key is an opaque id of the app's store listing; the helper does no signature check with
     * it.
     */
    public BillingHelper(Context context, String key) {
        this.context = context.getApplicationContext();
    }

    /**
     * A code from 0 to 8 indexes storeResponseTexts, e.g. 7 gives "7:Item Already Owned". A helper
     * code gets its fixed text, e.g. -1005 gives "-1005:Billing service not connected". Any other
     * value, such as 9 or -1, ends as "9:Unknown" or "-1:Unknown".
     */
    public static String getResponseDescription(int code) {
        if (code >= 0 && code < storeResponseTexts.length) {
            return code + ":" + storeResponseTexts[code];
        }
        switch (code) {
            case HELPER_REMOTE_EXCEPTION: return code + ":Remote exception during initialization";
            case HELPER_BAD_RESPONSE: return code + ":Bad response received";
            case HELPER_SEND_INTENT_FAILED: return code + ":Send intent failed";
            case HELPER_UNKNOWN_PURCHASE_RESPONSE: return code + ":Unknown purchase response";
            case HELPER_SERVICE_NOT_CONNECTED: return code + ":Billing service not connected";
            default: return code + ":Unknown";
        }
    }

    /**
     * Binds the store's billing service and checks that it supports in-app items. A refused bind or
     * a missing service is reported to the listener as a failure.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The system calls this connection on the main thread once the bind completes, and the
        // setup listener learns the outcome of the support check from inside onServiceConnected.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
                // asInterface returns null for a null binder; that case is reported as billing
                // unavailable.
                if (connected == null) {
                    listener.onIabSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                int response;
                try {
                    response = connected.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new BillingResult(HELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // A non-OK answer leaves service null, so later calls fail with
                // HELPER_SERVICE_NOT_CONNECTED instead of using a service that lacks in-app
                // support.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    listener.onIabSetupFinished(new BillingResult(response,
                            "Error checking for billing v3 support."));
                    return;
                }
                // The service is published before the listener runs, so the listener can query or
                // buy at once.
                service = connected;
                listener.onIabSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // From here every call reports not connected until onServiceConnected runs again
                // and its support check passes.
                service = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, so only the store app's service can take
        // the bind.
        serviceIntent.setPackage("com.android.vending");
        boolean bound;
        try {
            // BIND_AUTO_CREATE starts the service if needed. A true result only means the bind was
            // accepted; the real outcome arrives later in onServiceConnected.
            bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            // A refused permission is handled like a failed bind.
            bound = false;
        }
        if (!bound) {
            listener.onIabSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Reads the owned in-app items off the main thread. On a failure the listener gets a null
     * inventory.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                // A fresh inventory for each call. If a Purchase fails to parse part way through,
                // its partial content is dropped, because the listener then gets null.
                Inventory inventory = new Inventory();
                try {
                    int response = queryPurchases(inventory);
                    result = new BillingResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
                } catch (RemoteException e) {
                    result = new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new BillingResult(HELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final BillingResult finalResult = result;
                final Inventory finalInventory = result.isSuccess() ? inventory : null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the worker thread of queryInventoryAsync. It throws RemoteException from the service
     * call and JSONException from a Purchase constructor, and the caller maps them to helper
     * codes.
     */
    int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        IInAppBillingService store = service;
        if (store == null) {
            return HELPER_SERVICE_NOT_CONNECTED;
        }
        Bundle owned = store.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
        // A bundle without RESPONSE_CODE counts as OK.
        int response = owned.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists are paired by index, so a missing list or a length mismatch is a bad
        // response. For example, 3 data entries with 2 signatures returns HELPER_BAD_RESPONSE and
        // adds nothing.
        if (dataList == null || signatureList == null || signatureList.size() != dataList.size()) {
            return HELPER_BAD_RESPONSE;
        }
        for (int i = 0; i < dataList.size(); i++) {
            // Entry i of the data list goes with entry i of the signature list.
            inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Starts the store's buy screen for the item; its answer arrives through handleActivityResult
     * with the same request code. A refusal by the store is reported at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        // Failures before the buy screen starts call the listener straight away on the caller's
        // thread and leave no purchase pending.
        IInAppBillingService store = service;
        if (store == null) {
            listener.onIabPurchaseFinished(new BillingResult(HELPER_SERVICE_NOT_CONNECTED,
                    "Billing service not connected."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = store.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            // As in queryPurchases, a missing RESPONSE_CODE is taken as OK.
            int response = buyIntentBundle.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent == null) {
                listener.onIabPurchaseFinished(new BillingResult(HELPER_BAD_RESPONSE, "No buy intent from the store"), null);
                return;
            }
            // Stored before the screen starts so that handleActivityResult can match the result.
            // The empty fill-in Intent and the zero flags leave the store's intent unchanged.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // A failed send clears the pending purchase, so a later result with the same code is
            // ignored.
            purchaseListener = null;
            purchaseRequestCode = -1;
            listener.onIabPurchaseFinished(new BillingResult(HELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            // This can only come from getBuyIntent, before any pending state was set, so nothing
            // needs clearing.
            listener.onIabPurchaseFinished(new BillingResult(HELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false when the result belongs to another request. Otherwise the purchase listener
     * gets the store's answer; it is a success only when the store says the item was bought.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // With nothing pending, purchaseListener is null, so even a request code of -1 returns
        // false.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The state is cleared before any listener call, so each launch gets at most one callback
        // and a repeated result returns false.
        purchaseListener = null;
        purchaseRequestCode = -1;

        if (data == null) {
            listener.onIabPurchaseFinished(new BillingResult(HELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as OK; then only resultCode decides the outcome.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // RESULT_OK with code 0 and both strings parses a Purchase. RESULT_OK with code 7 passes 7
        // on. RESULT_CANCELED gives code 1 whatever the extras hold. Any other resultCode gives
        // -1004.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new BillingResult(HELPER_BAD_RESPONSE,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // Only the JSON is parsed; the signature is stored as given.
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new BillingResult(HELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            listener.onIabPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new BillingResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
                    "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new BillingResult(HELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Consumes the purchase off the main thread, so the item is no longer owned.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                IInAppBillingService store = service;
                // Purchase reads the token with optString, which yields an empty string when the
                // field is absent; that is why the empty check follows.
                String token = purchase.getToken();
                if (store == null) {
                    result = new BillingResult(HELPER_SERVICE_NOT_CONNECTED, "Billing service not connected.");
                } else if (token == null || token.length() == 0) {
                    result = new BillingResult(HELPER_BAD_RESPONSE, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    try {
                        // Any non-OK store code becomes the result code as it is.
                        int response = store.consumePurchase(API_VERSION, context.getPackageName(), token);
                        result = new BillingResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " + purchase.getSku()
                                : "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new BillingResult(HELPER_REMOTE_EXCEPTION,
                                "Remote exception while consuming. PurchaseInfo: " + purchase.getSku());
                    }
                }
                final BillingResult finalResult = result;
                // The listener gets the same Purchase back with the result, on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }
}
