/*
 * Handles the purchase that PurchaseCallback starts for an item that is not owned. Each outcome
 * first runs dismissMarketProgress with the owner's flag. Success saves a purchase record and ends
 * with JniOnEndPurchase(10), a cancel ends with 12, and an error shows a confirm dialog whose OK
 * ends with 11 through PurchaseErrorCallback.
 */
package jp.co.talrovo.kineticlib;

import app.ui.ConfirmDialogFragment;

class PurchaseRetryCallback implements MarketCallbacks.PurchaseCallback {
    final PurchaseCallback owner;

    PurchaseRetryCallback(PurchaseCallback aOwner) {
        this.owner = aOwner;
    }

    @Override
    public void onCancel() {
        this.owner.engine.dismissMarketProgress(this.owner.skipCleanup);
        synchronized (this.owner.engine.lock) {
            this.owner.engine.nativeInterface.JniOnEndPurchase(12);
        }
    }

    @Override
    public void onError(int code, String message) {
        this.owner.engine.dismissMarketProgress(this.owner.skipCleanup);
        ConfirmDialogFragment
            .newInstance(KineticConfig.appTitle, message, "OK")
            .showWithListener(
                this.owner.engine.activity.getFragmentManager(),
                "purchase_item",
                new PurchaseErrorCallback(this)
            );
    }

    @Override
    public void onSuccess() {
        this.owner.engine.dismissMarketProgress(this.owner.skipCleanup);
        // The saved record makes getMarketStatus return 79 for this item.
        this.owner.engine.marketHelper.saveOldPurchase(
            this.owner.engine.activity,
            this.owner.itemName
        );
        synchronized (this.owner.engine.lock) {
            this.owner.engine.nativeInterface.JniOnEndPurchase(10);
        }
    }
}
