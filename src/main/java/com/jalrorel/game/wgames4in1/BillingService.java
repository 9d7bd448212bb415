/*
 * Binds to the market's in-app billing service and runs billing requests against it.
 * pendingRequests holds queued requests; when the binding completes, onServiceConnected picks a
 * service interface, runs the queue head first and stops the service with the highest start id
 * handled. The synchronous helpers send a request and use waitForCallback to obtain the response
 * code, which onStart sets when a response-code broadcast matches an entry in requestsById.
 * Purchase-state broadcasts are verified, applied through PurchaseManager under its lock, and
 * their notification ids confirmed back.
 */
package com.jalrorel.game.wgames4in1;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class BillingService extends Service implements ServiceConnection {

    static LinkedList pendingRequests = new LinkedList();
    static HashMap requestsById = new HashMap();
    static MarketBillingInterface marketService;

    /**
     * Binds with an explicit package, and reports false when the bind is refused or a
     * SecurityException is thrown.
     */
    final boolean bindMarketService() {
        Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
        intent.setPackage("com.android.vending");
        try         {
            if (bindService(intent, this, Context.BIND_AUTO_CREATE))
                return true;
        }
        catch ( SecurityException ex ) {
        }
        return false;
    }

    /**
     * Logs a failed call to the market service.
     */
    static void reportError(Object error)
    {
        Log.e("BillingService", "market service call failed: " + error);
    }

    private boolean confirmNotifications(int id, String[] notifyIds)
    {
        return new ConfirmNotificationsRequest(this, id, notifyIds).runRequest(false);
    }

    /**
     * Returns 8 when the request could not be sent, 7 when no callback arrived, and otherwise the
     * ordinal of the callback's response code.
     */
    public final int checkPurchase(String productId, String payload)
    {
        int i = 8;
        PurchaseRequest request = new PurchaseRequest(this, productId, payload);
        if (request.runRequest(true))
        {
            request.waitForCallback();
            if(request.callback == null)
                i = 7;
            else
                i = request.callback.ordinal();
        }
        return i;
    }

    public final void attachContext(Context context) {
        attachBaseContext(context);
    }

    /**
     * Supported only when the request was sent and its callback is exactly RESULT_OK.
     */
    public final boolean isBillingSupported() {
        boolean flag = true;
        CheckSupportRequest request = new CheckSupportRequest(this);
        if (!request.runRequest(false))
            flag = false;
        else {
            request.waitForCallback();
            if (request.callback != BillingResponseCode.RESULT_OK)
                flag = false;
        }
        return flag;
    }

    /**
     * Returns true whenever the request could be sent; the callback value is not inspected.
     */
    public final boolean isSubscriptionSupported() {
        boolean flag = true;
        CheckSubscriptionRequest request = new CheckSubscriptionRequest(this);
        if (!request.runRequest(false))
            flag = false;
        else
            request.waitForCallback();
        return flag;
    }

    public final void unbindMarketService() {
        try {
            // unbindService throws IllegalArgumentException when the connection is not bound, so a
            // repeated unbind is harmless.
            unbindService(this);
        }
        catch ( IllegalArgumentException ex ) {
        }
    }

    public IBinder onBind(Intent paramIntent) {
        return null;
    }

    public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
        // A binder living in the same process and already of the right type is used directly; any
        // other binder is wrapped in BillingBinderProxy, and a null binder leaves marketService
        // null.
        IInterface localIInterface = paramIBinder == null
                ? null
                : paramIBinder.queryLocalInterface("com.android.vending.billing.IMarketBillingService");
        marketService = paramIBinder == null
                ? null
                : localIInterface != null && localIInterface instanceof MarketBillingInterface
                        ? (MarketBillingInterface) localIInterface
                        : new BillingBinderProxy(paramIBinder);

                // Each request is peeked before removal, so one that cannot run stays at the head
                // and is retried after the rebind. Stopping with the largest start id lets the
                // framework stop the service only when no newer start has arrived, and -1 means
                // nothing ran, so the service keeps running.
                int startID = -1;
                while (true) {
                    BillingRequest request = (BillingRequest) pendingRequests.peek();
                    if (request == null)
                        break;
                    if (!request.runIfConnected()) {
                        bindMarketService();
                        return;
                    }
                    pendingRequests.remove();
                    if (startID < request.getStartId())
                        startID = request.getStartId();
                }

        if (startID >= 0)
            stopSelf(startID);
    }

    public void onServiceDisconnected(ComponentName paramComponentName) {
        marketService = null;
    }

    public void onStart(Intent paramIntent, int paramInt) {
        String str = paramIntent.getAction();
        if ("com.example.dungeons.CONFIRM_NOTIFICATION".equals(str))
            confirmNotifications(paramInt, paramIntent.getStringArrayExtra("notification_id"));
        else if ("com.example.dungeons.GET_PURCHASE_INFORMATION".equals(str))
            new GetPurchaseInfoRequest(this, paramInt, new String[] { paramIntent.getStringExtra("notification_id") }).runRequest(false);
        else if("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(str))
            handleSignedPurchase(paramInt, paramIntent.getStringExtra("inapp_signed_data"), paramIntent.getStringExtra("inapp_signature"));
        else if ("com.android.vending.billing.RESPONSE_CODE".equals(str)) {
            // A missing request_id becomes -1 and a missing response_code becomes RESULT_ERROR.
            // The id is removed whether or not a request matched, so each response reaches its
            // request at most once.
            long requestId = paramIntent.getLongExtra("request_id", -1L);
            BillingResponseCode responseCode = BillingResponseCode.fromCode(
                    paramIntent.getIntExtra("response_code", BillingResponseCode.RESULT_ERROR.ordinal()));
            BillingRequest request = (BillingRequest) requestsById.get(Long.valueOf(requestId));
            if (request != null)
                request.setCallback(responseCode);
            requestsById.remove(Long.valueOf(requestId));
        }
    }
    
    private void handleSignedPurchase(int paramInt, 
            String paramString1, 
            String paramString2) {
        ArrayList localArrayList = PurchaseParser.verify(paramString1, paramString2); 
        if (localArrayList != null)        {
            synchronized (PurchaseManager.lock) {
                // Only purchases that applyPurchase accepts and that carry a notification id are
                // confirmed. Listeners are notified whenever the verified list has any entry, even
                // if none of them applied.
                boolean bool = false;
                ArrayList localArrayList2 = new ArrayList();
                Iterator localIterator = localArrayList.iterator();
                while (localIterator.hasNext()) {
                    PurchaseInfo localo = (PurchaseInfo) localIterator.next();
                    bool = true;
                    if ((!PurchaseManager.applyPurchase(localo)) || (localo.notificationId == null))
                        continue;
                    localArrayList2.add(localo.notificationId);
                }
                if (!localArrayList2.isEmpty()) {
                    confirmNotifications(paramInt,
                            (String[]) localArrayList2
                                    .toArray(new String[localArrayList2.size()]));
                }
                if (bool)
                    PurchaseManager.notifyChanged();
            }
        }
    }
}
