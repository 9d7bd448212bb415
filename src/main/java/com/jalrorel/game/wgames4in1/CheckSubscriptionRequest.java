package com.jalrorel.game.wgames4in1;

import android.os.Bundle;

/**
 * CHECK_BILLING_SUPPORTED request for subscriptions (API version 2, item type "subs"), answered
 * like CheckSupportRequest.
 */
final class CheckSubscriptionRequest extends CheckSupportRequest {

    public CheckSubscriptionRequest(BillingService service) {
        super(service);
    }

    @Override
    Bundle makeCheckBundle() {
        Bundle request = super.makeCheckBundle();
        request.putInt("API_VERSION", 2);
        request.putString("ITEM_TYPE", "subs");
        return request;
    }
}
