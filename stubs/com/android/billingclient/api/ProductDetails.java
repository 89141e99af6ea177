// Stand-in for Google Play Billing (a billing service no registry here serves): a product of the catalogue.
package com.android.billingclient.api;

import org.json.JSONObject;

public class ProductDetails {
    private final JSONObject mJson;

    ProductDetails(JSONObject json) {
        mJson = json;
    }

    public String getProductId() {
        return mJson.optString("productId");
    }

    public String getName() {
        return mJson.optString("name");
    }

    public String getDescription() {
        return mJson.optString("description");
    }

    /**
     * This is never null here; Play Billing gives null when the product has no one-time purchase
     * offer.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return new OneTimePurchaseOfferDetails(mJson);
    }

    public static class OneTimePurchaseOfferDetails {
        private final JSONObject mJson;

        OneTimePurchaseOfferDetails(JSONObject json) {
            mJson = json;
        }

        public String getFormattedPrice() {
            return mJson.optString("price");
        }

        public String getPriceCurrencyCode() {
            return mJson.optString("price_currency_code");
        }

        public long getPriceAmountMicros() {
            return mJson.optLong("price_amount_micros");
        }
    }
}
