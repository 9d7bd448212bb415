/*
 * Drives the app to the main menu, opens the system menu with the left soft key and picks entries
 * by index. Each choice is checked through a menu id, a flag, a screen pixel, a stats slot or the
 * intent the app starts.
 */
package com.jalrorel.game.wgames4in1;

import static com.jalrorel.game.wgames4in1.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The system menu: each setting changes what the screen shows and is kept in the stats store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHarness.BitmapSurface.class, qualifiers = "w320dp-h480dp-mdpi")
public class SystemMenuTest {

	/** Relative luminance of an sRGB colour (WCAG). */
	private static double luminance(int colour) {
		double sum = 0;
		double[] weights = { 0.0722, 0.7152, 0.2126 };
		for (int i = 0; i < 3; i++) {
			// Shifting by 8*i reads blue at i=0, green at 1 and red at 2, in the order of the
			// weights; the alpha byte is never read.
			double c = (colour >> (8 * i) & 0xFF) / 255.0;
			sum += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
		}
		return sum;
	}

	@Test
	public void settingsChangeTheScreenAndAreSaved() throws Exception {
		start();
		toMainMenu();
		leftSoft();
		assertEquals("system menu", 3, menuId());

		choose(2);
		assertFalse("sound off", SoundManager.enabled);

		choose(4);
		assertEquals("background chooser", 14, menuId());
		// the chooser's white hint reads on each of the five backgrounds (contrast 4.5:1 at least)
		Set<Integer> grounds = new HashSet<>();
		for (int i = 0; i < 5; i++) {
			digit(5);
			int ground = pixel(2, 40);
			grounds.add(ground);
			// White has luminance 1, so this is white's contrast over the ground; on pure black it
			// is 1.05 / 0.05 = 21.
			assertTrue(Integer.toHexString(ground), 1.05 / (luminance(ground) + 0.05) >= 4.5);
		}
		assertEquals("five different backgrounds", 5, grounds.size());
		// A sixth press settles on this colour, and leaving the chooser stores 1 in stats slot 2.
		digit(5);
		assertEquals(0xFF16506E, pixel(2, 40));
		back();
		assertEquals(1, stat(2));

		choose(3);
		assertEquals("card back chooser", 16, menuId());
		// Two presses here leave 2 in stats slot 3 once the chooser is left.
		digit(5);
		digit(5);
		back();
		assertEquals(2, stat(3));

		choose(5);
		assertEquals("about", 9, menuId());
		back();

		choose(0);
		// Robolectric's shadow returns the intent the activity started for entry 0.
		Intent view = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost:8080/games", view.getDataString());

		choose(7);
		assertEquals("language menu", 12, menuId());
		choose(1);
		assertEquals("ОК", MainCanvas.getText("OK"));
		assertEquals(1, stat(1));
	}
}
