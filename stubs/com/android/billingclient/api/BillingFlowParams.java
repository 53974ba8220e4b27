// Stand-in for Google Play Billing's BillingFlowParams; no store on this build.
package com.android.billingclient.api;

public final class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams params) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

    public static final class SubscriptionUpdateParams {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            public Builder setOldPurchaseToken(String oldPurchaseToken) {
                return this;
            }

            public SubscriptionUpdateParams build() {
                return new SubscriptionUpdateParams();
            }
        }
    }
}
