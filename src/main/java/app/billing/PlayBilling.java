/*
 * Wraps the Google Play Billing client behind static methods that keep the billing state in static
 * fields. initialize creates fresh caches and starts the connection, and lastResult stays null
 * until setup finishes. Each operation (item info, ownership check, purchase, acknowledge,
 * consume) runs as a new AsyncTask that rejects the call while lastResult is null, then calls the
 * client and reports through a three-method callback. Purchase queries rebuild the shared
 * receiptMap, and purchase results arrive at PurchaseListener rather than at the task that opened
 * the dialog. Confirmed ownership is saved in a private SharedPreferences file as a hashed
 * key/value pair per SKU, and that pair is removed when the item is consumed or no longer owned.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.ui.Util;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public abstract class PlayBilling
{
    /**
     * Appended to the hash input only for the stored value, so the value saved for a SKU always
     * differs from that SKU's key.
     */
    private static final String TOKEN_MARKER = "v";
    /**
     * Prefixed to both the preference key and its value, so neither is ever an empty string.
     */
    private static final String PREF_MARKER = "purchase";
    /**
     * Every read, write and removal of purchase state uses this file name with MODE_PRIVATE, so
     * all of them see the same entries.
     */
    private static final String PREF_FILE = "VAMarketPref";
    /**
     * Replaced on every connectBillingClient call; the client built there delivers purchase
     * results to this instance.
     */
    private static PlayBilling.PurchaseListener purchaseListener = null;

    /*GooglePlayへのリクエストを担うインスタンス*/
    private static BillingClient billingClient = null;
    /*接続確立時の結果（未接続の間はnull）*/
    private static BillingResult lastResult = null;
    /**
     * SKU of the latest startPurchase, kept statically because the result arrives later at the
     * shared listener; handlePurchasesUpdated reports success only if this SKU is in the rebuilt
     * receiptMap.
     */
    private static String currentSku = null;
    private static boolean consumable = false;
    /*GooglePlayアイテム情報を保持する為のリスト */
    private static ArrayList<ItemDetails> itemList = null;
    /*GooglePlayアイテム情報を保持する為の辞書 */
    private static HashMap<String,ItemDetails> itemMap = null;
    /*購入済みのレシート*/
    private static HashMap<String,PlayBilling.PurchaseRecord> receiptMap = null;
    /**
     * Set by startPurchase and used only by handlePurchasesUpdated, since PurchaseTask itself only
     * opens the dialog; a second startPurchase before the first result replaces it, so the earlier
     * caller gets no result.
     */
    private static PurchaseCallback purchaseCallback = null;
    /**
     * Saved by initialize so that the client builder and the purchase listener, which has no
     * context of its own, can reach SharedPreferences.
     */
    private static Context appContext = null;
    /**
     * アイテム情報を参照する為のストラクチャ
     */
    public static class ItemDetails
    {
        /**
         * One instance is filled per entry of an ItemInfoTask response and added to both itemList
         * and itemMap, with sku used as the map key.
         */
        public String sku;
        public String title;
        public String price;
        public String description;
    }
    /**
     * 注文情報を参照する為のストラクチャ
     */
    public static class PurchaseRecord
    {
        /**
         * Filled from a Purchase in storeReceipts; AcknowledgeTask and ConsumeTask pass
         * purchaseToken to the client to name the purchase.
         */
        public String purchaseToken;
        public String orderId;
        public String packageName;
        /**
         * Decides between ownership result 1 and 2, and whether AcknowledgeTask sends a request at
         * all.
         */
        public boolean acknowledged;
    }

    /**
     * onSuccess receives 0, 1 or 2 from OwnershipCheckTask; onError receives a readable message
     * that may end with the billing response code.
     */
    public interface OwnershipCallback
    {
        void onSuccess(int i);
        void onError(String s);
        void onCancelled();
    }

	    /**
	     * onSuccess is also called when nothing needed acknowledging, that is when the SKU is not
	     * owned or is already acknowledged.
	     */
	    public interface AcknowledgeCallback
    {
        void onSuccess();
        void onError(String s);
        void onCancelled();
    }








    /**
     * アイテム購入処理を非同期で実行する AsyncTask の構造体
     */
    public static class PurchaseTask extends AsyncTask<Void, Void, Void>
    {
        private Activity activity = null;
        private String sku = null;
        private PurchaseCallback callback = null;
        /**
         * Runs on the background thread but only starts an asynchronous SKU query and returns.
         * This task calls only onError; success or cancellation of the purchase itself reaches
         * purchaseCallback through handlePurchasesUpdated.
         */
        protected Void purchaseItem(Void... param)
        {
            Util.log("★GooglePlayBuilling: PurchaseItem: " + sku);
            // lastResult is null before onBillingSetupFinished runs and after a disconnect or
            // endConnection; only null is rejected here, not a setup result with an error code.
            if (lastResult == null)
            {
                callback.onError("アイテムの購入に失敗しました。認証が通っていません。");
                return null;
            }
            try
            {
                /* アイテム情報(SkuDetails)の取得 */
                Util.log("★アイテム情報を取得します。");
                List<String> skuList = new ArrayList<>();
                // A one-element list of in-app type, since the purchase dialog needs the
                // SkuDetails of exactly this SKU.
                skuList.add(sku);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                // The listener runs later, so the surrounding catch covers only errors thrown
                // while building or sending the query.
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener()
                {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
                    {
                        try
                        {
                            /* アイテム情報の取得結果判定 */
                            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                            {
                                callback.onError("アイテムの購入において、アイテム情報の取得に失敗しました。\nerrno=" + billingResult.getResponseCode());
                                return;
                            }
                            /* 購入ダイアログの表示 */
                            Util.log("★購入ダイアログを表示します。");
                            // Takes the first detail; an empty or null list throws here, and the
                            // catch below turns that into onError.
                            SkuDetails skuDetails = skuDetailsList.get(0);
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                            // OK here means only that the dialog could be shown; the purchase
                            // outcome is delivered to PurchaseListener.
                            int errno = billingClient.launchBillingFlow(activity, flowParams).getResponseCode();
                            if (errno != BillingClient.BillingResponseCode.OK)
                            {
                                callback.onError("アイテム購入ダイアログが表示できませんでした。\nerrno=" + errno);
                            }
                        }
                        catch(Exception e)
                        {
                            callback.onError("アイテムの購入に失敗しました。" + e.getMessage());
                        }
                    }
                });
            }
            catch(Exception e)
            {
                callback.onError("アイテムの購入に失敗しました。" + e.getMessage());
            }
            return null;
        }
        /**
         * Must be called before execute, because every path of the task, including cancellation,
         * calls the stored callback.
         */
        public void setParams(Activity a, String s, PurchaseCallback c)
        {
            activity = a;
            sku = s;
            callback = c;
        }
        @Override
        protected Void doInBackground(Void... param)
        {
            return purchaseItem(param);
        }
        @Override
        protected void onCancelled()
        {
            // Forwards AsyncTask cancellation to the caller's callback, in the same way as the
            // other tasks.
            callback.onCancelled();
        }
    }

    public interface PurchaseCallback
    {
        void onSuccess();
        void onError(String s);
        void onCancelled();
    }

    public static class AcknowledgeTask extends AsyncTask<Void, Void, Void>
    {
        private Context context = null;
        private String sku = null;
        private PlayBilling.AcknowledgeCallback callback = null;
        /**
         * Blocks on a purchase query, rebuilds receiptMap, and sends an acknowledge request only
         * when the SKU is owned and not yet acknowledged. Both "not owned" and "already
         * acknowledged" end in onSuccess without a request.
         */
        protected Void acknowledgeItem(Void... param)
        {
            Util.log("★GooglePlayBuilling: AcknowledgeItem: " + sku);
            if (lastResult == null)
            {
                callback.onError("アイテムの承認に失敗しました。認証が通っていません。");
                return null;
            }
            try
            {
                /* アイテム情報(Purchase.PurchasesResult)の取得 */
                Util.log("★アイテムの所持情報を取得します。");
                // A blocking query, which is why it runs in doInBackground; its response code is
                // checked before the list is used.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                int errno = purchasesResult.getResponseCode();
                if (errno != BillingClient.BillingResponseCode.OK)
                {
                    callback.onError("アイテムの承認処理において、アイテム情報の取得に失敗しました。\nerrno=" + errno);
                    return null;
                }
                /* 購入ステータス判定 */
                List<Purchase> purchases = purchasesResult.getPurchasesList();
                // Replaces receiptMap with purchases in the PURCHASED state, so the lookups below
                // see only this query's data.
                storeReceipts(purchases);

                if (receiptMap.containsKey(sku))
                {
                    if (!receiptMap.get(sku).acknowledged)
                    {
                        AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams.newBuilder();
                        // The token of the receipt rebuilt just above names the purchase to
                        // acknowledge.
                        params.setPurchaseToken(receiptMap.get(sku).purchaseToken);
                        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener()
                        {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                            {
                                try
                                {
                                    if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                                    {
                                        callback.onError("アイテムの承認処理において、アイテム情報の取得に失敗しました。\nerrno=" + billingResult.getResponseCode());
                                        return;
                                    }
                                    callback.onSuccess();
                                }
                                catch(Exception e)
                                {
                                    callback.onError("アイテムの承認処理に失敗しました。" + e.getMessage());
                                }
                            }
                        };
                        // Asynchronous; onSuccess is reported only after Play answers OK in the
                        // listener above.
                        billingClient.acknowledgePurchase(params.build(), listener);
                    }
                    else
                    {
                        // Already acknowledged: success without contacting Play again.
                        callback.onSuccess();
                    }
                }
                else
                {
                    // Not owned (or not in the PURCHASED state): also reported as success, so this
                    // callback alone cannot tell that case apart from a real acknowledgment.
                    callback.onSuccess();
                }
            }
            catch(Exception e)
            {
                callback.onError("アイテムの承認処理に失敗しました。" + e.getMessage());
            }
            return null;
        }
        /**
         * Must be called before execute, since the task reads sku and callback on every path.
         */
        public void setParams(Context c, String s, PlayBilling.AcknowledgeCallback ac)
        {
            context = c;
            sku = s;
            callback = ac;
        }
        @Override
        protected Void doInBackground(Void... params)
        {
            return acknowledgeItem(params);
        }
        @Override
        protected void onCancelled()
        {
            callback.onCancelled();
        }
    }

    /**
     * アイテム所持チェック処理を非同期で実行する AsyncTask の構造体
     */
    public static class OwnershipCheckTask extends AsyncTask<Void, Void, Void>
    {
        private Context context = null;
        private String sku = null;
        private OwnershipCallback callback = null;
        /**
         * Queries owned purchases asynchronously, then maps the SKU to a code and keeps
         * SharedPreferences in step. Not in receiptMap gives 0 and removes the saved record;
         * present but unacknowledged gives 1; acknowledged gives 2; both present cases write the
         * record.
         */
        protected Void checkOwnership(Void... params)
        {
            Util.log("★GooglePlayBuilling: CheckItemInHand: " + sku);
            if (lastResult == null)
            {
                callback.onError("アイテムの所持チェックに失敗しました。認証が通っていません。");
                return null;
            }
            try
            {
                /* アイテム情報(Purchase)の取得 */
                Util.log("★アイテム情報を取得します。");
                PurchasesResponseListener listener = new PurchasesResponseListener()
                {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list)
                    {
                        try
                        {
                            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                            {
                                callback.onError("アイテムの所持チェックにおいて、アイテム情報の取得に失敗しました。\nerrno=" + billingResult.getResponseCode());
                                return;
                            }
                            // Rebuilding here means later getOrderId or getPurchaseToken calls
                            // reflect this ownership check.
                            storeReceipts(list);
                            /* 購入ステータス判定 */
                            if (!receiptMap.containsKey(sku))
                            {
                                // removePurchase and savePurchaseState can throw
                                // NoSuchAlgorithmException from hashing; the catch below reports
                                // it through onError instead of a code.
                                removePurchase(context, sku);
                                callback.onSuccess(0);
                            }
                            else if(!receiptMap.get(sku).acknowledged)
                            {
                                // An unacknowledged purchase still counts as owned locally, so
                                // isPurchaseSaved becomes true for it.
                                savePurchaseState(context, sku);
                                callback.onSuccess(1);
                            }
                            else
                            {
                                savePurchaseState(context, sku);
                                callback.onSuccess(2);
                            }
                        }
                        catch(Exception e)
                        {
                            callback.onError("アイテムの所持チェックに失敗しました。" + e.getMessage());
                        }
                    }
                };
                // Uses the asynchronous query, while acknowledge and consume use the blocking one;
                // all of them rebuild the same receiptMap.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener);
            }
            catch(Exception e)
            {
                callback.onError("アイテムの所持チェックに失敗しました。" + e.getMessage());
            }
            return null;
        }
        public void setParams(Context c, String s, OwnershipCallback o)
        {
            context = c;
            sku = s;
            callback = o;
        }
        @Override
        protected Void doInBackground(Void... params)
        {
            return checkOwnership(params);
        }
        @Override
        protected void onCancelled()
        {
            callback.onCancelled();
        }
    }

    public static class ItemInfoTask extends AsyncTask<Void, Void, Void>
    {
        private String[] skus = null;
        private ItemInfoCallback callback = null;
        /**
         * Clears both caches before anything else, so while a query is pending, or after a
         * failure, getItemCount returns 0 and the getters return null.
         */
        protected Void queryItems(Void... params)
        {
            Util.log("★GooglePlayBuilling: GetItemInfo");
            itemList.clear();
            itemMap.clear();
            if (lastResult == null)
            {
                callback.onError("アイテム情報の取得に失敗しました。認証が通っていません。");
                return null;
            }
            try
            {
                /* アイテム情報(SkuDetails)の取得 */
                Util.log("★アイテム情報を取得します。");
                // A null skus array throws here, inside the try, and is reported through onError.
                List<String> skuList = new ArrayList<>(Arrays.asList(skus));
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                // The same type string as BillingClient.SkuType.INAPP used by the other queries.
                builder.setSkusList(skuList).setType("inapp");
                SkuDetailsResponseListener listener = new SkuDetailsResponseListener()
                {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
                    {
                        int errno = billingResult.getResponseCode();
                        if (errno != BillingClient.BillingResponseCode.OK)
                        {
                            callback.onError("アイテム情報の取得に失敗しました。\nerrno=" + errno);
                            return;
                        }
                        // Adds each returned detail to itemList in response order and to itemMap
                        // by sku; SKUs that Play does not return are simply absent, so the count
                        // can be smaller than skus.length.
                        for(int i=0; i< skuDetailsList.size(); i++)
                        {
                            ItemDetails one = new ItemDetails();
                            one.sku = skuDetailsList.get(i).c();
                            one.title = skuDetailsList.get(i).d();
                            one.price = skuDetailsList.get(i).a();
                            one.description = skuDetailsList.get(i).b();
                            itemList.add(one);
                            itemMap.put(one.sku, one);
                        }
                        // Called only after both caches are filled, so callers may read the
                        // getters from inside onSuccess.
                        callback.onSuccess();
                    }
                };

                billingClient.querySkuDetailsAsync(builder.build(), listener);
            }
            catch(Exception e)
            {
                callback.onError("アイテム情報の取得に失敗しました。" + e.getMessage());
            }
            return null;
        }
        public void setParams(String[] s, ItemInfoCallback c)
        {
            skus = s;
            callback = c;
        }
        @Override
        protected Void doInBackground(Void... params)
        {
            return queryItems(params);
        }
        @Override
        protected void onCancelled()
        {
            callback.onCancelled();
        }
    }

    public interface ItemInfoCallback
    {
        void onSuccess();
        void onError(String s);
        void onCancelled();
    }

    /**
     * アイテム消費を非同期で実行する AsyncTask の構造体
     */
    public static class ConsumeTask extends AsyncTask<Void, Void, Void>
    {
        private Context context = null;
        private String sku = null;
        private ConsumeCallback callback = null;
        /**
         * Blocks on a purchase query, rebuilds receiptMap, consumes the SKU's purchase token if
         * one is present, and removes the local saved record once Play confirms. A SKU that is not
         * owned reports onSuccess without a request.
         */
        protected Void consumeItem(Void... param)
        {
            Util.log("★GooglePlayBuilling: UseItem: " + sku);
            if (lastResult == null)
            {
                callback.onError("アイテムの消費に失敗しました。認証が通っていません。");
                return null;
            }

            try
            {
                /* アイテム情報(Purchase.PurchasesResult)の取得 */
                Util.log("★アイテムの所持情報を取得します。");
                // A blocking call, which is why it runs in doInBackground; a non-OK code stops
                // before receiptMap is touched.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                int errno = purchasesResult.getResponseCode();
                if (errno != BillingClient.BillingResponseCode.OK)
                {
                    callback.onError("アイテムの消費処理において、アイテム情報の取得に失敗しました。\nerrno=" + errno);
                    return null;
                }
                /* 購入ステータス判定 */
                List<Purchase> purchases = purchasesResult.getPurchasesList();

                storeReceipts(purchases);

                // Also true for purchases not in the PURCHASED state, because storeReceipts skips
                // them.
                if (!receiptMap.containsKey(sku))
                {
                    callback.onSuccess();
                }
                else
                {
                    ConsumeParams.Builder params = ConsumeParams.newBuilder();
                    // The token from the freshly rebuilt receipt names the purchase to consume.
                    params.setPurchaseToken(receiptMap.get(sku).purchaseToken);
                    ConsumeResponseListener listener = new ConsumeResponseListener()
                    {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
                        {
                            try
                            {
                                int errno = billingResult.getResponseCode();
                                if (errno != BillingClient.BillingResponseCode.OK)
                                {
                                    callback.onError("アイテムの消費処理において、アイテム情報の取得に失敗しました。\nerrno=" + errno);
                                    return;
                                }
                                // The local record is removed only after Play confirms; on a
                                // failed consume the record stays and isPurchaseSaved keeps
                                // returning true.
                                removePurchase(context, sku);
                                callback.onSuccess();
                            }
                            catch(Exception e)
                            {
                                callback.onError("アイテムの消費処理に失敗しました。" + e.getMessage());
                            }
                        }
                    };
                    // Asynchronous; the task returns right away and the callback fires from the
                    // listener.
                    billingClient.consumeAsync(params.build(), listener);
                }
            }
            catch(Exception e)
            {
                callback.onError("アイテムの消費処理に失敗しました。" + e.getMessage());
            }
            return null;
        }
        /**
         * Must be called before execute; context is needed later for removePurchase in the
         * listener.
         */
        public void setParams(Context c, String s, ConsumeCallback o)
        {
            context = c;
            sku = s;
            callback = o;
        }
        @Override
        protected Void doInBackground(Void... params)
        {
            return consumeItem(params);
        }
        @Override
        protected void onCancelled()
        {
            callback.onCancelled();
        }
    }
/////////////////////////////////////////////////////////////////////
// Get Item Status
/////////////////////////////////////////////////////////////////////
    /*特定アイテム情報を取得*/
    public static int getItemCount()
    {
        // Size of the cache from the last item-info query; initialize must have run first, because
        // itemList starts null.
        return itemList.size();
    }

    /**
     * The *BySku getters return null for any SKU that the last item-info query did not return.
     */
    public static String getItemTitleBySku(String s)
    {
        if (itemMap.containsKey(s)) { return itemMap.get(s).title; }
        return null;
    }
    public static String getItemTitle(int index)
    {
        // Bounds check: with 3 cached items, index 3 or -1 returns null instead of throwing.
        if(index < 0  || index >= itemList.size()){return null;}
        return itemList.get(index).title;
    }
    public static String getItemDescriptionBySku(String s)
    {
        if (itemMap.containsKey(s)) { return itemMap.get(s).description; }
        return null;
    }
    public static String getItemDescription(int index)
    {
        if(index < 0  || index >= itemList.size()){return null;}
        return itemList.get(index).description;
    }
    public static String getItemPriceBySku(String s)
    {
        if (itemMap.containsKey(s)) { return itemMap.get(s).price; }
        return null;
    }
    public static String getItemPrice(int index)
    {
        if(index < 0  || index >= itemList.size()){return null;}
        return itemList.get(index).price;
    }
    /**
     * Returns the argument's own value when cached and null otherwise, so it works as a presence
     * check.
     */
    public static String getItemSkuBySku(String s)
    {
        if (itemMap.containsKey(s)) { return itemMap.get(s).sku; }
        return null;
    }
    public static String getItemSku(int index)
    {
        if(index < 0  || index >= itemList.size()){return null;}
        return itemList.get(index).sku;
    }
    /**
     * The receipt getters reflect the last storeReceipts call and have entries only for purchases
     * in the PURCHASED state.
     */
    public static String getOrderId(String s)
    {
        if (receiptMap.containsKey(s))
        {
            return receiptMap.get(s).orderId;
        }
        return null;
    }
    public static String getPackageName(String s)
    {
        if (receiptMap.containsKey(s))
        {
            return receiptMap.get(s).packageName;
        }
        return null;
    }
    public static String getPurchaseToken(String s)
    {
        if (receiptMap.containsKey(s))
        {
            return receiptMap.get(s).purchaseToken;
        }
        return null;
    }

    /**
     * Results are read through the getters after the callback's onSuccess; a new task is created
     * each call because an AsyncTask instance can execute only once.
     */
    public static void queryItemInfo(Context context, String[] s, ItemInfoCallback c)
    {
        PlayBilling.ItemInfoTask task = new PlayBilling.ItemInfoTask();
        task.setParams(s, c);
        task.execute();
    }

    /**
     * アイテム状態チェック
     * 結果はコールバックに 0:未所持 / 1:未承認 / 2:承認済み
     * コンテキスト : Context
     */
    public static void checkItemOwned(Context c, String s, PlayBilling.OwnershipCallback callback)
    {
        // A new task per call, because an AsyncTask instance can execute only once.
        PlayBilling.OwnershipCheckTask task = new PlayBilling.OwnershipCheckTask();
        task.setParams(c, s, callback);
        task.execute();
    }
/////////////////////////////////////////////////////////////////////
// Purchase Action
/////////////////////////////////////////////////////////////////////
    /**
     * アイテム購入処理
     * Activity : Activity
     */
    public static void startPurchase(Activity a, String s, boolean b, PlayBilling.PurchaseCallback callback)
    {
        // Stored before the task starts, because handlePurchasesUpdated may run on a later thread
        // and needs both the SKU and the callback.
        currentSku = s;
        purchaseCallback = callback;
        consumable = b;
        PlayBilling.PurchaseTask task = new PlayBilling.PurchaseTask();
        task.setParams(a, s, callback);
        task.execute();
    }

    /**
     * True only when the stored value equals the freshly computed verify key. A missing key yields
     * the "" default, which never matches because the verify key always starts with PREF_MARKER; a
     * hashing failure also returns false.
     */
    public static boolean isPurchaseSaved(Context context, String s)
    {
        boolean result = false;
        try
        {
            SharedPreferences prefer = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            // The key and the expected value depend on Util.deviceId(ctx), so a record written
            // under one device id is not found under another.
            String log = prefer.getString( getPurchaseKey(context, s), "");
            if(log.equals(getPurchaseVerifyKey(context, s))){ result = true; }
        }
        catch(NoSuchAlgorithmException e){}
        return result;
    }

    public static void acknowledgeItem(Context c, String s, PlayBilling.AcknowledgeCallback callback)
    {
        // Each call runs its own task; the result comes through the AcknowledgeCallback.
        PlayBilling.AcknowledgeTask task = new PlayBilling.AcknowledgeTask();
        task.setParams(c, s, callback);
        task.execute();
    }


/////////////////////////////////////////////////////////////////////
// Initializing
/////////////////////////////////////////////////////////////////////
    /**
     * 初期化処理
     * コンテキスト : Context
     */
    public static void initialize(Context ctx, int sv, String key)
    {
        Util.log("★GooglePlayBuilling: StartUp");
        // Kept for the billing client builder and for saving purchase state from the listener.
        appContext = ctx;
        // Fresh caches discard results from any earlier initialize; they must exist before any
        // task or getter runs, because the fields start null.
        itemList = new ArrayList<>();
        itemMap = new HashMap<>();
        receiptMap = new HashMap<>();
        // Reset so that tasks fail with the "not authenticated" message until the new connection's
        // setup finishes.
        lastResult = null;
        /* Google Play Platformへの接続処理 */
        connectBillingClient();
    }

    /**
     * アイテム消費処理
     * コンテキスト : Context
     */
    public static void consumeItem(Context context, String s, ConsumeCallback callback)
    {
        // A new task per call; the outcome arrives at the ConsumeCallback.
        ConsumeTask task = new PlayBilling.ConsumeTask();
        task.setParams(context, s, callback);
        task.execute();
    }

    /**
     * Does nothing if there is no client. Otherwise it clears the client and lastResult, so later
     * tasks fail fast until initialize connects again.
     */
    public static void endConnection()
    {
        if (billingClient != null)
        {
            billingClient.endConnection();
            billingClient = null;
            lastResult = null;
        }
    }
/////////////////////////////////////////////////////////////////////
// Purchase Result Action
/////////////////////////////////////////////////////////////////////
    /**
     * 購入結果ハンドリング
     */
    private static void handlePurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        // Runs for every purchases update from the client, using the SKU and callback saved by the
        // latest startPurchase.
        Util.log("★GooglePlayBuilling: _OnPurchasesUpdated");
        try
        {
            int errno = billingResult.getResponseCode();
            // A user cancellation goes to onCancelled and does not touch receiptMap or the saved
            // records.
            if (errno == BillingClient.BillingResponseCode.USER_CANCELED)
            {
                purchaseCallback.onCancelled();
            }
            else if(errno == BillingClient.BillingResponseCode.OK)
            {
                // A null list is treated as empty, so the SKU lookup below fails and onError
                // reports the purchase as not complete.
                storeReceipts(purchases != null ? purchases : new ArrayList<Purchase>());
                // receiptMap keeps only PURCHASED entries, so a purchase still in the pending
                // state also takes the error branch.
                if (currentSku != null && receiptMap.containsKey(currentSku))
                {
                    // Saved before onSuccess, so isPurchaseSaved already returns true inside the
                    // callback; apply updates the in-memory preferences at once.
                    savePurchaseState(appContext, currentSku);
                    purchaseCallback.onSuccess();
                }
                else
                {
                    purchaseCallback.onError("アイテムの購入が完了していません。");
                }
            }
            else
            {
                // Any other response code is passed to the caller in the message.
                purchaseCallback.onError("アイテムの購入に失敗しました。\nerrno=" + errno);
            }
        }
        catch (Exception e)
        {
            purchaseCallback.onError("アイテムの購入に失敗しました。" + e.getMessage());
        }
    }
/////////////////////////////////////////////////////////////////////
// Utility Action
/////////////////////////////////////////////////////////////////////
    private static void savePurchaseState(Context ctx, String s) throws NoSuchAlgorithmException
    {
        // Writes key to verify value. For SKU s and device id d that is PREF_MARKER + sha256(s +
        // d) mapped to PREF_MARKER + sha256(s + d + "v").
        SharedPreferences prefer = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefer.edit();
        editor.putString(getPurchaseKey(ctx, s), getPurchaseVerifyKey(ctx, s));
        editor.apply();
    }

    public static void removePurchase(Context ctx, String s) throws NoSuchAlgorithmException
    {
        SharedPreferences prefer = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefer.edit();
        // Removes by the same derived key; removing a key that is not present leaves the file
        // unchanged.
        editor.remove(getPurchaseKey(ctx, s));
        editor.apply();
    }

    public static String getPurchaseKey(Context ctx, String s) throws NoSuchAlgorithmException
    {
        // Hashed with the device id, so the SKU does not appear as plain text in the preference
        // key.
        String key = PREF_MARKER + Util.sha256(s + Util.deviceId(ctx));
        return key;
    }

    public static String getPurchaseVerifyKey(Context ctx, String s) throws NoSuchAlgorithmException
    {
        // Differs from getPurchaseKey only by TOKEN_MARKER in the hash input, so the value cannot
        // be copied from the key.
        String key = PREF_MARKER + Util.sha256(s + Util.deviceId(ctx) + TOKEN_MARKER);
        return key;
    }
    /**
     * 購入済みの購入情報をインナークラスに格納し、レシートの辞書を作り直す。
     */
    private static void storeReceipts(List<Purchase> purchases)
    {
        Util.log("★CreateReceiptMap");
        // Cleared first, so a purchase that is no longer returned also disappears from the receipt
        // getters.
        receiptMap.clear();
        for (Purchase p : purchases)
        {
            // Only entries whose b() equals PURCHASED become receipts; all others are skipped.
            if(p.b() == Purchase.PurchaseState.PURCHASED)
            {
                PurchaseRecord purchase = new PurchaseRecord();
                purchase.purchaseToken = p.c();
                purchase.orderId = p.a();
                purchase.packageName = p.d();
                purchase.acknowledged = p.f();
                Util.log("★" + (String) p.e().get(0) + ": " + p.b());
                // Keyed by the first element of e(); a later purchase with the same key replaces
                // the earlier record.
                receiptMap.put((String) p.e().get(0), purchase);
            }
        }
    }
    /**
     * GooglePlay Billing への接続確立・インスタンス生成
     */
    private static void connectBillingClient()
    {
        // A new listener per connection, which the builder below registers for purchase updates.
        purchaseListener = new PlayBilling.PurchaseListener();
        billingClient = BillingClient.newBuilder(appContext).setListener(purchaseListener).enablePendingPurchases().build();
        /* Google Play Platformへの接続確立 */
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected()
            {
                // Clears the state and reconnects at once with a new client; tasks started before
                // setup finishes again report "not authenticated".
                lastResult = null;
                billingClient = null;
                Util.log("★GooglePlay Billing: onBillingServiceDisconnected");
                connectBillingClient();
            }
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                // Stores the result whatever its response code; the tasks check only that it is
                // non-null.
                lastResult = billingResult;
                Util.log("★GooglePlay Billing: onBillingSetupFinished");
            }
        });
    }

    /**
     * Routes every purchases update from the client to handlePurchasesUpdated.
     */
    public static class PurchaseListener implements PurchasesUpdatedListener
    {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult,
                                       List<Purchase> purchases)
        {
            handlePurchasesUpdated(billingResult, purchases);
        }
    }

    /**
     * onSuccess also fires when the SKU was not owned, so no consume request was sent.
     */
    public interface ConsumeCallback
    {
        void onSuccess();
        void onError(String s);
        void onCancelled();
    }
}
