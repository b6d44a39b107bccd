/* Stand-in for Google Play's billing client in this build (not on Maven Central). */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams
{
    final String purchaseToken;

    private AcknowledgePurchaseParams(String t)
    {
        purchaseToken = t;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private String purchaseToken;

        public Builder setPurchaseToken(String t)
        {
            purchaseToken = t;
            return this;
        }

        public AcknowledgePurchaseParams build()
        {
            // A missing token passes here, while Play Billing's build() throws
            // IllegalArgumentException.
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
