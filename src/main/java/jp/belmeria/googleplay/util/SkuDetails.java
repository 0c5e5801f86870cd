/*
 * Reads a product's id and currency code from the SKU-details JSON; absent fields read as empty
 * strings, and invalid JSON throws JSONException.
 */
package jp.belmeria.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details, read from the store's SKU-details JSON. */
public class SkuDetails {
    private final String mSku;
    private final String mCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }
}
