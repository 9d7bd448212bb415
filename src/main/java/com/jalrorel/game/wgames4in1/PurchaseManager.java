package com.jalrorel.game.wgames4in1;

import java.util.Vector;

/**
 * Glue between the game and BillingService. init creates the service on the activity and
 * checkLicense buys a product through the market. Verified purchase state changes are collected by
 * applyPurchase and handed to the game by notifyChanged through SoundOptionHandler (PURCHASED sets
 * ad-free mode, REFUNDED clears it). Until init has run every purchase answers 0 (not bought).
 */
final class PurchaseManager {
    static PurchaseManager instance;
    static final Object lock = new Object();
    static boolean restoring;

    private static final Vector changes = new Vector();
    private static final SoundOptionHandler listener = new SoundOptionHandler();

    private final BillingService service = new BillingService();

    static void init() {
        PurchaseManager manager = new PurchaseManager();
        manager.service.attachContext(AppCtrl.activity);
        instance = manager;
    }

    /**
     * Safe to call when init never ran.
     */
    static void shutdown() {
        if (instance != null) {
            instance.service.unbindMarketService();
            instance = null;
        }
    }

    /**
     * Returns 1 when the market accepted the purchase, 0 when billing is not started or the
     * purchase could not be sent, was cancelled or failed. Blocks until the market answers, so it
     * must not run on the UI thread.
     */
    static byte checkLicense(String productId) {
        PurchaseManager manager = instance;
        if (manager == null)
            return 0;
        return (byte) (manager.service.checkPurchase(productId, null) == BillingResponseCode.RESULT_OK.ordinal() ? 1 : 0);
    }

    /**
     * Records a verified purchase for notifyChanged; one without a product id is not applied.
     */
    static boolean applyPurchase(PurchaseInfo purchase) {
        if (purchase.productId == null)
            return false;
        synchronized (lock) {
            changes.addElement(purchase);
        }
        return true;
    }

    /**
     * Hands every recorded purchase, oldest first, to the game and forgets them.
     */
    static void notifyChanged() {
        synchronized (lock) {
            for (int i = 0; i < changes.size(); i++) {
                PurchaseInfo purchase = (PurchaseInfo) changes.elementAt(i);
                listener.onOptionChanged(purchase.purchaseState.ordinal(), purchase.productId);
            }
            changes.removeAllElements();
        }
    }
}
