/*
 * Routes broadcasts by action: the install-referrer action goes to the analytics library's
 * receiver, and the three billing actions go to a new BillingReceiver. Any other action, and a
 * null intent, are ignored.
 */
package com.jalrorel.game.wgames4in1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.apps.analytics.AnalyticsReceiver;

public class CommonReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive( Context context, Intent intent )
  {
    if ( null == intent )
      return;

    String action = intent.getAction();

    // Calling equals on the constant means a null action simply matches nothing.
    if ( installReferrerAction.equals( action ) )
      new AnalyticsReceiver().onReceive( context, intent );
    else
    if (    inAppNotifyAction.equals( action ) ||
            responseCodeAction.equals( action ) ||
            purchaseStateAction.equals( action ) )
      new BillingReceiver().onReceive( context, intent );
  }

  private static String installReferrerAction = "com.android.vending.INSTALL_REFERRER";
  private static String inAppNotifyAction = "com.android.vending.billing.IN_APP_NOTIFY";
  private static String responseCodeAction = "com.android.vending.billing.RESPONSE_CODE";
  private static String purchaseStateAction = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
}
