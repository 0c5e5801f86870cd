/*
 * Connects to the Play store's billing service and wraps its calls for one-off in-app products.
 * startSetup must be called first: it binds the service, and only after isBillingSupported answers
 * OK does mService hold it; before that, every call through service() fails with an IabException.
 * A purchase works in two steps: launchPurchaseFlow starts the store's screen and stores the
 * request code and listener, then the activity must pass its onActivityResult to
 * handleActivityResult, which completes it. queryInventoryAsync and consumeAsync each run their
 * blocking call on a new thread and post the result to the main looper. dispose unbinds and drops
 * all state.
 */
package jp.belmeria.googleplay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import jp.belmeria.Log;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (version 3) for managed in-app products. Async
 * calls report to their listeners on the UI thread. Receipts are verified by the game's server,
 * so no signature is checked here.
 */
public class IabHelper {
    static final String TAG = "IabHelper";
    /**
     * Passed as the API version to every service call in this class.
     */
    static final int API_VERSION = 3;
    /**
     * Only one-off product type; subscriptions are never queried.
     */
    static final String ITEM_TYPE_INAPP = "inapp";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    /**
     * Also used when billing was never set up or setup failed, via service().
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Used for RemoteException, send failures, missing result data and unreadable JSON.
     */
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The application context is kept so the helper outlives any single Activity; bindService and
     * unbindService must use this same context.
     */
    private final Context mContext;
    /**
     * Posts the results of queryInventoryAsync and consumeAsync back to the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Messages also need Log.LOG to be set before they reach the Android log.
     */
    private boolean mDebugLog = false;
    /**
     * Non-null only between a successful setup and a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Request code and listener of the purchase in progress; a null listener means no purchase is
     * pending.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // base64PublicKey is not stored.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /**
     * The listener is called once: from onServiceConnected when the bind succeeds, or before this
     * method returns when bindService fails.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Stays at unavailable when asInterface gives null, so a null service is reported
                // as a failure.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                // Drops a service that does not support in-app billing, so later calls throw
                // "Billing is not set up." and do not use it.
                if (response != BILLING_RESPONSE_RESULT_OK) mService = null;
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing is not available."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The intent names the store's package explicitly; bindService needs an explicit intent on
        // current Android.
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not unbind a connection that was never made.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        // Unbinds only when a bind succeeded; a second call to dispose finds mServiceConn null and
        // skips it.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        // Also drops a pending purchase, so a late activity result makes handleActivityResult
        // return false.
        mPurchaseListener = null;
    }

    private IInAppBillingService service() throws IabException {
        if (mService == null) {
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
        }
        return mService;
    }

    /**
     * Failures are reported to the listener before this returns, with a null purchase; on success
     * the outcome comes later through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        logDebug("Launching purchase flow for " + sku);
        try {
            Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, "");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Unable to buy item " + sku);
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored only after a valid buy intent is obtained, so a failed launch leaves no
            // pending listener behind.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The store's screen reports back to act's onActivityResult with this request code.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IabException e) {
            listener.onIabPurchaseFinished(e.getResult(), null);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.toString()), null);
        }
    }

    /** Returns true only for the request code of the running purchase flow, whose listener it calls. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or with no purchase pending, are left for the caller
        // to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a repeated result for the same code returns false
        // and does not report twice.
        mPurchaseListener = null;
        // Null data counts as an error.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR
                : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR);
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // Examples: a cancelled result with response 0 becomes USER_CANCELED (1); RESULT_OK
            // with response 6 stays 6; null data gives 6.
            if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                response = BILLING_RESPONSE_RESULT_USER_CANCELED;
            }
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase did not complete."), null);
            return true;
        }
        try {
            // Purchase data that is missing or is not JSON ends in the catch below with an error
            // and a null purchase.
            Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                    data.getStringExtra("INAPP_DATA_SIGNATURE"));
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException | NullPointerException e) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data."), null);
        }
        return true;
    }

    /**
     * Makes blocking service calls; queryInventoryAsync runs it on a worker thread. With
     * querySkuDetails false, only owned purchases are filled in.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        String packageName = mContext.getPackageName();
        Inventory inv = new Inventory();
        try {
            String continueToken = null;
            // The store returns owned items in pages; the loop follows the continuation token
            // until it is null or empty.
            do {
                Bundle owned = service().getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
                checkResponse(owned, "Unable to query purchases.");
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data list and the signature list are paired by index.
                for (int i = 0; i < data.size(); i++) {
                    Purchase p = new Purchase(data.get(i), signatures.get(i));
                    // Keyed by SKU, so if a SKU appears again, the later purchase replaces the
                    // earlier one.
                    inv.mPurchaseMap.put(p.getSku(), p);
                }
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continueToken != null && continueToken.length() > 0);

            if (querySkuDetails) {
                // Owned SKUs plus moreSkus without repeats; for example, owned [a] and moreSkus
                // [a, b] query [a, b].
                ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
                if (moreSkus != null) {
                    for (String sku : moreSkus) {
                        if (!skus.contains(sku)) skus.add(sku);
                    }
                }
                // With nothing to ask about, getSkuDetails is not called and mSkuMap stays empty.
                if (!skus.isEmpty()) {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", skus);
                    Bundle details = service().getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
                    checkResponse(details, "Unable to query SKU details.");
                    for (String json : details.getStringArrayList("DETAILS_LIST")) {
                        SkuDetails d = new SkuDetails(json);
                        inv.mSkuMap.put(d.getSku(), d);
                    }
                }
            }
        } catch (RemoteException | JSONException e) {
            throw new IabException(BILLING_RESPONSE_RESULT_ERROR, e.toString());
        }
        return inv;
    }

    private static void checkResponse(Bundle bundle, String message) throws IabException {
        int response = bundle.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) throw new IabException(response, message);
    }

    /**
     * On failure the listener gets the exception's result and a null inventory; SKU details are
     * never queried here.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed.");
                Inventory inv = null;
                try {
                    inv = queryInventory(false, null);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                // The listener runs on the main thread, even though the query ran on the worker
                // thread.
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }).start();
    }

    /**
     * The listener gets the same Purchase back with the result, on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The purchase token identifies what to consume; a non-OK response becomes a
                    // failed result without an exception.
                    int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
                } catch (IabException e) {
                    result = e.getResult();
                } catch (RemoteException e) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.toString());
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }
}
