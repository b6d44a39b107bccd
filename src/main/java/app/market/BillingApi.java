/*
 * Wraps a server-side in-app item API in callback-driven calls for reading item details, reading
 * the purchase history and buying an item. Every operation first calls requestNonce with the token
 * stored in shared preferences. Inside the nonce callback it RSA-encrypts the nonce with the
 * caller's public key and sends it with the item parameters to an endpoint from DeviceIds. Each
 * response is parsed into ItemInfo or PurchaseData and handed to a callback interface. All
 * failures end in that callback's onCancelled or onError. purchaseItem chains queryItems, a
 * confirmation dialog, a second nonce request and a POST, and can fall through to a charge dialog.
 */
package app.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ConfirmDialogFragment;
import app.ui.HttpRequester;
import app.ui.Util;

/**
 * 購入情報を管理するクラスです。
 */
public abstract class BillingApi {

    //---------- インナークラス

    public static class PurchaseData {

        /** アプリ内アイテムID **/
        public String itemId;
        /** 購入情報 **/
        public String purchaseData;
        /** 署名情報 **/
        public String signature;

    }

    /**
     * Filled by parseItemList from the in_app_item_id, in_app_item_name, description and price
     * fields of one element of the server's in_app_items array.
     */
    public static class ItemInfo {

        /** アプリ内アイテムID **/
        public String itemId;
        /** アプリ内アイテム名 **/
        public String itemName;
        /** 説明 **/
        public String description;
        /** 価格 **/
        public int price;

    }

    //---------- インターフェース

    public interface ItemQueryCallback {
        /**
         * Called once per query with a single ItemInfo, even when the server returns several
         * items.
         */
        void onItemsLoaded(ItemInfo info);
        void onCancelled();
        void onError(int code, String msg);
    }

    /**
     * onHistoryLoaded receives the list built up across every page of the history, not only the
     * last response.
     */
    public interface PurchaseHistoryCallback {
        void onHistoryLoaded(ArrayList<PurchaseData> purchaseDatum);
        void onCancelled();
        void onError(int code, String msg);
    }

    /**
     * onPurchased fires only when the purchase response has no error field; the
     * insufficient-points path ends in onCancelled whichever button the user picks.
     */
    public interface PurchaseCallback {
        void onPurchased();
        void onCancelled();
        void onError(int code, String msg);
    }

    //---------- ロジック

    public interface NonceCallback {
        /**
         * onError carries only a message; every caller wraps it as error code 0 when forwarding it
         * to its own callback.
         */
        void onNonceReceived(String nonce);
        void onCancelled();
        void onError(String msg);
    }

    /**
     * Every request and purchase step in this class logs through this one tag, so its output can
     * be filtered as a group.
     */
    public static void log(String message) {
        Util.logWithTag("[VAAnigemaLibLogin2]", message);
    }

    /**
     * アイテムアイテム情報を取得します。
     *
     * @param activity
     *            アクティビティ
     * @param showHourglass
     *            処理中は、ハングラスを表示する場合は true、 表示しない場合は falseを指定します。
     * @param publicKey
     *            nonce の暗号化用の公開鍵（文字列）を指定します。
     * @param itemId
     *            アプリ内アイテムID を指定します。
     * @param callback
     *            callback.onItemsLoaded() - アイテム情報の取得）
     *            callback.onCancelled() - ユーザーキャンセル
     *            callback.onError(code, msg) - エラー
     */
    public static void queryItems(
            final Activity activity,
            final boolean showHourglass,
            final String publicKey,
            final String itemId,
            final ItemQueryCallback callback) {
        // The token is read once and sent as the Iai-Authorization header on both the nonce
        // request and the item request; it is an empty string when no token has been stored.
        final String iaiToken = getIaiToken(activity);

        // 有効なnonce を取得します。
        final ArrayList<String> nonceParts = new ArrayList<>();
        // The item request is only built after a nonce arrives; a nonce cancellation or failure
        // goes straight to the caller's callback, with error code 0 for failures.
        requestNonce(activity, "アイテム情報を取得中…。", showHourglass, iaiToken, new NonceCallback() {
            @Override
            public void onNonceReceived(String nonce) {
                HttpURLConnection connection = null;
                try {
                    // nonce を公開鍵で暗号化します。
                    String param = "";
                    // The key string is base64-decoded, the nonce's bytes in the platform default
                    // charset are RSA-encrypted through Util.rsaEncrypt, and the result is
                    // base64-encoded and then URL-encoded for the query string.
                    param += "encrypt_nonce="
                            + Util.urlEncode(Util.base64Encode(Util.rsaEncrypt(Util.base64Decode(publicKey), nonce.getBytes())));
                    param += "&type=" + Util.urlEncode("inapp");
                    param += "&package_name=" + Util.urlEncode(activity.getPackageName());
                    // The array-style parameter name is URL-encoded too, so its brackets travel as
                    // percent escapes; exactly one item id is sent.
                    param += "&" + Util.urlEncode("in_app_item_ids[]") + "=" + Util.urlEncode(itemId);

                    // アイテム情報を取得します。
                    String url = DeviceIds.itemUrl + "?" + param;
                    // The parameters go in the query string of a GET request, unlike purchaseItem,
                    // which sends them as a POST body.
                    connection = (HttpURLConnection)new URL(url).openConnection();
                    connection.setRequestProperty("User-Agent", Util.libName);
                    connection.setRequestProperty("Accept-Language", "jp");
                    connection.setRequestProperty("Iai-Authorization", iaiToken);
                    connection.setRequestMethod("GET");
                    log("■API_URL_GET_ITEM GET: " + param);

                    // 処理結果を返します。
                    new HttpRequester().execute(activity, connection, null, "アイテム情報を取得中…。", showHourglass, new HttpRequester.ResponseListener() {
                        @Override
                        public void onResponse(String response) {
                            // parseItemList decides whether the caller gets onItemsLoaded or
                            // onError.
                            parseItemList(response, callback);
                        }
                        @Override
                        public void onCancelled() {
                            callback.onCancelled();
                        }
                        @Override
                        public void onError(String msg) {
                            callback.onError(0, msg);
                        }
                    });

                } catch (InvalidKeyException ex) {
                    // Each checked exception from key decoding, encryption or connection setup
                    // maps to a fixed message with code 0. IOException is caught last because
                    // MalformedURLException, ProtocolException and UnsupportedEncodingException
                    // are its subclasses, and Java rejects a subclass catch placed after its
                    // superclass.
                    callback.onError(0, "キーが不正です。");
                } catch (InvalidKeySpecException ex) {
                    callback.onError(0, "キースペックが不正です。");
                } catch (NoSuchPaddingException ex) {
                    callback.onError(0, "パディングが見つかりません。");
                } catch (BadPaddingException ex) {
                    callback.onError(0, "パディングが不正です。");
                } catch (IllegalBlockSizeException ex) {
                    callback.onError(0, "ブロックサイズが不正です。");
                } catch (NoSuchAlgorithmException ex) {
                    callback.onError(0, "アルゴリズムが見つかりません。");
                } catch (UnsupportedEncodingException ex) {
                    callback.onError(0, "サポートされていないエンコーディング形式です。");
                } catch (MalformedURLException ex) {
                    callback.onError(0, "URL が不正です。");
                } catch (ProtocolException ex) {
                    callback.onError(0, "非対応のプロトコルです。");
                } catch (IOException ex) {
                    callback.onError(0, "IO エラーです。" + ex.toString());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            @Override
            public void onCancelled() {
                callback.onCancelled();
            }

            @Override
            public void onError(String msg) {
                callback.onError(0, msg);
            }
        });
    }

    /**
     * Sends a GET to DeviceIds.nonceUrl with the token header and passes the body to parseNonce.
     * message and isForeground only control the progress display inside HttpRequester. Setup
     * exceptions are reported through callback.onError before any request is made.
     */
    public static void requestNonce(final Activity activity, final String message, boolean isForeground, final String iaiToken, final NonceCallback callback) {
        HttpURLConnection connection = null;
        try {
            // nonce を取得します。
            connection = (HttpURLConnection)new URL(DeviceIds.nonceUrl).openConnection();
            connection.setRequestProperty("User-Agent", Util.libName);
            connection.setRequestProperty("Accept-Language", "jp");
            connection.setRequestProperty("Iai-Authorization", iaiToken);
            connection.setRequestMethod("GET");
            log(DeviceIds.nonceUrl + " ■API_URL_GET_NONCE; ");

            // 処理結果を返します。
            new HttpRequester().execute(activity, connection, null, message, isForeground, new HttpRequester.ResponseListener() {
                @Override
                public void onResponse(String response) {
                    // parseNonce calls onNonceReceived on success, so the caller's next request
                    // starts from inside this response handler.
                    parseNonce(activity, response, callback);
                }
                @Override
                public void onCancelled() {
                    callback.onCancelled();
                }
                @Override
                public void onError(String msg) {
                    callback.onError(msg);
                }
            });

        } catch (UnsupportedEncodingException ex) {
            // Same exception-to-message mapping as the other request methods, but message-only,
            // because NonceCallback.onError has no code.
            callback.onError("サポートされていないエンコーディング形式です。");
        } catch (MalformedURLException ex) {
            callback.onError("URL が不正です。");
        } catch (ProtocolException ex) {
            callback.onError("非対応のプロトコルです。");
        } catch (IOException ex) {
            callback.onError("IO エラーです。" + ex.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * アイテムの購入情報を取得します。
     *
     * @param activity
     *            アクティビティ
     * @param showHourglass
     *            処理中は、ハングラスを表示する場合は true、 表示しない場合は falseを指定します。
     * @param publicKey
     *            nonce の暗号化用の公開鍵（文字列）を指定します。
     * @param callback
     *            callback.onHistoryLoaded(purchaseDatum) - 購入情報の取得）
     *            callback.onCancelled() - ユーザーキャンセル
     *            callback.onError(code, msg) - エラー
     */
    public static void queryPurchaseHistory(
            final Activity activity,
            final boolean showHourglass,
            final String publicKey,
            final PurchaseHistoryCallback callback) {
        final String iaiToken = getIaiToken(activity);

        // 有効なnonce を取得します。
        final ArrayList<PurchaseData> purchases = new ArrayList<>();
        // One nonce serves every page of the history; the purchases list starts empty and is
        // shared by all page requests until it is delivered.
        requestNonce(activity, "アイテムの購入情報を取得中…。", showHourglass, iaiToken, new NonceCallback() {
            @Override
            public void onNonceReceived(String nonce) {
                // A null continuation token makes fetchPurchasedItems request the first page.
                fetchPurchasedItems(activity, "アイテムの購入情報を取得中…。", showHourglass, publicKey, iaiToken, nonce, null, purchases, callback);
            }

            @Override
            public void onCancelled() {
                callback.onCancelled();
            }

            @Override
            public void onError(String msg) {
                callback.onError(0, msg);
            }
        });
    }

    /**
     * Requests one page of purchased items. parsePurchaseHistory calls back into this method with
     * the server's continuation token for each further page. Every page re-encrypts the same nonce
     * and appends to the same purchases list.
     */
    public static void fetchPurchasedItems(
            final Activity activity,
            final String message,
            final boolean isForeground,
            final String publicKey,
            final String iaiToken,
            final String nonce,
            String continuationToken,
            final ArrayList<PurchaseData> purchases,
            final PurchaseHistoryCallback callback) {
        HttpURLConnection connection = null;
        try {
            // nonce を公開鍵で暗号化します。
            String param = "";
            param += "encrypt_nonce="
                    + Util.urlEncode(Util.base64Encode(Util.rsaEncrypt(Util.base64Decode(publicKey), nonce.getBytes())));
            param += "&package_name=" + Util.urlEncode(activity.getPackageName());
            param += "&type=" + Util.urlEncode("inapp");
            // The continuation_token parameter is only added for follow-up pages; the first
            // request omits it.
            if (continuationToken != null) {
                param += "&continuation_token=" + Util.urlEncode(continuationToken);
            }

            // アイテムの購入情報を取得します。
            String url = DeviceIds.purchaseHistoryUrl + "?" + param;
            connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setRequestProperty("User-Agent", Util.libName);
            connection.setRequestProperty("Accept-Language", "jp");
            connection.setRequestProperty("Iai-Authorization", iaiToken);
            connection.setRequestMethod("GET");
            log("■API_URL_CHECK_PURCHASE_ITEM GET: " + param);

            // 処理結果を返します。
            new HttpRequester().execute(activity, connection, null, message, isForeground, new HttpRequester.ResponseListener() {
                @Override
                public void onResponse(String response) {
                    // Every value the next page request needs is passed through, so the pagination
                    // loop keeps no state outside these arguments.
                    parsePurchaseHistory(activity, message, isForeground, publicKey, iaiToken, nonce, purchases, response, callback);
                }
                @Override
                public void onCancelled() {
                    callback.onCancelled();
                }
                @Override
                public void onError(String msg) {
                    callback.onError(0, msg);
                }
            });

        } catch (InvalidKeyException ex) {
            callback.onError(0, "キーが不正です。");
        } catch (InvalidKeySpecException ex) {
            callback.onError(0, "キースペックが不正です。");
        } catch (NoSuchPaddingException ex) {
            callback.onError(0, "パディングが見つかりません。");
        } catch (BadPaddingException ex) {
            callback.onError(0, "パディングが不正です。");
        } catch (IllegalBlockSizeException ex) {
            callback.onError(0, "ブロックサイズが不正です。");
        } catch (NoSuchAlgorithmException ex) {
            callback.onError(0, "アルゴリズムが見つかりません。");
        } catch (UnsupportedEncodingException ex) {
            callback.onError(0, "サポートされていないエンコーディング形式です。");
        } catch (MalformedURLException ex) {
            callback.onError(0, "URL が不正です。");
        } catch (ProtocolException ex) {
            callback.onError(0, "非対応のプロトコルです。");
        } catch (IOException ex) {
            callback.onError(0, "IO エラーです。" + ex.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * アイテムを購入します。
     *
     * @param activity
     *            アクティビティ
     * @param showHourglass
     *            処理中は、ハングラスを表示する場合は true、 表示しない場合は falseを指定します。
     * @param title
     *            購入確認などでユーザーに表示するタイトルを指定します。
     * @param publicKey
     *            nonce の暗号化用の公開鍵（文字列）を指定します。
     * @param itemId
     *            アプリ内アイテムID を指定します。
     * @param callback
     *            callback.onPurchased() - 購入済み）
     *            callback.onCancelled() - ユーザーキャンセル
     *            callback.onError(code, msg) - エラー
     */
    public static void purchaseItem(
            final Activity activity,
            final boolean showHourglass,
            final String title,
            final String publicKey,
            final String itemId,
            final PurchaseCallback callback) {
        // The same stored token authorizes the item lookup, the second nonce request and the
        // purchase POST.
        final String iaiToken = getIaiToken(activity);

        // The item is looked up first so the confirmation can show its name and price. This lookup
        // consumes its own nonce, and a fresh one is requested after the user confirms.
        queryItems(activity, showHourglass, publicKey, itemId, new ItemQueryCallback() {
            @Override
            public void onItemsLoaded(ItemInfo info) {
                // The prompt is built from the looked-up item; for example, itemName "Gem" and
                // price 120 give "Gem（￥120）を購入しますか？".
                ConfirmDialogFragment.newInstanceWithNegative(title,
                        info.itemName + "（￥" + info.price + "）を購入しますか？",
                        "はい",
                        "キャンセル")
                        .showWithListener(activity.getFragmentManager(), "purchase_item()", new ConfirmDialogFragment.ConfirmListener() {
                            @Override
                            public void onPositive() {
                                // The nonce used by queryItems is not reused; the purchase request
                                // always waits for a new nonce obtained after the positive button.
                                requestNonce(activity, "購入処理中…。", showHourglass, iaiToken, new NonceCallback() {
                                    @Override
                                    public void onNonceReceived(String nonce) {
                                        HttpURLConnection connection = null;
                                        try {
                                            // nonce を公開鍵で暗号化します。
                                            String param = "";
                                            param += "encrypt_nonce="
                                                    + Util.urlEncode(Util.base64Encode(Util.rsaEncrypt(Util.base64Decode(publicKey), nonce.getBytes())));
                                            param += "&package_name=" + Util.urlEncode(activity.getPackageName());
                                            // The purchase takes a single item id under the
                                            // non-array name in_app_item_id, unlike the bracketed
                                            // name used by queryItems.
                                            param += "&in_app_item_id=" + Util.urlEncode(itemId);
                                            param += "&type=" + Util.urlEncode("inapp");
                                            param += "&developer_payload=" + Util.urlEncode("xxxxx");

                                            // アイテムを購入します。
                                            String url = DeviceIds.purchaseItemUrl;
                                            // The URL carries no query string; the parameters are
                                            // sent as the request body, which needs
                                            // setDoOutput(true) before the connection is used.
                                            connection = (HttpURLConnection)new URL(url).openConnection();
                                            connection.setRequestProperty("User-Agent", Util.libName);
                                            connection.setRequestProperty("Accept-Language", "jp");
                                            connection.setRequestProperty("Iai-Authorization", iaiToken);
                                            connection.setRequestMethod("POST");
                                            connection.setDoOutput(true);
                                            log("■API_URL_PURCHASE_ITEM POST: " + param);

                                            // 処理結果を返します。
                                            new HttpRequester().execute(activity, connection, param.getBytes(), "購入処理中…。", showHourglass, new HttpRequester.ResponseListener() {
                                                @Override
                                                public void onResponse(String response) {
                                                    // handlePurchaseResult may show a second dialog
                                                    // before the callback is finally invoked.
                                                    handlePurchaseResult(activity, title, response, callback);
                                                }
                                                @Override
                                                public void onCancelled() {
                                                    callback.onCancelled();
                                                }
                                                @Override
                                                public void onError(String msg) {
                                                    callback.onError(0, msg);
                                                }
                                            });

                                        } catch (InvalidKeyException ex) {
                                            callback.onError(0, "キーが不正です。");
                                        } catch (InvalidKeySpecException ex) {
                                            callback.onError(0, "キースペックが不正です。");
                                        } catch (NoSuchPaddingException ex) {
                                            callback.onError(0, "パディングが見つかりません。");
                                        } catch (BadPaddingException ex) {
                                            callback.onError(0, "パディングが不正です。");
                                        } catch (IllegalBlockSizeException ex) {
                                            callback.onError(0, "ブロックサイズが不正です。");
                                        } catch (NoSuchAlgorithmException ex) {
                                            callback.onError(0, "アルゴリズムが見つかりません。");
                                        } catch (UnsupportedEncodingException ex) {
                                            callback.onError(0, "サポートされていないエンコーディング形式です。");
                                        } catch (MalformedURLException ex) {
                                            callback.onError(0, "URL が不正です。");
                                        } catch (ProtocolException ex) {
                                            callback.onError(0, "非対応のプロトコルです。");
                                        } catch (IOException ex) {
                                            callback.onError(0, "IO エラーです。" + ex.toString());
                                        } finally {
                                            if (connection != null) {
                                                connection.disconnect();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled() {
                                        callback.onCancelled();
                                    }

                                    @Override
                                    public void onError(String msg) {
                                        callback.onError(0, msg);
                                    }
                                });
                            }
                            @Override
                            public void onNegative() {
                                // Declining the confirmation ends the flow as a cancellation and
                                // sends no purchase request.
                                callback.onCancelled();
                            }
                        });
            }
            @Override
            public void onCancelled() {
                callback.onCancelled();
            }
            @Override
            public void onError(int code, String msg) {
                // The code passes through unchanged, so server error codes from parseItemList
                // reach the purchase caller as they are, while local failures arrive as 0.
                callback.onError(code, msg);
            }
        });
    }

    /**
     * Reads the token from the private preferences file "VAMarketPref" under "iai_token" and
     * returns an empty string when nothing is stored; the token is only read here, never written.
     */
    public static String getIaiToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);
        return pref.getString("iai_token", "");
    }

    /**
     * An error field in the response means failure; otherwise the in_app_items array is read into
     * one ItemInfo.
     */
    private static void parseItemList(String response, ItemQueryCallback callback) {
        ItemInfo itemInfo = new ItemInfo();
        try {
            JSONObject root = new JSONObject(response);
            // error must be an int and error_description a string; if either is missing or of the
            // wrong type, a JSONException is thrown and the caller gets code 0 with the raw
            // response instead.
            if (root.has("error")) {
                int errorCode = root.getInt("error");
                String errorMsg = root.getString("error_description");
                callback.onError(errorCode, errorMsg);

            } else {
                JSONArray jsonArray = root.getJSONArray("in_app_items");
                // Every element writes into the same ItemInfo, so the callback sees the fields of
                // the last element. An empty array yields an ItemInfo with null strings and price
                // 0.
                for(int i = 0; i < jsonArray.length(); i += 1) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    itemInfo.itemId = json.getString("in_app_item_id");
                    itemInfo.itemName = json.getString("in_app_item_name");
                    itemInfo.description = json.getString("description");
                    itemInfo.price = json.getInt("price");
                }
                callback.onItemsLoaded(itemInfo);
            }
        } catch (JSONException ex) {
            // The raw response is appended to the message, so a malformed body shows up in
            // whatever the caller displays or logs.
            callback.onError(0, "受信データの解析に失敗しました。" + response);
        }
    }

    /**
     * Expects a JSON object with a string field nonce; anything else, including an error object
     * from the server, is reported as a parse failure containing the raw body.
     */
    private static void parseNonce(final Context context, String response, NonceCallback callback) {
        try {
            JSONObject root = new JSONObject(response);
            String nonce = root.getString("nonce");
            callback.onNonceReceived(nonce);

        } catch (JSONException ex) {
            callback.onError("受信データの解析に失敗しました。" + response);
        }
    }

    /**
     * Handles one page of history: it appends the page's items to the shared list and then either
     * requests the next page or delivers the full list.
     */
    private static void parsePurchaseHistory(
            Activity activity,
            String message,
            boolean isForeground,
            String publicKey,
            final String iaiToken,
            final String nonce,
            ArrayList<PurchaseData> purchases,
            String response,
            PurchaseHistoryCallback callback) {

        try {
            JSONObject root = new JSONObject(response);
            if (root.has("error")) {
                int errorCode = root.getInt("error");
                String errorMsg = root.getString("error_description");
                callback.onError(errorCode, errorMsg);

            } else {
                // Each element gets its own PurchaseData appended to the shared list. A missing
                // field aborts the whole parse with code 0, and items already collected from
                // earlier pages are not delivered.
                JSONArray jsonArray = root.getJSONArray("in_app_items");
                for(int i = 0; i < jsonArray.length(); i += 1) {
                    PurchaseData purchaseData = new PurchaseData();
                    JSONObject json = jsonArray.getJSONObject(i);
                    purchaseData.itemId = json.getString("in_app_item_id");
                    purchaseData.purchaseData = json.getString("purchase_data");
                    purchaseData.signature = json.getString("signature");
                    purchases.add(purchaseData);
                }

                // The presence of continuation_token decides between another request and delivery.
                // For example, a first page of 3 items with a token and a second page of 2 without
                // one end in onHistoryLoaded with 5 items.
                if (root.has("continuation_token")) {
                    String continuationToken = root.getString("continuation_token");
                    fetchPurchasedItems(activity, message, isForeground, publicKey, iaiToken, nonce, continuationToken, purchases, callback);
                } else {
                    callback.onHistoryLoaded(purchases);
                }
            }
        } catch (JSONException ex) {
            callback.onError(0, "受信データの解析に失敗しました。" + response);
        }
    }

    /**
     * Package-private, unlike the other parsers; it turns the purchase POST response into a
     * callback result or a follow-up dialog.
     */
    static void handlePurchaseResult(final Activity activity, final String title, String response, PurchaseCallback callback) {
        log("on_finish_purchase_item()");
        try {
            JSONObject root = new JSONObject(response);
            if (root.has("error")) {
                int errorCode = root.getInt("error");
                log("error_code = " + root.getInt("error"));
                log("error_desc = " + root.getString("error_description"));

                // 402 opens the charge dialog instead of reporting an error, 403 replaces the
                // server text with a fixed already-owned message, and any other code passes the
                // server's description through.
                if (errorCode == 402) {
                    // 所持ポイントが足りない。
                    showChargeDialog(activity, title, callback);

                } else if (errorCode == 403) {
                    // 既に所持している。
                    callback.onError(root.getInt("error"), "既に所持しているアイテムです。");

                } else {
                    callback.onError(root.getInt("error"), root.getString("error_description"));
                }

            } else {
                // Both inapp_purchase_data and inapp_data_signature must be present; if either is
                // missing, the resulting JSONException reports onError with code 0 rather than
                // onPurchased. The values are only logged.
                log("purchase_data=" + root.getString("inapp_purchase_data") + ", signature=" + root.getString("inapp_data_signature"));
                callback.onPurchased();
            }
        } catch (JSONException ex) {
            callback.onError(0, "受信データの解析に失敗しました。" + response);
        }
    }

    /**
     * Offers to open the store page when points run short; both buttons end the purchase flow
     * through onCancelled.
     */
    private static void showChargeDialog(final Activity activity, final String title, final PurchaseCallback callback) {
        ConfirmDialogFragment.newInstanceWithNegative(
                title,
                "ポイントが足りません！チャージを行いますか？",
                "チャージ画面へ",
                "キャンセル")
                .showWithListener(activity.getFragmentManager(), "purchase_item()", new ConfirmDialogFragment.ConfirmListener() {
                    @Override
                    public void onPositive() {
                        // The purchase is reported as cancelled before the store opens, so the
                        // caller's callback completes even though the user leaves for the store.
                        callback.onCancelled();

                        // new Handler() binds to the current thread's Looper, so startActivity
                        // runs in a later message, after this dialog listener has returned.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // DeviceIds.storeUrl is opened with ACTION_VIEW, so whichever
                                // installed activity handles that URI shows the charge screen.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DeviceIds.storeUrl));
                                activity.startActivity(intent);
                            }
                        });
                    }
                    @Override
                    public void onNegative() {
                        callback.onCancelled();
                    }
                });
    }

}
