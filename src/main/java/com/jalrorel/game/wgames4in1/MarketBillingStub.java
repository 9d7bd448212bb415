/*
 * Server side of a Binder for the `IMarketBillingService` descriptor. The constructor registers
 * this object as the local implementation for that descriptor. `onTransact` answers descriptor
 * queries and unmarshals `FIRST_CALL_TRANSACTION` into a call to `sendBillingRequest`, which is
 * left to subclasses. Every other code goes to Binder's default handling.
 */
package com.jalrorel.game.wgames4in1;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public abstract class MarketBillingStub extends Binder implements MarketBillingInterface
{
    public MarketBillingStub()
    {
        attachInterface(this, "com.android.vending.billing.IMarketBillingService");
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException
    {
        switch(code) {
            case INTERFACE_TRANSACTION:
                reply.writeString("com.android.vending.billing.IMarketBillingService");
                return true;
        	case FIRST_CALL_TRANSACTION:
        		data.enforceInterface("com.android.vending.billing.IMarketBillingService");
        		Bundle bundleRequest;
		        // A leading int says whether a `Bundle` follows: non-zero means one is present, 0
		        // means null. The reply uses the same 1/0 marker for the response.
		        if(data.readInt() != 0) {
		            bundleRequest = Bundle.CREATOR.createFromParcel(data);
		        } else {
		            bundleRequest = null;
		        }
		        Bundle bundleResponse = sendBillingRequest(bundleRequest);
		        // Written before the result, so the caller reads an empty exception header and
		        // then the marker and bundle.
		        reply.writeNoException();
		        if(bundleResponse != null) {
		            reply.writeInt(1);
		            bundleResponse.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		        } else {
		        	reply.writeInt(0);
		        }
		        return true;
	    }
		return super.onTransact(code, data, reply, flags);
    }
}
