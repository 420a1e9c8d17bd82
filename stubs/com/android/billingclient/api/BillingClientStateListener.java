package com.android.billingclient.api;

/**
 * Stand-in for Google Play billing's BillingClientStateListener (billing library 3).
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
