/*
 * Purchase outcomes indexed by ordinal. `fromIndex` maps any index outside 0..2, such as -1 or 5,
 * to `CANCELED`.
 */
package com.jalrorel.game.wgames4in1;

public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED;

    public static PurchaseState fromIndex(int i) {
        PurchaseState[] values = values();
        if (i < 0 || i >= values.length) {
            return CANCELED;
        }
        return values[i];
    }
}
