package com.jalrorel.game.wgames4in1;

import android.view.KeyEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the app on Robolectric and plays the steps of -Dplay, separated by ';':
 * "key 5" ('0'-'9', '*', '#', up, down, left, right, fire, menu, back), "tap X Y", "shot NAME".
 * The screen is saved as target/screens/NN.png after each step (or NAME.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHarness.BitmapSurface.class, qualifiers = "w320dp-h480dp-mdpi")
public class Launcher {

	@Test
	public void play() throws Exception {
		File dir = new File("target/screens");
		AppHarness.start();
		AppHarness.shot(new File(dir, "00-start.png"));
		int n = 1;
		for (String step : System.getProperty("play", "").split(";")) {
			String[] w = step.trim().split("\\s+");
			String name = String.format("%02d", n++);
			if (w[0].equals("key")) {
				AppHarness.key(keyCode(w[1]));
			} else if (w[0].equals("tap")) {
				AppHarness.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			} else if (w[0].equals("shot")) {
				name = w[1];
			} else {
				continue;
			}
			AppHarness.shot(new File(dir, name + ".png"));
			System.out.println("screen: " + new File(dir, name + ".png"));
		}
	}

	private static int keyCode(String k) {
		switch (k) {
			case "*": return KeyEvent.KEYCODE_STAR;
			case "#": return KeyEvent.KEYCODE_POUND;
			case "up": return KeyEvent.KEYCODE_DPAD_UP;
			case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
			case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
			case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
			case "fire": return KeyEvent.KEYCODE_DPAD_CENTER;
			case "menu": return KeyEvent.KEYCODE_MENU;
			case "back": return KeyEvent.KEYCODE_BACK;
			default: return KeyEvent.KEYCODE_0 + Integer.parseInt(k);
		}
	}
}
