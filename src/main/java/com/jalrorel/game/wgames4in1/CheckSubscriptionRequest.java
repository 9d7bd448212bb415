package com.jalrorel.game.wgames4in1;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * CHECK_BILLING_SUPPORTED request for subscriptions (API version 2, item type "subs"). Answered in
 * the response bundle like CheckSupportRequest, so the callback is set here; a missing code counts
 * as RESULT_ERROR.
 */
final class CheckSubscriptionRequest extends BillingRequest {

    public CheckSubscriptionRequest(BillingService service) {
        super(service, -1);
    }

    @Override
    protected long submit() throws RemoteException {
        Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
        request.putInt("API_VERSION", 2);
        request.putString("ITEM_TYPE", "subs");
        Bundle response = BillingService.marketService.sendBillingRequest(request);
        setCallback(BillingResponseCode.fromCode(
                response.getInt("RESPONSE_CODE", BillingResponseCode.RESULT_ERROR.ordinal())));
        return RequestConstants.noRequestId;
    }
}
