/*
 * Billing request that asks the market service to restore past transactions. Creating it sets
 * `PurchaseManager.restoring`, and only a `RESULT_OK` response clears it again. `submit` draws a
 * fresh nonce, sends it in a `RESTORE_TRANSACTIONS` bundle and returns the request id, or
 * `RequestConstants.noRequestId` when the response has none. A remote failure removes that nonce
 * through `PurchaseParser`.
 */
package com.jalrorel.game.wgames4in1;

import android.os.Bundle;
import android.os.RemoteException;

final class RestoreRequest extends BillingRequest {
    private long nonce;

    public RestoreRequest(BillingService billingService) {
        super(billingService, -1);
        PurchaseManager.restoring = true;
    }

    @Override
    protected final void onRemoteException(RemoteException remoteException) {
        super.onRemoteException(remoteException);
        PurchaseParser.removeNonce(this.nonce);
    }

    @Override
    protected final void setCallback(BillingResponseCode billingResponseCode) {
        super.setCallback(billingResponseCode);
        if (billingResponseCode == BillingResponseCode.RESULT_OK) {
            PurchaseManager.restoring = false;
        }
    }

    @Override
    protected final long submit() throws RemoteException {
        this.nonce = PurchaseParser.nextNonce();
        Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
        request.putLong("NONCE", this.nonce);
        Bundle response = BillingService.marketService.sendBillingRequest(request);
        checkResponseCode(response);
        return response.getLong("REQUEST_ID", RequestConstants.noRequestId);
    }
}
