/*
 * Listener for PurchaseCallback's error dialog. onPositive ends the purchase with
 * JniOnEndPurchase(11) under the engine lock, and onNegative does nothing.
 */
package jp.co.talrovo.kineticlib;

import app.ui.ConfirmDialogFragment;

class PurchaseDialogCallback implements ConfirmDialogFragment.ConfirmListener {
    final PurchaseCallback owner;

    PurchaseDialogCallback(PurchaseCallback aOwner) {
        this.owner = aOwner;
    }

    @Override
    public void onPositive() {
        synchronized (this.owner.engine.lock) {
            this.owner.engine.nativeInterface.JniOnEndPurchase(11);
        }
    }

    @Override
    public void onNegative() {}
}
