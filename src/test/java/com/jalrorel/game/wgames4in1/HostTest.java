/*
 * Checks three host paths in one app run. After start(), the analytics tracker is started,
 * AppFirstStart is its first dispatched event, and GA_INST is set in the activity's preferences.
 * CommonReceiver hands an install-referrer broadcast's referrer to AnalyticsReceiver. Finally, the
 * About menu's Support entry finishes the activity and opens a web page whose path carries a
 * Base64-encoded query.
 */
package com.jalrorel.game.wgames4in1;

import static com.jalrorel.game.wgames4in1.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.android.apps.analytics.AnalyticsReceiver;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Host glue: the first-start analytics event, the install referrer, and the support page on quitting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHarness.BitmapSurface.class, qualifiers = "w320dp-h480dp-mdpi")
public class HostTest {

	@Test
	public void firstStartEventReferrerAndSupportPage() throws Exception {
		start();
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		assertTrue(tracker.started);
		assertEquals("AppFirstStart", ((Object[]) tracker.dispatched.elementAt(0))[0]);
		assertTrue(controller.get().getPreferences(Activity.MODE_PRIVATE).getBoolean("GA_INST", false));

		new CommonReceiver().onReceive(controller.get(),
				new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
		// The receiver passes the referrer extra through unchanged.
		assertEquals("utm_source=test", AnalyticsReceiver.referrer);

		// System menu → About → Support → OK quits and opens the update page
		toMainMenu();
		leftSoft();
		choose(5);
		assertEquals(9, menuId());
		tap(300, 470);
		assertEquals(15, menuId());
		digit(5);
		waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null, 10000);
		assertTrue(controller.get().isFinishing());
		Intent page = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		String url = page.getDataString();
		assertTrue(url, url.startsWith("http://update.example/jad/"));
		// 26 is the length of the prefix asserted just above, so the rest of the string is the
		// Base64 text, which is decoded here into the query.
		String query = new String(Base64.decode(url.substring(26), Base64.DEFAULT));
		assertTrue(query, query.startsWith("id=4in1&lng=en&p=0&port="));
	}
}
