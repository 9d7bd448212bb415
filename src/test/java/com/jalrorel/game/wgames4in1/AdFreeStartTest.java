/*
 * Checks a start after "No ads" was bought: a one-byte record is put in the "IA" store before
 * launch, then the start must read it back as ad-free and open the language menu without an ad
 * notice.
 */
package com.jalrorel.game.wgames4in1;

import static com.jalrorel.game.wgames4in1.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A start after "No ads" was bought: the flag is read back and no ad notice is shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHarness.BitmapSurface.class, qualifiers = "w320dp-h480dp-mdpi")
public class AdFreeStartTest {

	@Test
	public void boughtNoAdsSkipsTheAdNotice() throws Exception {
		AppCtrl.activity = Robolectric.buildActivity(Activity.class).get();
		// A single byte 1 in the first record is the same form AdsTest reads back from "IA" after
		// a purchase.
		RecordStore store = RecordStore.openStore("IA", true);
		store.addRecord(new byte[] { 1 }, 0, 1);
		store.close();

		start();
		assertTrue(MainCanvas.adFree);
		assertEquals("language menu first, no ad notice", 12, menuId());
	}
}
