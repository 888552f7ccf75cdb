// Stand-in for the device's store app (its in-app billing service); answers unpaid.
// It supports in-app items, owns nothing and answers every purchase as cancelled by the user.
// Only a test's own call changes that: addOwned(sku) gives it an owned item, sellNextPurchase()
// lets the next purchase be paid, and completePurchase() then hands back the store's answer.
// Nothing in the app calls these.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInStore extends IInAppBillingService.Stub {
    static final String ITEM_TYPE_INAPP = "inapp";
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    // Owned in-app items: sku -> purchase data (JSON)
    private final Map<String, String> owned = new LinkedHashMap<String, String>();
    private boolean sellNext = false;
    private String soldPurchaseData = null;
    private String soldSku = null;
    private int tokenCount = 0;

    /** The context only creates the PendingIntent of the store's buy screen. */
    public StandInStore(Context context) {
        this.context = context;
    }

    /** Test hook: the store owns this in-app item for the app (found by a restore). */
    public synchronized void addOwned(String sku) {
        owned.put(sku, purchaseData(context.getPackageName(), sku, ""));
    }

    /** Test hook: the next getBuyIntent is answered with the store's buy screen instead of a cancel. */
    public synchronized void sellNextPurchase() {
        sellNext = true;
    }

    /**
     * Test hook: the user paid on the buy screen. The item is owned from now on; returns the result
     * data the store hands back (for onActivityResult with RESULT_OK).
     */
    public synchronized Intent completePurchase() {
        if (soldPurchaseData == null) {
            throw new IllegalStateException("no purchase was sold: call sellNextPurchase() before the purchase flow");
        }
        owned.put(soldSku, soldPurchaseData);
        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", soldPurchaseData);
        data.putExtra("INAPP_DATA_SIGNATURE", "");
        soldPurchaseData = null;
        soldSku = null;
        return data;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        if (ITEM_TYPE_INAPP.equals(type)) {
            for (Map.Entry<String, String> item : owned.entrySet()) {
                skus.add(item.getKey());
                data.add(item.getValue());
                signatures.add("");
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (!sellNext) {
            bundle.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return bundle;
        }
        sellNext = false;
        soldSku = sku;
        soldPurchaseData = purchaseData(packageName, sku, developerPayload);
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Iterator<String> iter = owned.values().iterator();
        while (iter.hasNext()) {
            try {
                if (new JSONObject(iter.next()).getString("purchaseToken").equals(purchaseToken)) {
                    iter.remove();
                    return RESULT_OK;
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private String purchaseData(String packageName, String sku, String developerPayload) {
        tokenCount++;
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "stand-in-order-" + tokenCount);
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", developerPayload == null ? "" : developerPayload);
            json.put("purchaseToken", "stand-in-token-" + tokenCount);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
