package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stands in for the install-referrer receiver of the Google Analytics for Android SDK (v1), which
 * no package registry serves. It keeps the referrer of the last INSTALL_REFERRER broadcast so a
 * test can read it.
 */
public class AnalyticsReceiver extends BroadcastReceiver {
    public static String referrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        referrer = intent.getStringExtra("referrer");
    }
}
