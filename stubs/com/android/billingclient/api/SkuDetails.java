// Stand-in for Google Play Billing (a billing service no registry here serves): a product of the catalogue.
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject mJson;

    SkuDetails(JSONObject json) {
        mJson = json;
    }

    public String getOriginalJson() {
        return mJson.toString();
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getTitle() {
        return mJson.optString("title");
    }

    public String getDescription() {
        return mJson.optString("description");
    }

    public String getPrice() {
        return mJson.optString("price");
    }

    public String getPriceCurrencyCode() {
        return mJson.optString("price_currency_code");
    }

    public long getPriceAmountMicros() {
        return mJson.optLong("price_amount_micros");
    }
}
