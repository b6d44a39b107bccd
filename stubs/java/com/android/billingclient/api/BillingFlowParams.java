/* Stand-in for Google Play's billing client in this build (not on Maven Central). */
package com.android.billingclient.api;

public final class BillingFlowParams
{
    final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails d)
    {
        skuDetails = d;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails d)
        {
            skuDetails = d;
            return this;
        }

        public BillingFlowParams build()
        {
            return new BillingFlowParams(skuDetails);
        }
    }
}
