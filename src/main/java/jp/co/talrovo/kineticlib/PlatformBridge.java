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
         * Unlike the other callbacks, this one has no success or cancel method; it reports a start
         * and then progress values.
         */
        void onStart();
        void onError(String message);
        void onProgress(int progress);
    }

    // 共有コールバック
    public interface ShareCallback {
        void onSuccess();
        void onError(String message);
        void onCancel();
    }

    // パーミッションコールバック
    public interface PermissionCallback {
        void onGranted();
        /**
         * Receives the permission string that was refused rather than a message.
         */
        void onDenied(String permission);
        void onCancel();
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

}
