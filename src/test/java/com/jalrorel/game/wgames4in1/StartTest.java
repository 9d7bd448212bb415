package com.jalrorel.game.wgames4in1;

import static com.jalrorel.game.wgames4in1.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A first start: the ad notice, the language menu and the sound question lead to the main menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHarness.BitmapSurface.class, qualifiers = "w320dp-h480dp-mdpi")
public class StartTest {

	@Test
	public void firstStartAsksThenShowsMainMenuWithFourGames() throws Exception {
		start();
		assertEquals("ad notice while ads are on", 21, menuId());
		digit(5);
		assertEquals("language menu on the first run", 12, menuId());
		pick(1);
		assertEquals("Русский", MainCanvas.getText("LNG_N_ru"));
		assertEquals("sound question", 0, menuId());
		assertEquals("Звук", MainCanvas.getText("SND"));
		digit(5);
		assertEquals("main menu", 1, menuId());
		assertTrue(SoundManager.enabled);
		assertEquals(1, MainCanvas.saveValues[1]);
		// the FreeCell icon (blue, top right) is drawn
		assertEquals(0xFF3060A0, pixel(175, 105));
		// Leaving the app pauses the game thread; coming back resumes the menu.
		controller.pause();
		waitFor(() -> KeyCanvas.state == -1, 10000);
		controller.resume();
		waitFor(() -> KeyCanvas.state == 3, 10000);
		assertEquals(1, menuId());
		// Right soft key asks whether to quit; Yes ends the app.
		back();
		assertEquals("quit question", 2, menuId());
		digit(5);
		waitFor(() -> controller.get().isFinishing(), 10000);
	}
}
