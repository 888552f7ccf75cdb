package com.evsanix.android.memory.meister.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its purchase data (JSON), the item type and the store's
 * signature of the data.
 */
public class Purchase {
    String itemType;
    String originalJson;
    String signature;
    String sku;
    String token;

    Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.sku = o.optString("productId");
        // The token identifies the purchase when it is consumed.
        this.token = o.optString("purchaseToken");
    }

    public String getItemType() { return itemType; }
    public String getSku() { return sku; }
    String getToken() { return token; }
}
