/*
 * Billing results, indexed by their declaration order.
 */
package com.jalrorel.game.wgames4in1;

public enum BillingResponseCode {
    RESULT_OK,
    RESULT_USER_CANCELED,
    RESULT_SERVICE_UNAVAILABLE,
    RESULT_BILLING_UNAVAILABLE ,
    RESULT_ITEM_UNAVAILABLE ,
    RESULT_DEVELOPER_ERROR,
    RESULT_ERROR;

    public static BillingResponseCode fromCode(int i) {
        BillingResponseCode[] responseCodes = BillingResponseCode.values();
        // Codes map to ordinals, so 3 gives RESULT_BILLING_UNAVAILABLE and 7 or -1 gives
        // RESULT_ERROR. Reordering the constants changes the mapping.
        if (i < 0 || i >= responseCodes.length) {
            return RESULT_ERROR;
        }
        return responseCodes[i];
    }
}
