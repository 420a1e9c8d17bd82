/*
 * Unlike Play billing, products come from a local JSON catalogue file, not the Play Store, and no
 * purchase ever completes here.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Google Play billing's BillingClient (billing library 3 signatures; Google Play billing
 * is not rebuilt here). It plays the store's part: each answer comes on the main thread after the
 * call returns. Products are the entries of the catalogue JSON file that the system property
 * "billing.catalogue" names (stubs/catalogue.json by default). It answers unpaid: {@link #owned} starts
 * empty and nothing here adds to it, so nobody owns anything and a purchase flow ends as a cancel;
 * only a test gives it an owned purchase.
 */
public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final List<Purchase> owned = new CopyOnWriteArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean connected;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here; Play billing's builder rejects a null context.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Play billing's build() throws IllegalArgumentException without a listener or without
         * enablePendingPurchases(); this stub accepts both, and enablePendingPurchases() does
         * nothing.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Setup always succeeds here, and onBillingServiceDisconnected is never called.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        try {
            for (JSONObject entry : catalogue(params.skuType)) {
                if (params.skusList.contains(entry.getString("productId"))) {
                    found.add(new SkuDetails(entry.toString()));
                }
            }
        } catch (Exception e) {
            code = BillingResponseCode.ERROR;
        }
        final BillingResult result = new BillingResult(code);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result, found);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        try {
            List<String> ids = new ArrayList<>();
            for (JSONObject entry : catalogue(skuType)) {
                ids.add(entry.getString("productId"));
            }
            for (Purchase purchase : owned) {
                if (ids.contains(purchase.getSku())) {
                    purchases.add(purchase);
                }
            }
        } catch (Exception e) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.ERROR), null);
        }
        return new Purchase.PurchasesResult(new BillingResult(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), purchases);
    }

    /**
     * No purchase screen is shown: the listener gets USER_CANCELED, ITEM_ALREADY_OWNED or
     * SERVICE_DISCONNECTED with null purchases, and the last two are also returned directly.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = BillingResponseCode.USER_CANCELED;
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(params.skuDetails.getSku())) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            }
        }
        final BillingResult result = new BillingResult(connected ? code : BillingResponseCode.SERVICE_DISCONNECTED);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(result, null);
            }
        });
        return result.getResponseCode() == BillingResponseCode.USER_CANCELED ? new BillingResult(BillingResponseCode.OK) : result;
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        Purchase purchase = ownedPurchase(params.purchaseToken);
        owned.remove(purchase);
        final BillingResult result = new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result = new BillingResult(ownedPurchase(params.purchaseToken) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    private Purchase ownedPurchase(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * The file is re-read on every call; a missing file or bad JSON ends as ERROR in the callers.
     */
    private static List<JSONObject> catalogue(String skuType) throws Exception {
        String path = System.getProperty("billing.catalogue", "stubs/catalogue.json");
        JSONArray entries = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getJSONArray("products");
        List<JSONObject> ofType = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            if (skuType.equals(entries.getJSONObject(i).getString("type"))) {
                ofType.add(entries.getJSONObject(i));
            }
        }
        return ofType;
    }
}
