/*
 * Parses the purchase JSON once in the constructor and keeps the raw text and the signature
 * unchanged, so they can be passed on exactly as received. Text that is not valid JSON throws
 * JSONException, and the object is not created.
 */
package jp.belmeria.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase, read from the store's purchase-data JSON, with the store's signature of it. */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Missing fields do not throw: absent strings read as empty and absent numbers as 0.
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mToken = o.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase:" + mOriginalJson;
    }
}
