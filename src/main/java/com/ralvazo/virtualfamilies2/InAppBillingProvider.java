/*
 * Base class for store billing backends. Subclasses fetch the product list and start purchases,
 * while this class records the registered product ids and which of them are consumable. The
 * lifecycle hooks default to no-ops, and handleActivityResult reports every result as unhandled.
 */
package com.ralvazo.virtualfamilies2;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public abstract class InAppBillingProvider {
    static String TAG = "InAppBillingProvider";

    /**
     * Stays null until resetProductList runs, so that call must come before any addProduct.
     */
    protected ArrayList<String> mProductIds = null;
    /**
     * resetProductList does not clear this set, so consumable marks carry over across list resets.
     */
    protected Set<String> mConsumableProductIds = new HashSet<>();

    public void onStart() {}
    public void onGameStarted() {}
    public void onResume() {}
    public void onDestroy() {}

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }

    public abstract void beginUpdatingProductList();
    public abstract void beginPurchaseRequest(String productId, int quantity, boolean consumable);

    public void resetProductList() {
        synchronized(this) {
            mProductIds = new ArrayList<>();
        }
    }

    public void addProduct(String productId, boolean consumable) {
        synchronized(this) {
            mProductIds.add(productId);
            if (consumable) synchronized(mConsumableProductIds) { mConsumableProductIds.add(productId); }
        }
    }

    protected boolean isProductConsumable(String productId) {
        synchronized(this) {
            // The fixed test product id always counts as consumable, whatever the set holds.
            if(productId.equals("android.test.purchased")) {
                return true;
            } else {
                return mConsumableProductIds.contains(productId);
            }
        }
    }

    protected void setProductConsumable(String productId, boolean consumable) {
        synchronized(this) {
            if(consumable) mConsumableProductIds.add(productId);
            else mConsumableProductIds.remove(productId);
        }
    }
}
