/*
 * Static settings of the market client: the endpoint URLs and the download chunk size are public
 * and writable, so every reader sees the last value assigned. getDeviceId hands off to
 * Util.deviceId and passes its NoSuchAlgorithmException on to the caller.
 */
package app.market;

import android.app.Activity;

import java.security.NoSuchAlgorithmException;

import app.ui.Util;

/**
 * マーケットサーバーの URL 設定と端末 ID。
 * The URLs are settings; a caller may point them elsewhere before use.
 */
public class DeviceIds {

    public static String nonceUrl = "http://market.example/api/nonce";
    public static String itemUrl = "http://market.example/api/items";
    public static String purchaseHistoryUrl = "http://market.example/api/purchase_history";
    public static String purchaseItemUrl = "http://market.example/api/purchase_item";
    public static String storeUrl = "http://market.example/store";

    /** FileDownloader の Range 1 回分のバイト数。 */
    public static int CHUNK_SIZE = 1024 * 1024;

    public static String getDeviceId(Activity activity) throws NoSuchAlgorithmException {
        return Util.deviceId(activity);
    }

}
