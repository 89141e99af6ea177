// Stand-in for Google Play Billing (a billing service no registry here serves): which products to look up.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class QueryProductDetailsParams {
    private final List<String> mProductIds;

    private QueryProductDetailsParams(List<String> productIds) {
        mProductIds = productIds;
    }

    List<String> getProductIds() {
        return mProductIds;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final List<String> mProductIds = new ArrayList<>();

        public Builder setProductList(List<Product> products) {
            mProductIds.clear();
            for (Product product : products) {
                mProductIds.add(product.mProductId);
            }
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(new ArrayList<>(mProductIds));
        }
    }

    public static class Product {
        private final String mProductId;

        private Product(String productId) {
            mProductId = productId;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String mProductId;

            public Builder setProductId(String productId) {
                mProductId = productId;
                return this;
            }

            /**
             * The type is ignored here, and build checks nothing; Play Billing keeps the type, and
             * its build throws when the id or the type is unset.
             */
            public Builder setProductType(String productType) {
                return this;
            }

            public Product build() {
                return new Product(mProductId);
            }
        }
    }
}
