package com.jalrorel.game.wgames4in1;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * CONFIRM_NOTIFICATIONS request: tells the market that the purchases with these notification ids
 * were applied, so it stops sending them.
 */
final class ConfirmNotificationsRequest extends BillingRequest {

    private String[] notifyIds;

    public ConfirmNotificationsRequest(BillingService service, int startId, String[] notifyIds) {
        super(service, startId);
        this.notifyIds = notifyIds;
    }

    @Override
    protected long submit() throws RemoteException {
        Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
        request.putStringArray("NOTIFY_IDS", notifyIds);
        Bundle response = BillingService.marketService.sendBillingRequest(request);
        checkResponseCode(response);
        return response.getLong("REQUEST_ID", RequestConstants.noRequestId);
    }
}
