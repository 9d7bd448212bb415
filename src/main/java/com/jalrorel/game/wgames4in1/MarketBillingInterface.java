package com.jalrorel.game.wgames4in1;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The market's in-app billing service interface (descriptor
 * "com.android.vending.billing.IMarketBillingService"): one call that takes a request bundle and
 * answers with a response bundle.
 */
public interface MarketBillingInterface extends IInterface {
    Bundle sendBillingRequest(Bundle request) throws RemoteException;
}
