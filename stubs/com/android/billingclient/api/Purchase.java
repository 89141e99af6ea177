// Stand-in for Google Play Billing (a billing service no registry here serves): a purchase, PURCHASED and not acknowledged.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mProductId;
    private final String mPurchaseToken;

    Purchase(String originalJson, String signature, String orderId, String productId, String purchaseToken) {
        mOriginalJson = originalJson;
        mSignature = signature;
        mOrderId = orderId;
        mProductId = productId;
        mPurchaseToken = purchaseToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(mProductId);
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    /**
     * The state here and the acknowledgement below are fixed; Play Billing reads both from the
     * purchase JSON, so pending or acknowledged purchases can occur there.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return false;
    }
}
