package jp.co.talrovo.kineticlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Platform Bridge Abstract Class
 * Android固有の実装は派生クラスで実装
 */
public abstract class PlatformBridge {
    /**
     * Starts null; it is public and mutable, so any holder of the bridge may read or replace it.
     */
    public String pendingUrl = null;

    // ダウンロードコールバック
    public interface DownloadCallback {
        /**
         * Download, purchase and share callbacks all offer the same three outcomes: success, an
         * error message, or cancel.
         */
        void onSuccess();
        void onError(String message);
        void onCancel();
    }

    // 購入コールバック
    public interface PurchaseCallback {
        void onSuccess();
        void onError(String message);
        void onCancel();
    }

    // 進捗コールバック
    public interface ProgressCallback {
        /**
         * Unlike the other callbacks, success carries an int result.
         */
        void onCancel();
        void onError(String message);
        void onSuccess(int result);
    }

    // 共有コールバック
    public interface ShareCallback {
        void onSuccess();
        void onError(String message);
        void onCancel();
    }

    // パーミッションコールバック
    public interface PermissionCallback {
        void onCancel();
        void onError(String message);
        void onSuccess();
    }

    // ===== Core System =====

    /**
     * アプリをバックグラウンドに
     */
    public abstract void onBackground();

    /**
     * バージョンコードを取得
     */
    public abstract int getVersionCode();

    /**
     * 通知をキャンセル
     */
    public abstract void cancelNotification(Context context, int notificationId);

    // ===== Network =====

    /**
     * ファイルをダウンロード
     */
    public abstract void startDownload(Context context, String url, ProgressCallback callback);

    /**
     * User-Agentサフィックスを取得
     */
    public abstract String getUserAgentSuffix(String libName);

    /**
     * URLをエンコード
     */
    public abstract String getEncodedUrl(String url);

    // ===== IAP =====

    /**
     * アプリ内購入を開始
     */
    public abstract void startPurchase(Context context, String purchaseId, PurchaseCallback callback);

    /**
     * エラーメッセージを取得
     */
    public abstract String getErrorMessage(int errorType);

    // ===== Resources =====

    /**
     * ローカルファイルパスを生成
     */
    public abstract String getLocalPath(String filename);

    /**
     * 文字列リソースを取得
     */
    public abstract String getStringResource(int resId);

    // ===== Permissions =====

    /**
     * パーミッションをリクエスト
     */
    public abstract void requestPermissions(Context context, String[] permissions, PermissionCallback callback);

    // ===== Device Info =====

    /**
     * アプリがインストールされているかチェック
     */
    public abstract boolean isAppInstalled(Context context, String packageName);

    /**
     * ストアURLを取得
     */
    public abstract String getStoreUrl(String packageName);

    /**
     * Preference値を取得
     */
    public abstract String getPreferenceValue(String keyName);

    // ===== Asset =====

    /**
     * MIMEタイプを取得
     */
    public abstract String getMimeType(String assetId);

    /**
     * ファイル拡張子を取得
     */
    public abstract String getFileExtension(String filename);

    // ===== Utility =====

    /**
     * ラベルテキストを取得
     */
    public abstract String getLabelText(int type);

    /**
     * リソース名を取得
     */
    public abstract String getResourceName(int resId);

    /**
     * ダイアログを表示
     */
    public abstract void showDialog(Activity activity, String title, boolean force, DownloadCallback callback);

    /**
     * Shares content under the given title and reports the outcome through the ShareCallback.
     */
    public abstract void shareContent(Context context, String title, ShareCallback callback);

    /**
     * StartActivityForResultのコールバック処理
     */
    public abstract void handleActivityResult(Context context, int requestCode, int resultCode, Intent data);

    // ===== Google Play =====

    /**
     * 課金サービスに接続
     */
    public abstract void setup(Context context, int version);

    /**
     * 所持チェック：未所持 0、所持 1、承認済み 2 を onSuccess で返す
     */
    public abstract void checkItemInHand(Activity activity, String key, ProgressCallback callback);

    public abstract void purchaseItem(Activity activity, String key, boolean isTest, DownloadCallback callback);

    public abstract void useItem(Activity activity, String key, ShareCallback callback);

    public abstract void getItemInfo(Activity activity, String[] keys, PermissionCallback callback);

    /**
     * 購入が端末に保存されているか
     */
    public abstract boolean isItemSelected(Activity activity, String key);

    // アイテム情報・レシートの取得
    public abstract int getCount();
    public abstract String getItem(int index);
    public abstract String getItemString(String key);
    public abstract String getString(int index);
    public abstract String getFromString(String key);
    public abstract String getReason(String key);
    public abstract String getStatus(int index);
    public abstract String getOrderId(String key);
    public abstract String getYear(String key);
    public abstract String getDate(String key);
    public abstract String getPri(String key);
    public abstract String getValue(int index);

}
