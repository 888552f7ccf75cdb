/*
 * Holds SKU details and purchases in two maps keyed by SKU, filled through the package-private add
 * methods, so a later entry with the same SKU replaces the earlier one. The queries build new
 * lists from the maps' keys or values, so callers can change those lists without touching the
 * maps. The list order follows HashMap iteration.
 */
package com.evsanix.android.memory.meister.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchase details.
 */
public class Inventory {
    Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    Inventory() { }

    /** Returns the keys of all stored purchases. */
    public List<String> getPurchasedSkus() {
        return new ArrayList<String>(purchaseMap.keySet());
    }

    public List<String> getPurchaseIdsForSku(String sku) {
        List<String> result = new ArrayList<String>();
        Iterator<Purchase> iter = purchaseMap.values().iterator();
        while(iter.hasNext()) {
            Purchase pick = iter.next();
            // Matches on the purchase's item type rather than its SKU, and collects the SKUs of
            // the matching purchases.
            if (pick.getItemType().equals(sku)) {
                result.add(pick.getSku());
            }
        }
        return result;
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails d) {
        skuDetailsMap.put(d.getSku(), d);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchaseMap.values());
    }
}
