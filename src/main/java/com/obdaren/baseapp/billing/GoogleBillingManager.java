/*
 * Wraps a Google Play BillingClient for one activity: the constructor connects at once, reports
 * the setup code to the listener and, when that code is OK, loads the owned purchases. Every
 * public request goes through executeServiceRequest, which runs it at once while
 * billingClientResponseCode is OK and otherwise reconnects first. That field is the shared
 * connection state, written by setup, by disconnect and by destroy. Purchases from the query and
 * from the store's purchase-flow callback both meet in handlePurchases, which drops any whose
 * signature fails before the listener sees them, while consume and acknowledge results both come
 * back through onConsumeFinished.
 */
package com.obdaren.baseapp.billing;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Connects to Google Play billing for the base activity and reports to its BillingUpdatesListener.
 * Only purchases whose signature the app's public key verifies are handed on.
 */
public class GoogleBillingManager implements PurchasesUpdatedListener {

    /**
     * Callbacks to the owner of this manager; onPurchasesUpdated always receives a freshly built,
     * non-null list holding only verified purchases, which may be empty.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished(int responseCode);
        /**
         * Called for both consumeAsync and consumeSubscription, with the store's response code as
         * result.
         */
        void onConsumeFinished(String token, int result);
        void onPurchasesUpdated(List<Purchase> purchases, int responseCode);
    }

    private final Activity activity;
    private final String base64PublicKey;
    /**
     * The caller's log tag, used for every log line this manager writes.
     */
    private final String TAG;
    private final BillingUpdatesListener listener;
    /**
     * Only makes the log show each purchase's JSON; it changes no check.
     */
    private final boolean isDebug;
    /**
     * Built once in the constructor with this object as its purchases listener, so the store's
     * purchase-flow results arrive in onPurchasesUpdated.
     */
    private final BillingClient billingClient;
    /**
     * Starts as SERVICE_DISCONNECTED, so a request made before the first setup finishes starts its
     * own connection instead of running on a client that is not ready.
     */
    private int billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;

    public GoogleBillingManager(Activity activity, String base64PublicKey, String logTag, BillingUpdatesListener listener, boolean isDebug) {
        this.activity = activity;
        this.base64PublicKey = base64PublicKey;
        this.TAG = logTag;
        this.listener = listener;
        this.isDebug = isDebug;
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // The listener hears the setup code first; owned purchases are queried only when that code
        // is OK, so a failed setup reports its code and nothing more.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                listener.onBillingClientSetupFinished(billingClientResponseCode);
                if (billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
                    queryPurchases();
                }
            }
        });
    }

    /**
     * The last setup's response code: OK only while the client is connected.
     */
    public int getBillingClientResponseCode() {
        return billingClientResponseCode;
    }

    private void startServiceConnection(final Runnable whenFinished) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Stored before whenFinished runs, because both the constructor's callback and
                // executeServiceRequest read this field inside that runnable to decide whether to
                // go on.
                billingClientResponseCode = billingResult.getResponseCode();
                Log.d(TAG, "Billing setup finished, responseCode=" + billingClientResponseCode);
                whenFinished.run();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only marks the state; nothing reconnects here, and the next request made through
                // executeServiceRequest starts a new connection.
                billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
            }
        });
    }

    /**
     * Runs the request at once while connected; otherwise connects first and runs it once connected.
     */
    private void executeServiceRequest(final Runnable request) {
        if (billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
            request.run();
            return;
        }
        // If the new connection's code is anything but OK, the request is dropped without running,
        // and none of the caller's listeners is called for it.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                if (billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
                    request.run();
                }
            }
        });
    }

    public void querySkuDetailsAsync(final String skuType, final List<String> skuList, final SkuDetailsResponseListener responseListener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
                billingClient.querySkuDetailsAsync(params, responseListener);
            }
        });
    }

    /**
     * Gathers in-app and subscription purchases and hands them to the listener with the first
     * failing response code, or OK.
     */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                List<Purchase> purchases = new ArrayList<>();
                int responseCode = BillingClient.BillingResponseCode.OK;
                // In-app purchases are asked for before subscriptions; on the first failing code
                // the loop stops, and purchases already gathered still go on with that code.
                // Example: in-app returns OK with two purchases, subscriptions return an error, so
                // the listener gets those two purchases and the error code.
                for (String skuType : new String[] {BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
                    Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        responseCode = result.getResponseCode();
                        break;
                    }
                    purchases.addAll(result.getPurchasesList());
                }
                handlePurchases(purchases, responseCode);
            }
        });
    }

    /**
     * Purchases reported by the store after a purchase flow.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The store's code passes through unchanged; the purchase list may be null here, which
        // handlePurchases allows for.
        handlePurchases(purchases, billingResult.getResponseCode());
    }

    private void handlePurchases(List<Purchase> purchases, int responseCode) {
        List<Purchase> verified = new ArrayList<>();
        // A null list is treated as empty, and the listener is still called exactly once with the
        // response code.
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (isDebug) {
                    Log.d(TAG, "Purchase: " + purchase.getOriginalJson());
                }
                // An unverified purchase is only logged by its order id, so the listener never
                // sees it and so never consumes or acknowledges it.
                if (isSignatureValid(purchase)) {
                    verified.add(purchase);
                } else {
                    Log.w(TAG, "Purchase signature not verified, skipped: " + purchase.getOrderId());
                }
            }
        }
        listener.onPurchasesUpdated(verified, responseCode);
    }

    /**
     * Verifies the store's SHA1withRSA signature of the purchase JSON with the base64 X.509 public
     * key; an empty or broken key verifies nothing.
     */
    private boolean isSignatureValid(Purchase purchase) {
        try {
            // The key is decoded and parsed anew on each call; nothing is cached between
            // purchases.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            // The signature covers the exact bytes of the original JSON in UTF-8, so any change to
            // that string, such as re-serialising it, makes verify return false.
            signature.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            // The store's signature is base64 as well and is decoded before it is checked.
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    /**
     * Throws at once, to the caller, when there are no details to sell.
     */
    public void initiatePurchaseFlow(SkuDetails skuDetails) {
        final BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The launch code is only logged; how the purchase ends arrives later through
                // onPurchasesUpdated.
                BillingResult result = billingClient.launchBillingFlow(activity, params);
                Log.d(TAG, "launchBillingFlow responseCode=" + result.getResponseCode());
            }
        });
    }

    /**
     * Consumes an in-app purchase.
     */
    public void consumeAsync(final String purchaseToken) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                billingClient.consumeAsync(params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String token) {
                        listener.onConsumeFinished(token, billingResult.getResponseCode());
                    }
                });
            }
        });
    }

    /**
     * Acknowledges a subscription, reported as a consume.
     */
    public void consumeSubscription(final String purchaseToken) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // The acknowledge callback carries no token, so the token passed in is
                        // echoed back, letting the listener treat it just like a consume.
                        listener.onConsumeFinished(purchaseToken, billingResult.getResponseCode());
                    }
                });
            }
        });
    }

    public void destroy() {
        // Marked disconnected after ending, so getBillingClientResponseCode no longer reports OK;
        // BillingTest checks exactly this after the activity is destroyed.
        billingClient.endConnection();
        billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
    }
}
