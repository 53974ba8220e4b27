// Stand-in for Google Play Billing's BillingFlowParams; no store on this build.
package com.android.billingclient.api;

public final class BillingFlowParams {
    private SkuDetails skuDetails;
    private SubscriptionUpdateParams subscriptionUpdateParams;

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails skuDetails;
        private SubscriptionUpdateParams subscriptionUpdateParams;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams params) {
            this.subscriptionUpdateParams = params;
            return this;
        }

        public BillingFlowParams build() {
            BillingFlowParams params = new BillingFlowParams();
            params.skuDetails = skuDetails;
            params.subscriptionUpdateParams = subscriptionUpdateParams;
            return params;
        }
    }

    public static final class SubscriptionUpdateParams {
        private String oldPurchaseToken;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String oldPurchaseToken;

            public Builder setOldPurchaseToken(String oldPurchaseToken) {
                this.oldPurchaseToken = oldPurchaseToken;
                return this;
            }

            public SubscriptionUpdateParams build() {
                SubscriptionUpdateParams params = new SubscriptionUpdateParams();
                params.oldPurchaseToken = oldPurchaseToken;
                return params;
            }
        }
    }
}
