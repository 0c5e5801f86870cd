package jp.belmeria.googleplay.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the store reported: the app's owned purchases and the details of the queried SKUs. */
public class Inventory {
    /**
     * Both maps are keyed by SKU and filled by IabHelper.queryInventory.
     */
    final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /**
     * Returns null for a SKU whose details were not queried.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // A copy in HashMap order; changing it leaves the inventory as it was.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }
}
