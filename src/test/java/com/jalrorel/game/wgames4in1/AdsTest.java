package com.jalrorel.game.wgames4in1;

import static com.jalrorel.game.wgames4in1.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** "No ads": the Market offer answers unpaid here, a purchase turns ads off, the SMS sender sends. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHarness.BitmapSurface.class, qualifiers = "w320dp-h480dp-mdpi")
public class AdsTest {

	@Test
	public void marketOfferUnpaidThenPurchaseTurnsAdsOffAndSmsIsSent() throws Exception {
		start();
		toMainMenu();
		buyNoAdsUnpaid();

		// the Market reports a purchase of the product
		PurchaseManager.applyPurchase(new PurchaseInfo(PurchaseState.PURCHASED, "n1", "wg_ads"));
		GameApp.loadState();
		assertTrue(MainCanvas.adFree);
		assertFalse(MainCanvas.instance.adsActive);
		assertEquals(1, RecordStore.openStore("IA", false).loadRecord(1)[0]);

		// the SMS sender hands the text to the phone and releases the waiting game thread
		Method send = MainCanvas.class.getDeclaredMethod("sendSms", String.class, String.class);
		send.setAccessible(true);
		Object[] result = new Object[1];
		Thread game = new Thread(() -> {
			try {
				result[0] = send.invoke(null, "1234", "NOADS 42");
			} catch (Exception e) {
				result[0] = e;
			}
		});
		game.start();
		waitFor(() -> result[0] != null, 20000);
		assertEquals(true, result[0]);
		assertEquals("1234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("NOADS 42", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}
}
