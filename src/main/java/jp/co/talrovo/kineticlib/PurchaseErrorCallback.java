/*
 * Listener for PurchaseRetryCallback's error dialog. onPositive ends the purchase with
 * JniOnEndPurchase(11) under the engine lock, and onNegative does nothing.
 */
package jp.co.talrovo.kineticlib;

import app.ui.ConfirmDialogFragment;

class PurchaseErrorCallback implements ConfirmDialogFragment.ConfirmListener {
    final PurchaseRetryCallback retry;

    PurchaseErrorCallback(PurchaseRetryCallback aRetry) {
        this.retry = aRetry;
    }

    @Override
    public void onPositive() {
        synchronized (this.retry.owner.engine.lock) {
            this.retry.owner.engine.nativeInterface.JniOnEndPurchase(11);
        }
    }

    @Override
    public void onNegative() {}
}
