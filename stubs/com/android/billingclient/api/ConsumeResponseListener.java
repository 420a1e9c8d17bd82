package com.android.billingclient.api;

/**
 * Stand-in for Google Play billing's ConsumeResponseListener (billing library 3).
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
