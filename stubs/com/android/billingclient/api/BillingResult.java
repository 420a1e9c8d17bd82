package com.android.billingclient.api;

/**
 * Stand-in for Google Play billing's BillingResult (billing library 3): the store's response code.
 */
public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
