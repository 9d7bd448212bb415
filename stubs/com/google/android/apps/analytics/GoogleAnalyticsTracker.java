package com.google.android.apps.analytics;

import android.content.Context;

import java.util.Vector;

/**
 * Stands in for the tracker of the Google Analytics for Android SDK (v1), which no package
 * registry serves. It sends nothing; it keeps what it is given so a test can read it.
 */
public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

    /** Account id and context of the last start(). */
    public String accountId;
    public Context context;
    /** Events tracked and not yet dispatched, each {category, action, label, Integer value}. */
    public final Vector events = new Vector();
    /** Events handed on by dispatch(). */
    public final Vector dispatched = new Vector();
    public boolean started;

    public static GoogleAnalyticsTracker getInstance() {
        return instance;
    }

    public void start(String accountId, Context context) {
        this.accountId = accountId;
        this.context = context;
        started = true;
    }

    public void trackEvent(String category, String action, String label, int value) {
        events.addElement(new Object[] { category, action, label, Integer.valueOf(value) });
    }

    /** Hands the tracked events on; false when there were none. */
    public boolean dispatch() {
        boolean any = !events.isEmpty();
        dispatched.addAll(events);
        events.removeAllElements();
        return any;
    }

    public void stop() {
        started = false;
    }
}
