/* Stand-in for Google Play's billing client in this build (not on Maven Central). */
package com.android.billingclient.api;

/** One product of the catalogue: a() price, b() description, c() sku, d() title. */
public final class SkuDetails
{
    private final String sku;
    private final String title;
    private final String price;
    private final String description;

    SkuDetails(String sku, String title, String price, String description)
    {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.description = description;
    }

    public String a() { return price; }
    public String b() { return description; }
    public String c() { return sku; }
    public String d() { return title; }
}
