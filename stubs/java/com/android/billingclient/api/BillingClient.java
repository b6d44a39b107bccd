/* Stand-in for Google Play's billing client in this build (not on Maven Central). */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Answers unpaid: the catalogue and the purchases are empty and a billing flow ends in
 * USER_CANCELED, unless a test's own call (addProduct, payNextFlow) says otherwise.
 * Listeners run on the calling thread before the call returns.
 */
public final class BillingClient
{
    public static final class SkuType
    {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode
    {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, SkuDetails> CATALOGUE = new LinkedHashMap<>();
    private static final List<Purchase> PURCHASES = new ArrayList<>();
    private static boolean nextFlowPaid = false;
    private static int orderCount = 0;

    /** For tests only: puts a product in the catalogue. */
    public static synchronized void addProduct(String sku, String title, String price, String description)
    {
        CATALOGUE.put(sku, new SkuDetails(sku, title, price, description));
    }

    /** For tests only: the next launchBillingFlow ends in a purchase. */
    public static synchronized void payNextFlow()
    {
        nextFlowPaid = true;
    }

    /** For tests only: empties the catalogue and the purchases, takes back payNextFlow. */
    public static synchronized void reset()
    {
        CATALOGUE.clear();
        PURCHASES.clear();
        nextFlowPaid = false;
    }

    private final String packageName;
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener l)
    {
        packageName = context.getPackageName();
        listener = l;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder(context);
    }

    public static final class Builder
    {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context c) { context = c; }

        public Builder setListener(PurchasesUpdatedListener l)
        {
            listener = l;
            return this;
        }

        /**
         * A no-op here, and the stub never makes pending purchases; Play Billing's build() throws
         * without this call or without a listener.
         */
        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() { return new BillingClient(context, listener); }
    }

    public void startConnection(BillingClientStateListener l)
    {
        // Always succeeds at once, and onBillingServiceDisconnected is never called, where Play
        // Billing binds to the Play service and can lose it.
        ready = true;
        l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection()
    {
        ready = false;
    }

    private BillingResult result(int code)
    {
        return new BillingResult(ready ? code : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l)
    {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class)
        {
            for (String sku : params.skus)
            {
                if (ready && CATALOGUE.containsKey(sku)) { found.add(CATALOGUE.get(sku)); }
            }
        }
        l.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        if (!ready) { return result(BillingResponseCode.OK); }
        // The activity is ignored and no purchase screen is shown, where Play Billing opens its
        // own screen over that activity.
        int code = BillingResponseCode.USER_CANCELED;
        List<Purchase> bought = null;
        synchronized (BillingClient.class)
        {
            String sku = params.skuDetails.c();
            boolean paid = nextFlowPaid;
            nextFlowPaid = false;
            for (Purchase p : PURCHASES)
            {
                if (p.e().contains(sku)) { code = BillingResponseCode.ITEM_ALREADY_OWNED; }
            }
            if (paid && code == BillingResponseCode.USER_CANCELED)
            {
                Purchase p = new Purchase("order." + (++orderCount), UUID.randomUUID().toString(), packageName, sku);
                PURCHASES.add(p);
                bought = Collections.singletonList(p);
                code = BillingResponseCode.OK;
            }
        }
        listener.onPurchasesUpdated(new BillingResult(code), bought);
        return result(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String type)
    {
        synchronized (BillingClient.class)
        {
            // The type is ignored, so every held purchase comes back, where Play Billing returns
            // only purchases of that type.
            List<Purchase> list = ready ? new ArrayList<>(PURCHASES) : new ArrayList<Purchase>();
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK), list);
        }
    }

    public void queryPurchasesAsync(String type, PurchasesResponseListener l)
    {
        Purchase.PurchasesResult r = queryPurchases(type);
        l.onQueryPurchasesResponse(new BillingResult(r.getResponseCode()), r.getPurchasesList());
    }

    /* Finds the held purchase of the token and acknowledges (or, with consume, removes) it. */
    private BillingResult settle(String token, boolean consume)
    {
        synchronized (BillingClient.class)
        {
            for (Purchase p : PURCHASES)
            {
                if (ready && p.c().equals(token))
                {
                    p.acknowledged = true;
                    if (consume) { PURCHASES.remove(p); }
                    return result(BillingResponseCode.OK);
                }
            }
        }
        return result(BillingResponseCode.ITEM_NOT_OWNED);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l)
    {
        l.onAcknowledgePurchaseResponse(settle(params.purchaseToken, false));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l)
    {
        l.onConsumeResponse(settle(params.purchaseToken, true), params.purchaseToken);
    }
}
