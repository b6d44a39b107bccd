/* Stand-in for Google Play's billing client in this build (not on Maven Central). */
package com.android.billingclient.api;

public final class BillingResult
{
    private final int responseCode;

    BillingResult(int code)
    {
        responseCode = code;
    }

    public int getResponseCode()
    {
        return responseCode;
    }
}
