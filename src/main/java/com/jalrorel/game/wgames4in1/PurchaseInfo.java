package com.jalrorel.game.wgames4in1;

/**
 * One verified order from a PURCHASE_STATE_CHANGED broadcast: its product, its state and the
 * notification id to confirm (null when the market sent none).
 */
final class PurchaseInfo {
    final PurchaseState purchaseState;
    final String notificationId;
    final String productId;

    PurchaseInfo(PurchaseState purchaseState, String notificationId, String productId) {
        this.purchaseState = purchaseState;
        this.notificationId = notificationId;
        this.productId = productId;
    }
}
