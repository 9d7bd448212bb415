/*
 * Tests KeyCanvas's translateKey table and the Back key remap applied when the view passes a key
 * down to its screen. Each test installs a fresh SurfaceRenderer as AppCtrl.gameView and uses an
 * anonymous KeyCanvas whose handleCommand does nothing. gameView, KeyCanvas.state,
 * KeyCanvas.currentKey and GameApp.enabled are static, so the @After method resets them. Later
 * tests in the same JVM then see the previous view and these default values.
 */
package com.jalrorel.game.wgames4in1;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** How raw key codes become the game's key indices, and the Back key's soft-key remap. */
@RunWith(RobolectricTestRunner.class)
public class KeyCanvasTest {

	/**
	 * Kept so that restoreStatics can put the earlier view back.
	 */
	private ScreenManager previousView;
	private KeyCanvas canvas;

	@Before
	public void makeCanvas() {
		previousView = AppCtrl.gameView;
		AppCtrl.gameView = new SurfaceRenderer(Robolectric.buildActivity(Activity.class).create().get());
		canvas = new KeyCanvas() { public void handleCommand(Graphics g) {} };
	}

	@After
	public void restoreStatics() {
		AppCtrl.gameView = previousView;
		// 999999 is also what translateKey returns for a key it does not map.
		KeyCanvas.state = -1;
		KeyCanvas.currentKey = 999999;
		GameApp.enabled = true;
	}

	@Test
	public void translateKeyMapsCharactersAndSoftKeys() {
		assertEquals(0, canvas.translateKey('*'));
		assertEquals(1, canvas.translateKey('#'));
		int[] digitKeys = {11, 6, 2, 7, 4, 10, 5, 8, 3, 9};
		for (int digit = 0; digit <= 9; digit++) {
			assertEquals("digit " + digit, digitKeys[digit], canvas.translateKey('0' + digit));
		}
		assertEquals(12, canvas.translateKey(KeyCanvas.KEY_LEFT_SOFT));
		assertEquals(13, canvas.translateKey(KeyCanvas.KEY_RIGHT_SOFT));
		assertEquals(999999, canvas.translateKey(KeyEvent.KEYCODE_A));
		assertEquals(999999, canvas.translateKey(ScreenManager.KEY_BACK));
	}

	@Test
	public void dPadGivesTheSameKeyAsItsKeypadDigit() {
		int[][] pairs = {{KeyEvent.KEYCODE_DPAD_UP, '2'}, {KeyEvent.KEYCODE_DPAD_DOWN, '8'},
				{KeyEvent.KEYCODE_DPAD_LEFT, '4'}, {KeyEvent.KEYCODE_DPAD_RIGHT, '6'}, {KeyEvent.KEYCODE_DPAD_CENTER, '5'}};
		for (int[] p : pairs) {
			// The result is compared with the digit's own result rather than a fixed index, so the
			// pairing still holds if the digit table changes.
			assertEquals("D-pad " + p[0], canvas.translateKey(p[1]), canvas.translateKey(p[0]));
		}
	}

	/** Presses the key on the view, which hands its MIDP code to the current screen's onKey. */
	private int press(int androidKeyCode) {
		AppCtrl.gameView.onKeyDown(androidKeyCode, new KeyEvent(KeyEvent.ACTION_DOWN, androidKeyCode));
		return KeyCanvas.currentKey;
	}

	@Test
	public void backKeyBecomesLeftSoftKeyInState2OrMenu9AndRightSoftKeyOtherwise() {
		AppCtrl.gameView.setScreen(canvas);
		KeyCanvas.state = 2;
		assertEquals(KeyCanvas.KEY_LEFT_SOFT, press(KeyEvent.KEYCODE_BACK));
		KeyCanvas.state = 0;
		assertEquals(KeyCanvas.KEY_RIGHT_SOFT, press(KeyEvent.KEYCODE_BACK));
		// State 0 is still set, so menu 9 alone is enough to turn Back into the left soft key.
		canvas.menuId = 9;
		assertEquals(KeyCanvas.KEY_LEFT_SOFT, press(KeyEvent.KEYCODE_BACK));
		// Other keys are stored as their MIDP code, and with the remap disabled so is Back.
		assertEquals('7', press(KeyEvent.KEYCODE_7));
		GameApp.enabled = false;
		assertEquals(ScreenManager.KEY_BACK, press(KeyEvent.KEYCODE_BACK));
	}
}
