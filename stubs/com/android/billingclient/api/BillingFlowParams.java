// Stand-in for Google Play Billing (a billing service no registry here serves): what to buy.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    private final String mProductId;

    private BillingFlowParams(String productId) {
        mProductId = productId;
    }

    String getProductId() {
        return mProductId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String mProductId;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mProductId = skuDetails.getSku();
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            // Only the first entry's product id is kept here, and an empty list throws
            // IndexOutOfBoundsException; Play Billing keeps the whole list.
            mProductId = list.get(0).mProductDetails.getProductId();
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(mProductId);
        }
    }

    public static class ProductDetailsParams {
        private final ProductDetails mProductDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            mProductDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private ProductDetails mProductDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                mProductDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(mProductDetails);
            }
        }
    }
}
