/*
 * Base for billing requests sent to BillingService's market service. runRequest first tries
 * runIfConnected. If the service is not yet bound, it queues the request in pendingRequests,
 * starts binding and briefly polls for the queue to empty. Subclasses build their payload with
 * makeRequestBundle and send it in submit. The result later arrives through setCallback, and
 * waitForCallback blocks until that happens.
 */
package com.jalrorel.game.wgames4in1;

import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;

abstract class BillingRequest
{
  protected BillingResponseCode callback;
  private long requestId;
  private BillingService service;
  private final int startId;

  public BillingRequest(BillingService service, int startId)
  {
    this.service = service;
    this.callback = null;
    this.startId = startId;
  }

  protected static void checkResponseCode(Bundle response)
  {
    // The code read from RESPONSE_CODE is only passed to fromCode, and the returned value is
    // discarded.
    BillingResponseCode.fromCode(response.getInt("RESPONSE_CODE"));
  }

  public final int getStartId()
  {
    return this.startId;
  }

  protected final Bundle makeRequestBundle(String paramString)
  {
    Bundle localBundle = new Bundle();
    localBundle.putString("BILLING_REQUEST", paramString);
    localBundle.putInt("API_VERSION", 1);
    localBundle.putString("PACKAGE_NAME", this.service.getPackageName());
    return localBundle;
  }

  protected void onRemoteException(RemoteException e)
  {
    // After this, runIfConnected returns false.
    BillingService.reportError(null);
  }

  protected void setCallback(BillingResponseCode code)
  {
    this.callback = code;
  }

  public final boolean runRequest(boolean paramBoolean)
  {
    if (runIfConnected())
      return true;
    // The request waits in the queue to be sent once the service connects.
    BillingService.pendingRequests.add(this);
    if (this.service.bindMarketService())
    {
      // wait at most 50 * 50 ms for the queued requests to be sent
      int attempts = 0;
      while (BillingService.pendingRequests.size() > 0 && attempts++ < 50)
        SystemClock.sleep(50L);
      return true;
    }
    // Binding failed, so the queued entry is dropped. This is the request just added only if
    // nothing else was queued after it.
    BillingService.pendingRequests.removeLast();
    return false;
  }

  public final boolean runIfConnected()
  {
    if (BillingService.marketService != null)
    {
      try
      {
        this.requestId = submit();
        // Only non-negative ids from submit are tracked in requestsById, yet true is still
        // returned for a negative one.
        if (this.requestId >= 0L)
          BillingService.requestsById.put(this.requestId, this);
        return true;
      }
      catch (RemoteException localRemoteException)
      {
        onRemoteException(localRemoteException);
      }
    }
    return false;
  }

  public final void waitForCallback()
  {
    // Blocks the calling thread with 200 ms polls and no timeout until setCallback runs on another
    // thread.
    while (this.callback == null)
      SystemClock.sleep(200L);
  }

  protected abstract long submit()
    throws RemoteException;
}
