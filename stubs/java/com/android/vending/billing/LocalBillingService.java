// Stand-in for the Google Play billing service (not served by any registry): a local IInAppBillingService with an
// empty catalogue that owns nothing. Nothing can be bought through it: getBuyIntent answers ITEM_UNAVAILABLE (or
// ITEM_ALREADY_OWNED). Only a test's own calls add a product (addProduct) or record a purchase (recordPurchase).
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalBillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final Map<String, String> prices = new LinkedHashMap<String, String>();
    // sku -> purchase token
    private static final Map<String, String> purchases = new LinkedHashMap<String, String>();

    public static synchronized void addProduct(String sku, String price) {
        prices.put(sku, price);
    }

    public static synchronized void recordPurchase(String sku) {
        purchases.put(sku, "token." + sku + "." + System.currentTimeMillis());
    }

    public static synchronized void reset() {
        prices.clear();
        purchases.clear();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // This stub answers OK for every API version and type, unlike Google Play, which reports
        // billing unavailable for ones it does not support.
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        synchronized (LocalBillingService.class) {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (prices.containsKey(sku)) {
                    details.add(json("productId", sku, "type", type, "price", prices.get(sku)));
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        synchronized (LocalBillingService.class) {
            // Here no purchase can start: the code is always item unavailable or already owned.
            // Google Play instead gives OK with a BUY_INTENT for an available product.
            result.putInt("RESPONSE_CODE", purchases.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_ITEM_UNAVAILABLE);
        }
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        synchronized (LocalBillingService.class) {
            for (Map.Entry<String, String> purchase : purchases.entrySet()) {
                skus.add(purchase.getKey());
                data.add(json("packageName", packageName, "productId", purchase.getKey(),
                        "purchaseToken", purchase.getValue()));
                // Signatures are empty strings here, whereas Google Play signs each purchase's
                // data.
                signatures.add("");
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (LocalBillingService.class) {
            return purchases.values().remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
        }
    }

    private static String json(String... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }
}
