/*
 * Stand-in for the Google Play store behind the in-app billing service, which is not rebuilt
 * here. It answers unpaid: it owns nothing for the app, knows no SKU, and a buy ends as when the
 * buyer backs out. Only a test's own calls (addSku, addOwned, payNextBuy) change that. The host
 * binds it for the intent action that IabHelper uses; a buy intent opens PurchaseScreen, whose
 * result the host hands back to the buying activity as the system would.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInStore extends IInAppBillingService.Stub {
    static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final KeyPair keys;
    private final Map<String, String> skuDetails = new LinkedHashMap<>();
    /** Purchase token to {purchase data, signature} for what the app owns and has not consumed. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private boolean payNext;

    public StandInStore(Context context) throws GeneralSecurityException {
        this.context = context;
        // A new key is made for each store, so these signatures fail against the app's Play public
        // key, which real purchases pass.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /** A test's own call: the store sells sku, priced in currencyCode. */
    public synchronized void addSku(String sku, String currencyCode) throws JSONException {
        // Only these fields are set, while Play also sends price, title and description.
        skuDetails.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("price_currency_code", currencyCode).toString());
    }

    /** A test's own call: the app bought sku earlier and has not consumed it. */
    public synchronized void addOwned(String sku) throws GeneralSecurityException, JSONException {
        purchase(sku);
    }

    /** A test's own call: the next buy of a known SKU is paid. */
    public synchronized void payNextBuy() {
        payNext = true;
    }

    private String[] purchase(String sku) throws GeneralSecurityException, JSONException {
        String token = UUID.randomUUID().toString();
        // There is no developerPayload field, which Play puts in the purchase data.
        String data = new JSONObject().put("orderId", "GPA." + token).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        String[] bought = {data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)};
        owned.put(token, bought);
        return bought;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (skuDetails.containsKey(sku)) details.add(skuDetails.get(sku));
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        // An SKU that is owned and not consumed can be bought again here, where Play answers
        // ITEM_ALREADY_OWNED (7).
        if (!skuDetails.containsKey(sku)) return response(ITEM_UNAVAILABLE);
        Intent screen = new Intent(context, PurchaseScreen.class).putExtra("RESPONSE_CODE", USER_CANCELED);
        if (payNext) {
            payNext = false;
            try {
                String[] bought = purchase(sku);
                screen.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", bought[0])
                        .putExtra("INAPP_DATA_SIGNATURE", bought[1]);
            } catch (GeneralSecurityException | JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] bought : owned.values()) {
            try {
                skus.add(new JSONObject(bought[0]).getString("productId"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            data.add(bought[0]);
            signatures.add(bought[1]);
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    /** The store's purchase screen: it ends at once with the outcome that getBuyIntent set. */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent result = new Intent().putExtras(getIntent());
            setResult(getIntent().hasExtra("INAPP_PURCHASE_DATA") ? RESULT_OK : RESULT_CANCELED, result);
            finish();
        }
    }
}
