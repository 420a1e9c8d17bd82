package com.android.billingclient.api;

/**
 * Stand-in for Google Play billing's AcknowledgePurchaseResponseListener (billing library 3).
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
