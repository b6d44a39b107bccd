/* Stand-in for Google Play's billing client in this build (not on Maven Central). */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams
{
    final List<String> skus;

    private SkuDetailsParams(List<String> s)
    {
        skus = s;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private List<String> skus = new ArrayList<>();

        public Builder setSkusList(List<String> s)
        {
            skus = new ArrayList<>(s);
            return this;
        }

        /* Every product here is in-app. */
        public Builder setType(String type)
        {
            // Ignored here; Play Billing queries only products of the type set.
            return this;
        }

        public SkuDetailsParams build()
        {
            return new SkuDetailsParams(skus);
        }
    }
}
