/*
 * Wraps BillingHelper for in-app purchases behind a singleton bound to the first Activity it is
 * given. getInstance creates the helper once and starts an asynchronous setup, and setupDone
 * becomes true only when that setup succeeds. Until then, queryInventory, purchase and
 * handleActivityResult log an error and return without reaching the helper. Results come back
 * through callbacks: InventoryListener for inventory queries, and PurchaseListener for setup
 * completion and successful purchases. consumeAllPurchases chains an inventory query with one
 * asynchronous consume for each owned purchase.
 */
package com.evsanix.android.memory.meister;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.evsanix.android.memory.meister.billing.BillingHelper;
import com.evsanix.android.memory.meister.billing.BillingResult;
import com.evsanix.android.memory.meister.billing.Inventory;
import com.evsanix.android.memory.meister.billing.Purchase;

public class BillingManager {
    static BillingManager instance = null;
    /**
     * Holds the last inventory a query returned; it can be null after a failed query.
     */
    Inventory inventory = null;
    BillingHelper billingHelper;
    boolean setupDone = false;
    Activity activity;
    /**
     * Passed to launchPurchaseFlow. The parameter of the same name in handleActivityResult hides
     * this field.
     */
    public static int requestCode = 12345;

    private BillingManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * setup assigns billingHelper at once, before setup finishes, so setup runs at most once, even
     * if it fails. Only the first listener of that first call is used, and the Activity passed to
     * any later call is ignored.
     */
    public static BillingManager getInstance(Activity activity, PurchaseListener... listener) {
        if (instance == null) {
            instance = new BillingManager(activity);
        }
        if (instance.billingHelper == null) {
            instance.setup((listener == null || listener.length == 0) ? null : listener[0]);
        }
        return instance;
    }

    public static interface InventoryListener {
        public void onInventoryReceived(Inventory inventory);
    }

    public static interface PurchaseListener {
        public void onSetupComplete();
        public void onPurchased(String sku);
    }

    /**
     * If billing is not ready, queryInventory returns without calling back, so nothing is consumed
     * and nothing is logged here.
     */
    public void consumeAllPurchases() {
        this.queryInventory(new InventoryListener() {
            @Override
            public void onInventoryReceived(Inventory inventory) {
                if (inventory == null || inventory.getAllPurchases().size() == 0) {
                    Log.i(BillingManager.class.getSimpleName(), "dnothing owned!");
                    return;
                }
                for (final Purchase purchase : inventory.getAllPurchases()) {
                    // Each consume has its own try block, so one failing purchase does not stop
                    // the rest from being consumed.
                    try {
                        billingHelper.consumeAsync(purchase, new BillingHelper.OnConsumeFinishedListener() {
                            @Override
                            public void onConsumeFinished(Purchase purchase, BillingResult result) {
                                if (result.isSuccess()) {
                                    Log.i(BillingManager.class.getSimpleName(), "Purchase " + purchase.getSku() + " not owned anymore");
                                }
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Completion is reported only on success. A failed setup is logged, leaves setupDone false,
     * and never calls the listener.
     */
    public void setup(final PurchaseListener listener) {
        billingHelper = new BillingHelper(activity, IdConfig.ProductIds.getSubscriptionId());
        billingHelper.startSetup(new BillingHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    Log.e(BillingManager.class.getSimpleName(), "Problem while setting up my In-app Billing Serices: " + result);
                } else {
                    Log.i(BillingManager.class.getSimpleName(), "Successfully connected with Google" + result);
                    BillingManager.this.setupDone = true;
                    if (listener != null) {
                        listener.onSetupComplete();
                    }
                }
            }
        });
    }

    /**
     * The listener is skipped when billing is not ready or when starting the query throws. It is
     * still called when the query result is a failure, possibly with a null inventory.
     */
    public void queryInventory(final InventoryListener listener) {
        if (billingHelper == null || setupDone == false) {
            Log.e(BillingManager.class.getSimpleName(), "billing not properly initilaized act=" + setupDone + "  mHelper" + billingHelper);
            return;
        }

        try {
            billingHelper.queryInventoryAsync(new BillingHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                    if (result.isFailure()) {
                        Log.e(BillingManager.class.getSimpleName(), "ERROR on inventory " + result);
                    }
                    // The inventory is stored before the listener runs, so the listener can read
                    // it from this manager.
                    BillingManager.this.inventory = inventory;
                    if (inventory == null || inventory.getAllPurchases().size() == 0) {
                        Log.i(BillingManager.class.getSimpleName(), "User owns NOTHING! " + inventory);
                        Log.i(BillingManager.class.getSimpleName(), "ERROR on inventory " + result);
                    } else {
                        for (String sku : inventory.getPurchasedSkus()) {
                            Log.i(BillingManager.class.getSimpleName(), "User owns " + sku);
                        }
                    }
                    // The listener is called without a null check, so callers must pass one.
                    listener.onInventoryReceived(inventory);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(BillingManager.class.getSimpleName(), "ERROR", ex);
        }
    }

    /**
     * The listener is called only for a successful purchase and without a null check; failures are
     * only logged.
     */
    public void purchase(String itemId, final PurchaseListener listener) {
        if (billingHelper == null || setupDone == false) {
            Log.e(BillingManager.class.getSimpleName(), "startPurchasing(" + itemId + "): billing not properly initilaized act=" + setupDone + "  mHelper" + billingHelper);
            return;
        }

        try {
            Log.i(BillingManager.class.getSimpleName(), "started purchasing for " + itemId);
            billingHelper.launchPurchaseFlow(activity, itemId, requestCode, new BillingHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
                    Log.i(BillingManager.class.getSimpleName(), "Received result: " + result + "  purchase: " + purchase);
                    if (result.isFailure()) {
                        Log.e(BillingManager.class.getSimpleName(), "Error purchasing: " + result);
                        return;
                    }
                    listener.onPurchased(purchase.getSku());
                }
            }, "kjajlksdfjal///jksagdfl\u00f6lj%%jnslkdf&&&87646lksjdkf647364///$&%/$%&/765765KJHKH");
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(BillingManager.class.getSimpleName(), "ERROR", ex);
        }
    }

    /**
     * Returns false without calling the helper when billing is not ready; otherwise it returns the
     * helper's answer.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingHelper == null || setupDone == false) {
            Log.e(BillingManager.class.getSimpleName(), "billing not properly initilaized act=" + setupDone + "  mHelper" + billingHelper);
            return false;
        }

        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
