/*
 * Adapts BillingApi's history query and purchase flow to the MarketCallbacks interfaces, and keeps
 * a local per-item marker in private SharedPreferences. The marker's key and value are SHA-256
 * hashes of keyPrefix, the item id, the device id and a fixed suffix, with the value's suffix
 * extending the key's. saveOldPurchase writes the marker, and hasOldPurchase recomputes it and
 * compares. Because the device id and keyPrefix feed every hash, a marker only matches on the same
 * device with the same keyPrefix, and changing either or the suffixes orphans existing markers.
 */
package jp.co.talrovo.kineticlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import app.market.BillingApi;
import app.market.DeviceIds;
import app.ui.Util;

public class MarketPurchaseHelper extends MarketCallbacks {

    /**
     * The market's public key (Base64 of its X.509 encoding) that encrypts the nonce; it also
     * prefixes the saved-purchase hashes. A setting: the default is a placeholder.
     */
    public static String keyPrefix = "MarketPublicKeyPlaceholder/example";

    /**
     * If SHA-256 is unavailable the exception is swallowed and nothing is written.
     */
    public void saveOldPurchase(final Activity activity, final String itemId) {
        try {
            String saveKey = Util.sha256(keyPrefix + itemId + DeviceIds.getDeviceId(activity) + "apurichankeyKineticAnigema_Old_PurchaseItem");
            String saveValue = Util.sha256(keyPrefix + itemId + DeviceIds.getDeviceId(activity) + "apurichankeyKineticAnigema_Old_PurchaseItem_True");

            SharedPreferences prefs = activity.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(saveKey, saveValue);
            // apply writes to disk asynchronously; reads in this process already see the new
            // entry.
            editor.apply();

        } catch (NoSuchAlgorithmException ignore) {
        }
    }

    /**
     * Removes the marker that saveOldPurchase stored for the item.
     */
    public void removeOldPurchase(final Activity activity, final String itemId) {
        try {
            String saveKey = Util.sha256(keyPrefix + itemId + DeviceIds.getDeviceId(activity) + "apurichankeyKineticAnigema_Old_PurchaseItem");
            activity.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE).edit().remove(saveKey).apply();
        } catch (NoSuchAlgorithmException ignore) {
        }
    }

    /**
     * True only when the stored string equals the recomputed value; a missing key reads as the
     * empty default, and a hashing failure returns false.
     */
    public boolean hasOldPurchase(final Activity activity, final String itemId) {


        try {
            String saveKey = Util.sha256(keyPrefix + itemId + DeviceIds.getDeviceId(activity) + "apurichankeyKineticAnigema_Old_PurchaseItem");
            String saveValue = Util.sha256(keyPrefix + itemId + DeviceIds.getDeviceId(activity) + "apurichankeyKineticAnigema_Old_PurchaseItem_True");

            SharedPreferences prefs = activity.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);
            String savedStr = prefs.getString(saveKey, "");

            if (savedStr.equals(saveValue)) {
                return true;
            }

        } catch (NoSuchAlgorithmException ignore) {
        }
        return false;
    }

    public void checkItemInHand(final Activity activity, final String itemId, final boolean requireBackground, final MarketCallbacks.CheckCallback callback) {
        // keyPrefix is also handed to the history query; cancel and error are forwarded unchanged.
        BillingApi.queryPurchaseHistory(activity, requireBackground, keyPrefix, new BillingApi.PurchaseHistoryCallback() {
            @Override
            public void onCancelled() {
                callback.onCancel();
            }

            @Override
            public void onError(int error, String message) {
                callback.onError(error, message);
            }

            @Override
            public void onHistoryLoaded(ArrayList purchases) {
                // Exact id match over the loaded purchases, each cast to BillingApi.PurchaseData.
                // The first hit reports true and stops; an empty list or no match reports false.
                for (Object purchase : purchases) {
                    if (((BillingApi.PurchaseData) purchase).itemId.equals(itemId)) {
                        callback.onResult(true);
                        return;
                    }
                }
                callback.onResult(false);
            }
        });
    }

    public void purchaseItem(final Activity activity, final String itemId, final boolean requireBackground, final PurchaseCallback callback) {
        // Passes the KineticConfig app title and keyPrefix with the item id; success only reports
        // onSuccess and does not write the saveOldPurchase marker.
        BillingApi.purchaseItem(activity, requireBackground, KineticConfig.appTitle,  keyPrefix, itemId, new BillingApi.PurchaseCallback() {
            @Override
            public void onCancelled() {
                callback.onCancel();
            }

            @Override
            public void onError(int errorType, String message) {
                callback.onError(errorType, message);
            }

            @Override
            public void onPurchased() {
                callback.onSuccess();
            }
        });
    }
}
