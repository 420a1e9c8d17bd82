package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play billing's PurchasesUpdatedListener (billing library 3).
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
