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
        // The descriptor must match the one checked in onTransact and written back for interface
        // queries.
        attachInterface(this, "com.android.vending.billing.IMarketBillingService");
    }

    @Override
    public boolean onTransact(int code, Parcel parcel, Parcel parcel1, int flags)
        throws RemoteException
    {
        switch(code) {
            // IBinder.INTERFACE_TRANSACTION: the reply holds only the descriptor.
            case INTERFACE_TRANSACTION:
                parcel1.writeString("com.android.vending.billing.IMarketBillingService");
                return true;
        	case FIRST_CALL_TRANSACTION:
        		parcel.enforceInterface("com.android.vending.billing.IMarketBillingService");
        		Bundle bundleRequest;
		        // A leading int says whether a Bundle follows, and 0 means null. The reply uses
		        // the same convention after writeNoException.
		        if(parcel.readInt() != 0) {
		            bundleRequest = (Bundle)Bundle.CREATOR.createFromParcel(parcel);
		        } else {
		            bundleRequest = null;
		        }
		        Bundle bundleResponse = sendBillingRequest(bundleRequest);
		        parcel1.writeNoException();
		        if(bundleResponse != null) {
		            parcel1.writeInt(1);
		            bundleResponse.writeToParcel(parcel1, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		        } else {
		        	parcel1.writeInt(0);
		        }
		        return true;
	    }
		// Unknown codes go to Binder's default handling.
		return super.onTransact(code, parcel, parcel1, flags);
    }
}
