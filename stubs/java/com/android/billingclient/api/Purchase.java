/* Stand-in for Google Play's billing client in this build (not on Maven Central). */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** a() order id, b() purchase state, c() purchase token, d() package name, e() skus, f() acknowledged. */
public final class Purchase
{
    public static final class PurchaseState
    {
        public static final int PURCHASED = 1;
    }

    public static final class PurchasesResult
    {
        private final BillingResult result;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult r, List<Purchase> p)
        {
            result = r;
            purchases = p;
        }

        public int getResponseCode() { return result.getResponseCode(); }
        public List<Purchase> getPurchasesList() { return purchases; }
    }

    private final String orderId;
    private final String token;
    private final String packageName;
    private final ArrayList<String> skus = new ArrayList<>();
    volatile boolean acknowledged = false;

    Purchase(String orderId, String token, String packageName, String sku)
    {
        this.orderId = orderId;
        this.token = token;
        this.packageName = packageName;
        skus.add(sku);
    }

    public String a() { return orderId; }
    /**
     * Always PURCHASED here, while Play Billing can also report PENDING for a purchase not yet
     * paid.
     */
    public int b() { return PurchaseState.PURCHASED; }
    public String c() { return token; }
    public String d() { return packageName; }
    public ArrayList<String> e() { return skus; }
    public boolean f() { return acknowledged; }
}
