/*
 * Asks the billing service for purchase details of the given notification ids. It tags the request
 * with a fresh nonce from PurchaseParser and removes that nonce again when the remote call throws.
 */
package com.jalrorel.game.wgames4in1;

import android.os.Bundle;
import android.os.RemoteException;

final class GetPurchaseInfoRequest extends BillingRequest {

    private String[] notifyIds;
    private long requestId;

    public GetPurchaseInfoRequest(BillingService service, int startId, String[] notifyIds) {
        super(service, startId);
        this.notifyIds = notifyIds;
    }

    @Override
    protected void onRemoteException(RemoteException e) {
        super.onRemoteException(e);
        PurchaseParser.removeNonce(requestId);
    }

    @Override
    protected long submit() throws RemoteException {
        requestId = PurchaseParser.nextNonce();
        Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
        request.putLong("NONCE", requestId);
        request.putStringArray("NOTIFY_IDS", notifyIds);
        Bundle response = BillingService.marketService.sendBillingRequest(request);
        checkResponseCode(response);
        // Returns the service's request id, or noRequestId (-1) when the response holds none.
        return response.getLong("REQUEST_ID", RequestConstants.noRequestId);
    }
}
