// Stand-in for the Play Store's in-app billing service (the store's side of IInAppBillingService).
// It answers unpaid: nothing is owned, the items asked for get their details and prices, and the buy
// intent it hands out opens a store screen that never pays.
package com.cyvevik.app.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class BillingService extends IInAppBillingService.Stub {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

    private final Context mContext;

    public BillingService(Context context) {
        mContext = context;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
            return result;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            // Prices are fixed here: 1.49 USD for remove_watermark_ad and 0.99 USD for any other
            // id. The Play Store returns the price set for each product, in the user's currency,
            // and gives no details for ids it does not know.
            long micros = sku.equals("remove_watermark_ad") ? 1490000L : 990000L;
            try {
                details.add(new JSONObject()
                        .put("productId", sku)
                        .put("type", type)
                        .put("price", String.format(java.util.Locale.US, "$%.2f", micros / 1000000.0))
                        .put("price_amount_micros", micros)
                        .put("price_currency_code", "USD")
                        .put("title", sku)
                        .put("description", sku.replace('_', ' '))
                        .toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE");
        purchase.setPackage("com.android.vending");
        purchase.putExtra("sku", sku);
        purchase.putExtra("developerPayload", developerPayload);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(mContext, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }
}
