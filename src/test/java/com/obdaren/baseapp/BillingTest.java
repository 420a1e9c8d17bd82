/*
 * Robolectric tests of MainActivity's billing as the game sees it. Each test clears the static
 * UnityPlayer.messages and BillingClient.owned lists, launches the activity and calls init(false).
 * The tests then drive setup, product lists, purchases and consumes, calling settle after each
 * call so that work on the background thread and the main looper has run before anything is
 * checked. Results are read back as the "Native.<method>: " messages sent to the game, and consume
 * attempts are counted from the log.
 */
package com.obdaren.baseapp;

import static com.obdaren.islandking.android.UnityGameExample.launch;
import static com.obdaren.islandking.android.UnityGameExample.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.obdaren.baseapp.billing.GoogleBillingManager;
import com.obdaren.islandking.android.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // Both lists are static and outlive a test, so they are cleared before each test to keep
        // one test's messages and owned purchases out of the next.
        UnityPlayer.messages.clear();
        BillingClient.owned.clear();
        controller = launch(null);
        activity = controller.get();
        activity.init(false);
    }

    /**
     * Setup answers asynchronously, so settle must run before any assertion can see
     * OnSetupComplete or isSetupComplete.
     */
    private void setUp() {
        activity.setup();
        settle(activity);
    }

    /**
     * Returns each payload for one method in order; for example "Native.OnSetupComplete: 0" gives
     * "0" for method OnSetupComplete.
     */
    private List<String> messages(String method) {
        String prefix = "Native." + method + ": ";
        return UnityPlayer.messages.stream().filter(m -> m.startsWith(prefix)).map(m -> m.substring(prefix.length())).toList();
    }

    /**
     * Counts each "[Android consume]" entry under the "[Aladin]" tag, one per consume attempt.
     */
    private long consumeTries() {
        return ShadowLog.getLogsForTag("[Aladin]").stream().filter(log -> log.msg.equals("[Android consume]")).count();
    }

    @Test
    public void setupConnectsAndTellsTheGame() {
        assertFalse(activity.isSetupComplete());
        setUp();
        // 0 is the billing library's OK response code, sent to the game once setup finishes.
        assertTrue(messages("OnSetupComplete").contains("0"));
        assertTrue(activity.isSetupComplete());
        assertTrue(activity.isSupported());
    }

    @Test
    public void productListHoldsTheAskedProductsOfBothKinds() throws Exception {
        setUp();
        // Three SKUs are asked for; "unknown" is left out, so the list holds two products, the
        // in-app one first and then the subscription.
        activity.loadProductList("gems_60,vip_month,unknown");
        settle(activity);
        JSONArray products = new JSONArray(messages("OnProductInfoBack").get(0));
        assertEquals(2, products.length());
        assertEquals("{\"description\":\"A pouch of 60 gems\",\"price\":\"$0.99\",\"sku\":\"gems_60\",\"title\":\"60 Gems\",\"type\":\"inapp\"}",
                products.getJSONObject(0).toString());
        assertEquals("vip_month", products.getJSONObject(1).getString("sku"));
        assertEquals("subs", products.getJSONObject(1).getString("type"));
    }

    @Test
    public void productListAskedBeforeSetupIsDeferredAndReplayed() {
        // Asked before setup was called: the test expects setup to have completed and exactly one
        // product list to reach the game after settling.
        activity.loadProductList("gems_300,vip_month");
        settle(activity);
        assertTrue(activity.isSetupComplete());
        assertEquals(1, messages("OnProductInfoBack").size());
    }

    @Test
    public void productsOfOneKindAloneSendNoProductList() {
        setUp();
        // Both SKUs are in-app only, and the test expects no OnProductInfoBack message at all.
        activity.loadProductList("gems_60,gems_300");
        settle(activity);
        assertEquals(List.of(), messages("OnProductInfoBack"));
    }

    @Test
    public void purchaseThatTheStoreEndsUnpaidIsCancelled() {
        setUp();
        activity.loadProductList("gems_60,vip_month");
        settle(activity);
        activity.makePurchase("order-1", "gems_60", "player-7", "google", "inapp");
        settle(activity);
        // A purchase the store ends unpaid reaches the game as ret "2".
        assertEquals(List.of("{\"ret\":\"2\"}"), messages("OnTransactionComplete"));
    }

    @Test
    public void ownedPurchaseIsNotHandedOnWithoutAVerifyingKeyAndIsAcknowledgedAtOnce() throws Exception {
        // This owned purchase carries a signature the app's key does not verify, so
        // handlePurchases drops it and setup sends no transaction to the game.
        BillingClient.owned.add(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"vip_month\",\"purchaseToken\":\"tok-1\"}", "c2lnbmF0dXJl"));
        setUp();
        activity.loadProductList("gems_60,vip_month");
        settle(activity);
        assertEquals(List.of(), messages("OnTransactionComplete"));

        activity.makePurchase("order-2", "vip_month", "player-7", "google", "subs");
        settle(activity);
        // Buying the subscription while that purchase is owned reaches the game as ret "-1".
        assertEquals(List.of("{\"ret\":\"-1\"}"), messages("OnTransactionComplete"));

        // With false as the second argument the token is tried exactly once.
        activity.consume("tok-1", false);
        settle(activity);
        assertEquals(1, consumeTries());
    }

    @Test
    public void consumeOfAnUnknownTokenIsTriedFourTimes() {
        setUp();
        // With true, an unknown token is tried four times in all, counted through the log.
        activity.consume("unknown-token", true);
        settle(activity);
        assertEquals(4, consumeTries());
    }

    @Test
    public void resumeRefreshesPurchasesOnceConnected() {
        controller.pause().resume();
        settle(activity);
        // Before setup, pausing and resuming sends nothing to the game.
        assertEquals(List.of(), UnityPlayer.messages);
        setUp();
        // Cleared so that only the messages caused by the second resume are checked.
        UnityPlayer.messages.clear();
        controller.pause().resume();
        settle(activity);
        assertEquals(List.of("0"), messages("OnSetupComplete"));
    }

    @Test
    public void destroyReleasesBilling() throws InterruptedException {
        setUp();
        CrazyPlanetInternationalBaseActivity base = activity;
        // The manager reference is kept here because destroy sets the activity's field to null.
        GoogleBillingManager manager = base.mGoogleBillingManager;
        controller.pause().stop().destroy();
        // Waits up to five seconds for the background thread to quit after onDestroy.
        base.handlerThread.join(5000);
        assertFalse(base.handlerThread.isAlive());
        assertNull(base.mGoogleBillingManager);
        assertFalse(activity.isSetupComplete());
        // The manager's own state must no longer be OK, matching GoogleBillingManager.destroy.
        assertFalse(manager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK);
    }
}
