package com.jalrorel.game.wgames4in1;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

/**
 * REQUEST_PURCHASE request for one product. The market answers with a PURCHASE_INTENT, which is
 * started from the activity to show the checkout; the outcome arrives later as a RESPONSE_CODE
 * broadcast that sets the callback. When the market refuses at once, or the checkout cannot be
 * started, the callback is set here so waitForCallback ends.
 */
final class PurchaseRequest extends BillingRequest {

    private String productId;
    private String payload;

    public PurchaseRequest(BillingService service, String productId, String payload) {
        super(service, -1);
        this.productId = productId;
        this.payload = payload;
    }

    @Override
    protected long submit() throws RemoteException {
        Bundle request = makeRequestBundle("REQUEST_PURCHASE");
        request.putString("ITEM_ID", productId);
        if (payload != null)
            request.putString("DEVELOPER_PAYLOAD", payload);
        Bundle response = BillingService.marketService.sendBillingRequest(request);
        BillingResponseCode code = BillingResponseCode.fromCode(
                response.getInt("RESPONSE_CODE", BillingResponseCode.RESULT_ERROR.ordinal()));
        PendingIntent checkout = response.getParcelable("PURCHASE_INTENT");
        if (code != BillingResponseCode.RESULT_OK || checkout == null) {
            setCallback(code != BillingResponseCode.RESULT_OK ? code : BillingResponseCode.RESULT_ERROR);
            return RequestConstants.noRequestId;
        }
        try {
            AppCtrl.activity.startIntentSender(checkout.getIntentSender(), new Intent(), 0, 0, 0);
        } catch (Exception ex) {
            setCallback(BillingResponseCode.RESULT_ERROR);
            return RequestConstants.noRequestId;
        }
        return response.getLong("REQUEST_ID", RequestConstants.noRequestId);
    }
}
