/*
 * Runs a no-ads purchase against MarketStandIn, which ShadowApplication returns for a bindService
 * to the Market billing component and connects at once. That binding is set up before
 * PurchaseManager.init() runs. After the unpaid purchase, a purchase-state broadcast with a
 * signature that cannot verify is sent through CommonReceiver. The test then runs the
 * BillingService intent the receiver forwards, reloads the saved state, drains the main looper,
 * and checks that ads stay on.
 */
package com.jalrorel.game.wgames4in1;

import static com.jalrorel.game.wgames4in1.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/** "No ads" through the Market: a stand-in Market bound where BillingService binds answers unpaid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHarness.BitmapSurface.class, qualifiers = "w320dp-h480dp-mdpi")
public class MarketTest {

	/** The Market app: answers every request, a purchase with "not bought" (the user left the checkout). */
	static class MarketStandIn extends MarketBillingStub {
		/**
		 * Every request bundle, in arrival order, kept for the assertions on count, item and
		 * package.
		 */
		final List<Bundle> requests = new ArrayList<>();

		@Override
		public Bundle sendBillingRequest(Bundle request) {
			requests.add(request);
			Bundle response = new Bundle();
			// Answers with enum ordinals as response codes: RESULT_USER_CANCELED for
			// REQUEST_PURCHASE and RESULT_OK for every other request. Other requests therefore
			// succeed while the purchase is refused.
			response.putInt("RESPONSE_CODE", "REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))
					? BillingResponseCode.RESULT_USER_CANCELED.ordinal() : BillingResponseCode.RESULT_OK.ordinal());
			return response;
		}

		@Override
		public android.os.IBinder asBinder() {
			// The object serves as its own binder, as an in-process AIDL stub does.
			return this;
		}
	}

	@Test
	public void marketAnswersUnpaidSoAdsStayOn() throws Exception {
		start();
		toMainMenu();
		MarketStandIn market = new MarketStandIn();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		app.setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "MarketBillingService"), market);
		app.setBindServiceCallsOnServiceConnectedDirectly(true);
		PurchaseManager.init();

		buyNoAdsUnpaid();
		assertTrue(MainCanvas.instance.adsActive);
		assertEquals("one purchase request", 1, market.requests.size());
		assertEquals("wg_ads", market.requests.get(0).getString("ITEM_ID"));
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), market.requests.get(0).getString("PACKAGE_NAME"));

		// a purchase-state broadcast whose signature does not verify changes nothing
		Intent changed = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		changed.putExtra("inapp_signed_data", "{\"nonce\":1,\"orders\":[{\"purchaseState\":0,\"productId\":\"wg_ads\"}]}");
		changed.putExtra("inapp_signature", "AAAA");
		// Cleared so that getNextStartedService returns the service this broadcast starts, not an
		// earlier one.
		app.clearStartedServices();
		new CommonReceiver().onReceive(AppCtrl.activity, changed);
		Intent forwarded = app.getNextStartedService();
		assertEquals(BillingService.class.getName(), forwarded.getComponent().getClassName());
		Robolectric.buildService(BillingService.class, forwarded).create().startCommand(0, 1);
		GameApp.loadState();
		// Idling the main looper runs any posted work before the ad flags are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MainCanvas.adFree);
		assertTrue(MainCanvas.instance.adsActive);
	}
}
