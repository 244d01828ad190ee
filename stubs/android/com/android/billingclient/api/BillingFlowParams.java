/*
 * Stand-in for the billing service (Google Play Billing), not the real library. It answers unpaid:
 * it connects, gives details for the products asked, owns nothing, and every purchase flow ends
 * with the user-canceled code. All callbacks run on the main thread.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
