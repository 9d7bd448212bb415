package com.jalrorel.game.wgames4in1;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * CHECK_BILLING_SUPPORTED request. The market answers it in the response bundle, not by a
 * RESPONSE_CODE broadcast, so the callback is set here; a missing code counts as RESULT_ERROR.
 */
class CheckSupportRequest extends BillingRequest {

    public CheckSupportRequest(BillingService service) {
        super(service, -1);
    }

    /** The request bundle; CheckSubscriptionRequest adds its item type. */
    Bundle makeCheckBundle() {
        return makeRequestBundle("CHECK_BILLING_SUPPORTED");
    }

    @Override
    protected long submit() throws RemoteException {
        Bundle response = BillingService.marketService.sendBillingRequest(makeCheckBundle());
        setCallback(BillingResponseCode.fromCode(
                response.getInt("RESPONSE_CODE", BillingResponseCode.RESULT_ERROR.ordinal())));
        return RequestConstants.noRequestId;
    }
}
