/*
 * Connects a Unity game to Android services: the game calls this activity's public methods, and
 * results go back through UnityPlayer.UnitySendMessage to the Unity object named by
 * UNITY_OBJECT_NAME. Google Play billing calls run on a background HandlerThread created in
 * onCreate. The inner GoogleBillingDataAdapter receives billing callbacks, caches product details
 * and purchases, and replays a product load, purchase or consume that was asked for before billing
 * was ready. The billing flags and the manager/adapter pair are shared state: disposeRunnable
 * resets them from init and onDestroy, and setup rebuilds them on demand. The remaining methods
 * wrap sharing, clipboard, SMS, vibration, package lookup and permission logging.
 */
package com.obdaren.baseapp;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.obdaren.baseapp.billing.GoogleBillingManager;
import com.obdaren.facebookmessengerhelper.FacebookMessengerHelper;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CrazyPlanetInternationalBaseActivity extends MessagingUnityPlayerActivity
{
    /**
     * Holds the instance most recently passed through onCreate, so static callers can reach the
     * live activity.
     */
    public static CrazyPlanetInternationalBaseActivity currentActivity;
    /**
     * Empty until onCreate replaces it with getLogTag(), so anything logged earlier has an empty
     * tag.
     */
    String TAG = "";
    /**
     * Name of the Unity GameObject that receives every UnitySendMessage call here, so it must
     * define methods such as OnNewIntentLink, OnSetupComplete, OnTransactionComplete,
     * OnProductInfoBack and OnLaunchNativeShareComplete.
     */
    String UNITY_OBJECT_NAME = "Native";

    /**
     * Request code for the share choosers; onActivityResult matches it to report share results to
     * Unity.
     */
    private static final int REQUEST_CODE_NATIVE_SHARE=896105713;
    /**
     * Matched in onRequestPermissionsResult; results for any other request code are only passed to
     * super.
     */
    private static final int REQUEST_CODE_ASK_PERMISSION = 101;
    private static final int REQUEST_CODE=541121520;

    /**
     * Both are created in onCreate, so bgThreadHandler is null before then and runOnBGThread must
     * not be called earlier.
     */
    protected HandlerThread handlerThread;
    protected Handler bgThreadHandler;
    public Handler getBackgroundThreadHandler(){
        return bgThreadHandler;
    }

    /**
     * Posts to the single background looper, so tasks from loadProductList and makePurchase run
     * one at a time in the order they were posted.
     */
    private void runOnBGThread(Runnable runnable) {
        getBackgroundThreadHandler().post(runnable);
    }
 
    /**
     * Set to true by onPurchasesUpdated on an OK response and set back to false by
     * disposeRunnable.
     */
    private boolean isSetupComplete = false;
    private boolean isSupported = false;
    private boolean isPurchasing = false;

    private boolean isDebug;
    GoogleBillingManager mGoogleBillingManager = null;
    GoogleBillingDataAdapter mGoogleBillingDataAdapter = null;

    /**
     * Runs directly on the caller's thread rather than being posted, so the teardown has finished
     * when init or onDestroy returns. Afterwards both billing objects are null and setup must run
     * again before billing works.
     */
    private Runnable disposeRunnable = new Runnable() {
        @Override
        public void run() {
            isSetupComplete = false;
            isPurchasing = false;
            isSupported = false;
            if (mGoogleBillingManager != null) {
                mGoogleBillingManager.destroy();
                mGoogleBillingManager = null;
            }
            if (mGoogleBillingDataAdapter != null) {
                mGoogleBillingDataAdapter.destroy();
                mGoogleBillingDataAdapter = null;
            }
        }
    };

    /**
     * The returned id is handed to FacebookMessengerHelper at the start of onCreate.
     */
    public abstract String getMessengerPageId();
    public String getLogTag(){
        return "[CrazyPlanet]";
    }
    /**
     * Passed to GoogleBillingManager when setup builds it.
     */
    public abstract String getGooglePlayPublicKey();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // TAG is set first so every later log line in onCreate uses the subclass tag.
        super.onCreate(savedInstanceState);
        TAG = getLogTag();
        currentActivity = this;
        FacebookMessengerHelper.setFacebookMessengerPageId(getMessengerPageId());
        Log.i(TAG, "FacebookMessenger.PageId="+FacebookMessengerHelper.getFacebookMessengerPageId());

        Log.i(TAG, "onCreate...");
        // The overridden run installs a process-wide default uncaught exception handler before the
        // looper starts. It logs the error and then chains to the handler that was the default
        // before, so errors from any thread that has no handler of its own pass through this
        // logger first.
        handlerThread = new HandlerThread(this.getClass().getName()+".handlerThread"){
            public void run() {
                Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        Log.e(TAG,"thread("+t.getId()+")["+t.getName()+"] uncaught error:"+e.getMessage(), e);
                        if(oldHandler != null)
                            oldHandler.uncaughtException(t, e);
                    }
                });
                super.run();
            }
        };
        // The thread must be started before getLooper, which waits until the thread has prepared
        // its looper.
        handlerThread.start();
        bgThreadHandler = new Handler(handlerThread.getLooper());
		// Logs the id of the thread that runs the task, which confirms that posted work runs on
		// the new thread.
		bgThreadHandler.post(new Runnable(){
			@Override
			public void run() {
				Log.d(TAG,"bgThreadHandler " + Thread.currentThread().getId());
			}
		});

        // The SDK is initialised before the CallbackManager is created, and onActivityResult later
        // relies on that CallbackManager.
        FacebookSdk.sdkInitialize(this);
        FacebookMessengerHelper.callbackManager = CallbackManager.Factory.create();
        FacebookMessengerHelper.instance();

        // Cached here so that vibrate can use it.
        mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        // Only the intent that launched the activity is captured here; intents delivered while the
        // activity runs go through onNewIntent.
        Intent launchIntent = getIntent();
        launchAction = launchIntent.getAction();
        launchData = launchIntent.getData();
    }

    private String launchAction;
    private Uri launchData;

    @Override
    protected void onNewIntent(Intent intent) {
        // Sends the URI of an intent delivered to the running activity to Unity as
        // OnNewIntentLink. Intents without data are ignored, and launchData keeps the first launch
        // URI.
        super.onNewIntent(intent);
        Uri data = intent.getData();
        if(data!=null){
            UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnNewIntentLink", data.toString());
        }
    }
    /**
     * Returns the launch URI as a string, or an empty string when the activity was started without
     * data.
     */
    public String getLaunchUrlData() {
        String s = "";
        if(launchData!=null){
            s = launchData.toString();
        }
        return s;
    }
    /**
     * Stores the debug flag and tears down any existing billing objects at once. A later setup, or
     * a loadProductList or makePurchase call that runs setup, rebuilds them.
     */
    public void init(boolean isDebug) {
        Log.i(TAG, "[Android init]");
        this.isDebug = isDebug;
        disposeRunnable.run();
    }

    public boolean isSetupComplete() {
        return isSetupComplete;
    }

    public boolean isSupported() {
        return isSupported;
    }

    public void setup() {
        Log.i(TAG, "[Android setup]");
        // Guarded on the adapter, so repeated calls keep the existing pair. The adapter is built
        // first because the manager reports to it.
        if (mGoogleBillingDataAdapter == null) {
            mGoogleBillingDataAdapter = new GoogleBillingDataAdapter(this);
            mGoogleBillingManager = new GoogleBillingManager(this, this.getGooglePlayPublicKey(), this.getLogTag(), mGoogleBillingDataAdapter, false);
        }
    }

    /**
     * Each call makes a new Timer that fires once after 5 * 1000 = 5000 ms. It switches to the UI
     * thread, and loadProductList then posts the work back to the background thread.
     */
    private void delayReloadProductList(final String skusList) {
        Timer ts = new Timer();
        ts.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "reloading ProductList");
                CrazyPlanetInternationalBaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadProductList(skusList);
                    }
                });
            }
        }, 5 * 1000);
    }

    /**
     * Product loading has three paths. If billing is ready, it queries in-app details, then
     * subscription details, then sends the combined list. If the manager exists but is not ready,
     * it queues the request until purchases arrive. If there is no manager, it builds one and
     * queues the request.
     */
    public void loadProductList(final String skusList) {
        Log.i(TAG, "[Android loadProductList]");
        Log.i(TAG, skusList);
        this.runOnBGThread(new Runnable() {
            @Override
            public void run() {
                // Splits on commas without trimming, so "a,b" gives [a, b] and "a, b" gives [a, "
                // b"]. An empty string gives one empty entry.
                final String[] skuArray = skusList.split(",");
                Log.i(TAG, "sku length:" + skuArray.length);
                if (mGoogleBillingManager != null){
                    if(mGoogleBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK){
                        // The same list is stored on the adapter and later read back for the
                        // subscription query, so both product types are asked about with one set
                        // of ids.
                        final List<String> skuList = Arrays.asList(skuArray);
                        mGoogleBillingDataAdapter.SetSkuList(skuList);
                        // Every non-OK response, at either stage, schedules a full reload with the
                        // original string 5 seconds later.
                        mGoogleBillingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                int responseCode = billingResult.getResponseCode();
                                Log.i(TAG, "inapp onSkuDetailsResponse,responseCode=" + responseCode);
                                Log.i(TAG, "inapp mGoogleBillingDataAdapter.getSkuList()="+mGoogleBillingDataAdapter.getSkuList());
                                if(responseCode == BillingClient.BillingResponseCode.OK){
                                    mGoogleBillingDataAdapter.SetSkuDetailListInApp(skuDetailsList);
                                    mGoogleBillingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS, mGoogleBillingDataAdapter.getSkuList(), new SkuDetailsResponseListener() {
                                        @Override
                                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                            int responseCode = billingResult.getResponseCode();
                                            Log.i(TAG, "subs onSkuDetailsResponse,responseCode=" + responseCode);
                                            Log.i(TAG, "subs mGoogleBillingDataAdapter.getSkuList()="+mGoogleBillingDataAdapter.getSkuList());
                                            if(responseCode == BillingClient.BillingResponseCode.OK) {
                                                mGoogleBillingDataAdapter.SetSkuDetailListSubs(skuDetailsList);
                                                // Only sends to Unity when both detail maps hold
                                                // entries and a purchase list is known.
                                                mGoogleBillingDataAdapter.CheckProductListCallback();
                                            }else{
                                                delayReloadProductList(skusList);
                                            }
                                        }
                                    });
                                }else{
                                    delayReloadProductList(skusList);
                                }
                            }
                        });
                        // Issued right after the detail query starts, without waiting for it. Its
                        // result reaches onPurchasesUpdated, which sets the purchaseList that
                        // CheckProductListCallback needs.
                        mGoogleBillingManager.queryPurchases();
                    }else{
                        Log.i(TAG, "mGoogleBillingManager.getBillingClientResponseCode() != BillingClient.BillingResponseCode.OK .....");
                        // Saves the ids so that an OK onPurchasesUpdated calls loadProductList
                        // again once the client is ready.
                        mGoogleBillingDataAdapter.setNeedRequestDetailAfterPurchaseGot(true, skusList);
                        mGoogleBillingManager.queryPurchases();
                    }
                }else{
                    // setup creates the adapter, so the next line has an adapter to record the
                    // pending request on.
                    setup();
                    mGoogleBillingDataAdapter.setNeedRequestDetailAfterPurchaseGot(true, skusList);
                    Log.i(TAG, "loadProductList failed, setup .....");
                }
            }
        });
    }

    /**
     * The billing flow only receives cached SkuDetails, which exist only after loadProductList has
     * filled the maps for this sku and type. orderid, uid and channel are only logged here, or
     * saved for replay when no manager exists.
     */
    public void makePurchase(final String orderid, final String sku,final String uid, final String channel,final String skuType) {
        Log.i(TAG, "[Android makePurchase]orderid:" + orderid + ",sku:" + sku + ",uid:" + uid+ ",channel:" + channel);
        this.runOnBGThread(new Runnable() {
            @Override
            public void run() {
				if (mGoogleBillingManager != null) {
                    try {
                        // Any exception from the lookup or the flow is logged and swallowed, and
                        // isPurchasing is set either way.
                        mGoogleBillingManager.initiatePurchaseFlow(mGoogleBillingDataAdapter.GetSkuDetailsBySku(sku,skuType));
                    }catch (Exception e){
                            Log.e(TAG,e.getMessage());
                    }
                    isPurchasing = true;
                } else {
                    Log.i(TAG, "makePurchase failed, setup .....");
                    setup();
                    // Saves every argument so that onPurchasesUpdated can call makePurchase again
                    // after an OK update.
                    mGoogleBillingDataAdapter.setNeedMakePurchaseAfterPurchaseGot(true, orderid, sku, uid, channel, skuType);
                }
            }
        });

    }

    /**
     * Runs on the caller's thread, not the background thread. The same string is used as the
     * consume key, the filter entry in consumedTokenList and the retry-table key. isUninapp true
     * calls consumeAsync, and false calls consumeSubscription.
     */
    public void consume(String consumeSku,boolean isUninapp) {
        Log.i(TAG, "[Android consume]");
        if (mGoogleBillingManager != null) {
            try {
                if(isUninapp)
                    mGoogleBillingManager.consumeAsync(consumeSku);
				else
					 mGoogleBillingManager.consumeSubscription(consumeSku);
            }catch (Exception e){
                Log.e(TAG,e.getMessage());
            }
        	isPurchasing = true;
            // Recording the string here makes later onPurchasesUpdated calls drop purchases with
            // this token.
            mGoogleBillingDataAdapter.AddConsumeToken(consumeSku);
        } else {
            Log.i(TAG, "makePurchase failed, setup .....");
            setup();
            mGoogleBillingDataAdapter.setNeedConsumeAfterPurchaseGot(true, consumeSku);
        }

        // Each call lowers the stored count by one, starting from the default 4. Trace: the first
        // call stores 3, and failures lead to calls that store 2, 1 and 0. A failure after 0
        // removes the entry, so there are at most four consume attempts per key.
        int consumeRetryLimit = mGoogleBillingDataAdapter.getConsumeRetryLimit(consumeSku);
        mGoogleBillingDataAdapter.setConsumeRetryLimit(consumeSku, consumeRetryLimit-1, isUninapp);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Billing objects are disposed before the thread quits. quit discards any tasks still
        // queued on the background looper.
        this.disposeRunnable.run();
        handlerThread.quit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume...");
        // Refreshes purchases only when the client reports OK. Any change reaches Unity through
        // onPurchasesUpdated.
        if (mGoogleBillingManager != null && mGoogleBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "onResume queryPurchases...");
            mGoogleBillingManager.queryPurchases();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG,"onActivityResult(" +requestCode+","+resultCode+","+data);
        // Every result goes to the Facebook callback manager first. Only share-chooser results are
        // reported to Unity, with the result code as a string.
        FacebookMessengerHelper.callbackManager.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_NATIVE_SHARE){
            UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnLaunchNativeShareComplete", String.valueOf(resultCode));
        }
    }

    /**
     * Receives GoogleBillingManager callbacks and holds billing state for the activity: loaded SKU
     * details per type, the latest purchase list, consumed tokens, per-key consume retries, and
     * requests waiting for the first OK purchase update.
     */
    private class GoogleBillingDataAdapter implements GoogleBillingManager.BillingUpdatesListener {

        /**
         * Order ids from the previous purchase update, used to decide whether a new update changed
         * anything.
         */
        private List<String> purchaseOrderIdList = new ArrayList<String>();

        private List<Purchase> purchaseList;
        private List<String> skuList;
        /**
         * Separate maps per product type, keyed by sku. Entries are only added or overwritten
         * until destroy clears them.
         */
        private Map<String, SkuDetails> skuDetailsMapInApp = new HashMap<>();
        private Map<String, SkuDetails> skuDetailsMapSubs = new HashMap<>();
        private CrazyPlanetInternationalBaseActivity mainActivity;
        /**
         * Holds the attempts left for one consume key and which consume call to repeat: true for
         * consumeAsync, false for consumeSubscription.
         */
        class consumeData{
            public consumeData(int _retryLimit, boolean _isConsumeType)
			{
                retryLimit = _retryLimit;
                isConsumeType = _isConsumeType;
			}
            int retryLimit;

            boolean isConsumeType;
        }
        private Hashtable<String,consumeData> consumeRetryLimit = new Hashtable<>();
        /**
         * Used when a key has no entry yet, so the first consume call reads 4 and stores 3.
         */
        final int CONSUME_RETRY_LIMIT = 4;

        /**
         * Pending-request fields are set while billing is not ready and are read and cleared in
         * the OK branch of onPurchasesUpdated.
         */
        boolean needRequestDetailAfterPurchaseGot = false;
        String skusListParam;
        public void setConsumeRetryLimit(String sku, int retryLimit, boolean isConsumeType) {
            consumeRetryLimit.put(sku, new consumeData(retryLimit, isConsumeType));
        }

        /**
         * Returns the stored count for a known key, or CONSUME_RETRY_LIMIT otherwise. For a new
         * key it returns 4; after two consume calls it returns 2.
         */
        public int getConsumeRetryLimit(String sku) {
            if(consumeRetryLimit.containsKey(sku))
                return consumeRetryLimit.get(sku).retryLimit;
            else
                return CONSUME_RETRY_LIMIT;
        }

        public void setNeedRequestDetailAfterPurchaseGot(boolean value, String skusList) {
            needRequestDetailAfterPurchaseGot = value;
            skusListParam = skusList;
        }

        boolean needMakePurchaseAfterPurchaseGot = false;
        String makePurchase_orderId;
        String makePurchase_uid;
        String makePurchase_sku;
        String makePurchase_channel;
        String makePurchase_skuType;
        public void setNeedMakePurchaseAfterPurchaseGot(boolean value, String orderId, String sku, String uid, String channel, String skuType) {
            needMakePurchaseAfterPurchaseGot = value;
            makePurchase_orderId = orderId;
            makePurchase_uid = uid;
            makePurchase_sku = sku;
            makePurchase_channel = channel;
            makePurchase_skuType = skuType;
        }

        boolean needConsumeAfterPurchaseGot = false;
        String consume_sku;
        public void setNeedConsumeAfterPurchaseGot(boolean value, String sku) {
            needConsumeAfterPurchaseGot = value;
            consume_sku = sku;
        }

        public GoogleBillingDataAdapter(CrazyPlanetInternationalBaseActivity activity) {
            mainActivity = activity;
        }

        public List<String> getSkuList() {
            return skuList;
        }

        @Override
        public void onBillingClientSetupFinished(int responseCode) {
            Log.d(TAG, "onBillingClientSetupFinished.");
            // Only OK is forwarded to Unity; other setup results send nothing from here.
            if(responseCode == BillingClient.BillingResponseCode.OK){
                UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnSetupComplete", String.valueOf(responseCode));
            }
        }

        /**
         * Filled by consume. Nothing here removes entries, so a consumed token stays filtered for
         * the life of the adapter.
         */
        private List<String> consumedTokenList = new ArrayList<String>();
        public void AddConsumeToken(String token) {
            consumedTokenList.add(token);
        }
        @Override
        public void onConsumeFinished(String token, int result) {
            Log.d(TAG, "Consumption finished. result: " + result);

            if (result == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                if(consumeRetryLimit.containsKey(token))
                    consumeRetryLimit.remove(token);
            } else {
                Log.d(TAG, "onConsumeFinished Error:" + result);
                if(consumeRetryLimit.containsKey(token)){
                    consumeData timeLimit = consumeRetryLimit.get(token);
                    if(timeLimit.retryLimit > 0){
                        Log.d(TAG, "Retry consume, timeLimit="+String.valueOf(consumeRetryLimit.get(token)));
                        // The retry runs on the callback's thread and lowers the stored count
                        // again through consume.
                        consume(token,timeLimit.isConsumeType);
                    }else{
                        consumeRetryLimit.remove(token);
                    }
                }
            }
            Log.d(TAG, "End consumption flow.");
        }

        /**
         * Returns true only when both lists are non-null, have the same size, and every stored
         * order id appears somewhere in the new list. Order does not matter: stored [A, B] against
         * new [B, A] gives true, and [A] against [B] gives false.
         */
        private boolean comparePurchaseList(List<String> purchaseOrderIdList, List<Purchase> purchaseList){
            if(purchaseOrderIdList == null || purchaseList == null )
                return false;

            Log.d(TAG, "comparePurchaseList, size=" + purchaseOrderIdList.size() + "," + purchaseList.size());
            if(purchaseOrderIdList.size() != purchaseList.size())
                return false;

            for(int i = 0; i < purchaseOrderIdList.size(); i++){
                String orderid = purchaseOrderIdList.get(i);
                boolean found = false;
                for (int j = 0; j < purchaseList.size(); j++) {
                    Purchase purchase = purchaseList.get(j);
                    String compareOrderId = purchase.getOrderId();
                    if(orderid.equals(compareOrderId)){
                        found = true;
                    }
                }
                if(!found)
                    return false;
            }
            return true;
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList, int responseCode) {
            if(purchaseList!=null)
            {
                for(int i=0;i < purchaseList.size(); i++){
                    Log.d(TAG,"onPurchasesUpdated purchaseList purchaseList."+i+"="+purchaseList.get(i).getOrderId());
                }
                Log.d(TAG,"onPurchasesUpdated purchaseList.length="+purchaseList.size());
            }

            if(purchaseList != null){
                // The index only moves forward when nothing is removed, because remove shifts
                // later items down. For example, with [X consumed, Y], X is removed at 0 and Y is
                // then checked at 0. The caller's list is changed in place.
                for(int i = 0;i < purchaseList.size();){
                    String token = purchaseList.get(i).getPurchaseToken();
                    if(consumedTokenList.indexOf(token) >= 0 ){
                        Log.d(TAG, "onPurchasesUpdated remove consumed:"+i);
                        purchaseList.remove(i);
                        continue;
                    }
                    i++;
                }
            }

            // The comparison runs after filtering, so purchases that were only consumed do not
            // count as a change.
            boolean isSameList = comparePurchaseList(this.purchaseOrderIdList, purchaseList);
            if(isSameList)
                Log.d(TAG, "onPurchasesUpdated comparePurchaseList is same, skip.");

            // The cache gets its own copy, and the order-id list is rebuilt to match it for the
            // next comparison.
            this.purchaseList = new ArrayList<Purchase>();
            purchaseOrderIdList.clear();
            if (purchaseList != null) {
                this.purchaseList.addAll(purchaseList);
                for (Purchase purchase : purchaseList) {
                    purchaseOrderIdList.add(purchase.getOrderId());
                }
            }
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                Log.i(TAG, "purchaseList got, Setup successful.");
                isSetupComplete = true;
                isSupported = true;

                // The flag was just set, so every OK update sends OnSetupComplete, and the game
                // can receive it many times.
                if(isSetupComplete)
                    UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnSetupComplete", String.valueOf(BillingClient.BillingResponseCode.OK));
                if(needRequestDetailAfterPurchaseGot){
                    needRequestDetailAfterPurchaseGot = false;
                    mainActivity.loadProductList(skusListParam);
                    skusListParam = null;
                }
                if(needMakePurchaseAfterPurchaseGot){
                    needMakePurchaseAfterPurchaseGot = false;
                    // By now the manager exists, so this call goes straight to
                    // initiatePurchaseFlow and needs details already cached for the sku.
                    mainActivity.makePurchase(makePurchase_orderId,makePurchase_sku,makePurchase_uid,makePurchase_channel,makePurchase_skuType);
                    makePurchase_orderId = null;
                    makePurchase_sku = null;
                    makePurchase_uid = null;
                    makePurchase_channel = null;
                }
                if(needConsumeAfterPurchaseGot){
                    needConsumeAfterPurchaseGot = false;
                    // The consume type is chosen from makePurchase_skuType: "subs" calls
                    // consumeSubscription, and any other value, including null, calls
                    // consumeAsync.
                    consume(consume_sku,"subs".equals(makePurchase_skuType)?false:true);
                }

                // Purchases are sent to the game only when the list changed since the last update.
                if (!isSameList && this.purchaseList != null) {
                    EnsureCallPurchaseListInGame();
                }
            } else {
                // USER_CANCELED maps to 2 and any other non-OK code to -1. The value is sent as a
                // string, for example {"ret":"2"}.
                int resultCodeToGame = -1;
                if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    //取消购买
                    resultCodeToGame = 2;
                }
                Log.i(TAG, "onPurchasesUpdated resultCode=" + responseCode + ",resultCodeToGame=" + resultCodeToGame);
                try {
                    JSONObject res = new JSONObject();
                    res.put("ret", String.valueOf(resultCodeToGame));
                    UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnTransactionComplete", res.toString());
                }catch (Exception e){
                    Log.e(TAG,e.getMessage());
                }
            }
        }

        /**
         * Sends one OnTransactionComplete message per cached purchase, with time, order id,
         * original JSON, package, signature, sku and token. If a put fails, the partly filled
         * object is still sent.
         */
        public void EnsureCallPurchaseListInGame(){
            Log.d(TAG, "EnsureCallPurchaseListInGame");
            if (purchaseList != null) {
                for (Purchase purchase : purchaseList) {
                    Log.d(TAG, "found purchased item -> " + purchase.getOrderId());
                    JSONObject item = new JSONObject();
                    try {
                        item.put("purchaseTime", purchase.getPurchaseTime());
                        item.put("orderId", purchase.getOrderId());
                        item.put("originalJson", purchase.getOriginalJson());
                        item.put("packageName", purchase.getPackageName());
                        item.put("signature", purchase.getSignature());
                        item.put("sku", purchase.getSku());
                        item.put("token", purchase.getPurchaseToken());
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    Log.d(TAG, "OnTransactionComplete:" + purchase.getOrderId());
                    UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnTransactionComplete", item.toString());
                }
            }
        }

        public void SetSkuList(List<String> skuList){
            // This list is read back by getSkuList for the subscription query in loadProductList.
            this.skuList = skuList;
        }
        public void SetSkuDetailListInApp(List<SkuDetails> skuDetailList)
        {
            // Details for an sku already in the map replace the earlier entry.
            for (SkuDetails detail : skuDetailList) {
                this.skuDetailsMapInApp.put(detail.getSku(), detail);
            }
        }
        public void SetSkuDetailListSubs(List<SkuDetails> skuDetailList) {
            for (SkuDetails detail : skuDetailList) {
                this.skuDetailsMapSubs.put(detail.getSku(), detail);
            }
        }
        public void CheckProductListCallback(){
            Log.d(TAG, "CheckProductListCallback");
            // Sends only when both maps hold at least one entry and purchases are known, so a
            // catalogue with only one product type sends nothing.
            if (this.skuDetailsMapInApp.size() != 0
                && this.skuDetailsMapSubs.size() != 0
                && this.purchaseList != null) {
                Log.d(TAG, "this.skuDetailsMapInApp.size() != 0 && this.skuDetailsMapSubs.size() != 0 && this.purchaseList != null");
                // In-app entries come before subscription entries; within each group the order is
                // HashMap order, which is not fixed.
                List<SkuDetails> combindedList = new ArrayList<>();
                combindedList.addAll(skuDetailsMapInApp.values());
                combindedList.addAll(skuDetailsMapSubs.values());
                Log.d(TAG, "CheckProductListCallback combindedList.size="+combindedList.size());
                JSONArray products = new JSONArray();
                for (int i = 0; i < combindedList.size(); i++) {
                    SkuDetails detail = combindedList.get(i);
                    Log.d(TAG, "skuDetailsMapInApp Detail:" + detail.toString());
                    JSONObject productItem = new JSONObject();
                    try {
                        productItem.put("description", detail.getDescription());
                        productItem.put("price", detail.getPrice());
                        productItem.put("sku", detail.getSku());
                        productItem.put("title", detail.getTitle());
                        productItem.put("type", detail.getType());
                        products.put(productItem);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnProductInfoBack", products.toString());
                String prodInfo = products.toString();
                Log.d(TAG, "query products return -> " + prodInfo);
            }
        }
        /**
         * "inapp" selects the in-app map and any other value selects the subscription map. Returns
         * null when the sku has not been loaded.
         */
        public SkuDetails GetSkuDetailsBySku(String sku,String skuType){
            if(skuType.equals("inapp"))
              return skuDetailsMapInApp.get(sku);
            else
              return skuDetailsMapSubs.get(sku);
        }

        public void destroy() {
            // Only the activity reference, the sku list and the detail maps are reset. Cached
            // purchases, consumed tokens, retry counts and pending flags stay.
            mainActivity = null;
            skuList = null;
            skuDetailsMapInApp.clear();
            skuDetailsMapSubs.clear();
        }
    }

    public void shareText(String subject, String text) {
        // Opens a chooser without asking for a result, so Unity gets no completion message.
        Intent textSend = new Intent(Intent.ACTION_SEND);
        textSend.setType("text/plain");
        textSend.putExtra(Intent.EXTRA_SUBJECT, subject);
        textSend.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(textSend, "Share via"));
    }

    public void copyTextToClipboard(String text) {
        ClipboardTools.copyTextToClipboard(this,text);
    }

    public void LaunchNativeShare(String text) {
        // Started for a result under REQUEST_CODE_NATIVE_SHARE, so onActivityResult reports the
        // outcome as OnLaunchNativeShareComplete.
        Intent textSend = new Intent();
        textSend.setAction(Intent.ACTION_SEND);
        textSend.setType("text/plain");
        textSend.putExtra(Intent.EXTRA_TEXT, text);
        startActivityForResult(Intent.createChooser(textSend, "Share to:"),REQUEST_CODE_NATIVE_SHARE);
    }

    public void ShareImg(byte[] imgBytes)
    {
        try {

            File capturePath = new File(getApplicationContext().getFilesDir(),"tempShare");
            if (!capturePath.exists())
                capturePath.mkdir();
            File capture = new File(capturePath,"pic.png");
            if (!capture.exists()) {
                capture.createNewFile();
            }
            // Opening the stream truncates an existing file, so createNewFile only matters when
            // the file is absent.
            FileOutputStream fileOutputStream = new FileOutputStream(capture);
            fileOutputStream.write(imgBytes);
            fileOutputStream.flush();
            fileOutputStream.close();
            Intent textSend = new Intent();
            textSend.setAction(Intent.ACTION_SEND);
            textSend.setType("image/*");
            // The authority must match a provider declared for this package whose paths include
            // the tempShare folder, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName()+".fileprovider", capture);
            // Grants the receiving app read access to the content URI, which it needs to open the
            // image.
            textSend.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            textSend.putExtra(Intent.EXTRA_STREAM, uri);
            startActivityForResult(Intent.createChooser(textSend, "Share to:"),REQUEST_CODE_NATIVE_SHARE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }   

    public String getTextFromClipboard() {
        return ClipboardTools.getTextFromClipboard();
    }

    public boolean isAppInstalled(String uri)
    {
        PackageManager pm = this.getApplicationContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(uri, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info != null;
    }

    public  void reauthorizeFacebookDataAccess(){
        LoginManager.getInstance().reauthorizeDataAccess(this);
    }

    public void JumpToSendSMS(String phoneno,String smsbody){
        // Opens an SMS app with the number and a prefilled body through an smsto URI and the
        // sms_body extra. Nothing happens if either string is empty.
        if(!phoneno.isEmpty() && !smsbody.isEmpty()) {
            Uri smsToUri = Uri.parse("smsto:"+phoneno);
            Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
            intent.putExtra("sms_body", smsbody);
            startActivity(intent);
        }

    }    
    protected void requestPermission(){
        // VERSION_CODES.BASE is API level 1, so the first branch matches on every device and the
        // general Settings screen opens.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.BASE) {
           startActivity(new Intent (Settings.ACTION_SETTINGS));
       }else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
           startActivity(new Intent (Settings.ACTION_SETTINGS));
       }

    }
    public void OnExitGame(){
        // Ends the process at once, so onDestroy and the billing teardown do not run.
        System.exit(0);
    }
    public  String GetMacAddr(){
        return "";
    }

    public  String getDiveceInfo()
	{
		return "";
	}
    private Vibrator mVibrator; //震动
    /**
     * The duration is in milliseconds. mVibrator is set in onCreate, and the call is skipped on
     * devices without a vibrator.
     */
    public void vibrate(int milliseconds)
    {
        if(mVibrator.hasVibrator())
        {
            mVibrator.vibrate(milliseconds);
        }
    }
    public boolean isNotificationEnabled() {
        // Delegates the check to NotificationsUtils with this activity as the context.
        return NotificationsUtils.isNotificationEnabled(this);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG,"onRequestPermissionsResult: " + requestCode);

        // Only REQUEST_CODE_ASK_PERMISSION results are examined. The permissions and grantResults
        // arrays are read by the same index, and each entry is logged as granted or denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSION:
                if (permissions.length > 0 && grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            // 用户允许改权限，0 表示允许，-1 表示拒绝 PERMISSION_GRANTED = 0， PERMISSION_DENIED = -1
                            Log.i(TAG,"onRequestPermissionsResult: "+permissions[i]+ " Granted!");
                        } else {
                            Log.i(TAG,"onRequestPermissionsResult: "+permissions[i]+ " Denied!");
                        }
                    }
                } else {
                    Log.e(TAG,"onRequestPermissionsResult: permissions or grantResults is empty");
                }
                break;
            default:
                break;
        }
    }
}
