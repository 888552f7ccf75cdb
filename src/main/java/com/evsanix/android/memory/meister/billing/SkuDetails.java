package com.evsanix.android.memory.meister.billing;

/**
 * Store details of one item, keyed by its SKU.
 */
public class SkuDetails {
    String sku;

    public String getSku() { return sku; }
}
