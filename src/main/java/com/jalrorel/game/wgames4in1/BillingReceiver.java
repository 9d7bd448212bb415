package com.jalrorel.game.wgames4in1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives in-app billing broadcasts and hands them to BillingService.
 */

public final class BillingReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive( Context context, Intent intent )
	{
		// Broadcasts arriving while no PurchaseManager instance exists are dropped, not queued.
		if( PurchaseManager.instance != null )
		{
			String action = intent.getAction();
			//capture broadcasted action and launch a BillingService to handle it
			//using started-service API
			if( "com.android.vending.billing.PURCHASE_STATE_CHANGED".equals( action ) )
			{
				// Extras are copied one by one into a new intent aimed explicitly at
				// BillingService.
				String signedData = intent.getStringExtra( "inapp_signed_data" );
				String signature = intent.getStringExtra( "inapp_signature" );
				Intent intentService = new Intent( "com.android.vending.billing.PURCHASE_STATE_CHANGED" );
				intentService.setClass( context, BillingService.class );
				intentService.putExtra( "inapp_signed_data", signedData );
				intentService.putExtra( "inapp_signature", signature );
				context.startService( intentService );
			}
			else if( "com.android.vending.billing.IN_APP_NOTIFY".equals( action ) )
			{
				String notifyId = intent.getStringExtra( "notification_id" );
				// The notification is forwarded under a different action name, so BillingService
				// has to match this string, not IN_APP_NOTIFY.
				Intent intentService = new Intent( "com.example.dungeons.GET_PURCHASE_INFORMATION" );
				intentService.setClass( context, BillingService.class );
				intentService.putExtra( "notification_id", notifyId );

				context.startService( intentService );
			}
			else if( "com.android.vending.billing.RESPONSE_CODE".equals( action ) )
			{
				// Missing extras become request id -1 and the ordinal of RESULT_ERROR, so an
				// absent code is handled as an error.
				long requestId = intent.getLongExtra( "request_id", -1L );
				int responseCodeIndex = intent.getIntExtra( "response_code", BillingResponseCode.RESULT_ERROR.ordinal() );

				Intent intentService = new Intent( "com.android.vending.billing.RESPONSE_CODE" );

				intentService.setClass( context, BillingService.class );
				intentService.putExtra( "request_id", requestId );
				intentService.putExtra( "response_code", responseCodeIndex );

				context.startService( intentService );
			}
		}
	}

}
