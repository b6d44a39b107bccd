/*
 * Handles the ownership check that startMarketPurchase starts, and reports the end through
 * JniOnEndPurchase. An owned item is recorded with saveOldPurchase and ends with 10. An item not
 * owned is bought through purchaseItem with PurchaseRetryCallback. A cancel ends with 12, and an
 * error shows a confirm dialog whose OK ends with 11 through PurchaseDialogCallback. skipCleanup
 * holds the need_progress flag that is passed to dismissMarketProgress.
 */
package jp.co.talrovo.kineticlib;

import app.ui.ConfirmDialogFragment;

class PurchaseCallback implements MarketCallbacks.CheckCallback {

    final KineticEngine engine;
    final boolean skipCleanup;
    final String itemName;

    PurchaseCallback(
        KineticEngine aEngine,
        boolean aSkipCleanup,
        final String aItemName
    ) {
        this.engine = aEngine;
        this.skipCleanup = aSkipCleanup;
        this.itemName = aItemName;
    }

    @Override
    public void onCancel() {
        this.engine.dismissMarketProgress(this.skipCleanup);
        synchronized (this.engine.lock) {
            this.engine.nativeInterface.JniOnEndPurchase(12);
        }
    }

    @Override
    public void onError(int code, String message) {
        this.engine.dismissMarketProgress(this.skipCleanup);
        ConfirmDialogFragment
            .newInstance(KineticConfig.appTitle, message, "OK")
            .showWithListener(
                this.engine.activity.getFragmentManager(),
                "purchase_item",
                new PurchaseDialogCallback(this)
            );
    }

    @Override
    public void onResult(boolean is_item_in_hand) {
        if (is_item_in_hand) {
            this.engine.dismissMarketProgress(this.skipCleanup);
            this.engine.marketHelper.saveOldPurchase(this.engine.activity, this.itemName);
            synchronized (this.engine.lock) {
                this.engine.nativeInterface.JniOnEndPurchase(10);
            }
        } else {
            // Progress is not dismissed here; PurchaseRetryCallback does that when the purchase
            // ends.
            this.engine.marketHelper.purchaseItem(
                this.engine.activity,
                this.itemName,
                true,
                new PurchaseRetryCallback(this)
            );
        }
    }
}
