// Stand-in for Play Billing's SkuDetailsParams: the Play Store billing service is not available here.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
    final List<String> skus = new ArrayList<>();
    String type;

    private SkuDetailsParams() { }
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) { params.skus.clear(); params.skus.addAll(skus); return this; }
        public Builder setType(String type) { params.type = type; return this; }
        /**
         * Unlike Play Billing, whose build throws IllegalArgumentException when the type or SKU
         * list is missing, this build checks neither.
         */
        public SkuDetailsParams build() { return params; }
    }
}
