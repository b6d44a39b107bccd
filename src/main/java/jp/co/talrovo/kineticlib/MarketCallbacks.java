/*
 * Groups two callback interfaces, for an ownership check and a purchase, each also reporting
 * cancel and error.
 */
package jp.co.talrovo.kineticlib;

public abstract class MarketCallbacks {
    public interface CheckCallback {
        void onCancel();

        void onError(int code, String message);

        void onResult(boolean hasItem);
    }

    public interface PurchaseCallback {
        void onCancel();

        void onError(int code, String message);

        void onSuccess();
    }
}
