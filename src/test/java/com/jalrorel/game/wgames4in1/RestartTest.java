package com.jalrorel.game.wgames4in1;

import static com.jalrorel.game.wgames4in1.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A later start: the settings kept in the stats store by an earlier run are applied. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHarness.BitmapSurface.class, qualifiers = "w320dp-h480dp-mdpi")
public class RestartTest {

	@Test
	public void storedLanguageBackgroundAndCardBackAreUsed() throws Exception {
		// what an earlier run saved: animation on, Russian, background 3, card back 4, FreeCell played 5, won 2
		int[] stats = new int[28];
		stats[0] = 1;
		stats[1] = 1;
		stats[2] = 3;
		stats[3] = 4;
		stats[13] = 5;
		stats[14] = 2;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int v : stats) {
			out.writeInt(v);
		}
		AppCtrl.activity = Robolectric.buildActivity(Activity.class).get();
		RecordStore store = RecordStore.openStore("stats", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.close();

		start();
		assertEquals("ad notice", 21, menuId());
		digit(5);
		assertEquals("no language menu after the first run", 0, menuId());
		assertEquals("Звук", MainCanvas.getText("SND"));
		// every letter of the loaded texts ("Сапёр", "Ещё игры") has a glyph in both game fonts,
		// and the news fonts have Ё and ё too
		Field texts = MainCanvas.class.getDeclaredField("settings");
		texts.setAccessible(true);
		for (Object text : ((Hashtable<?, ?>) texts.get(null)).values()) {
			for (char c : ((String) text).toCharArray()) {
				assertTrue(text + ": " + c, !Character.isLetter(c) || MainCanvas.font.containsChar(c) && MainCanvas.titleFont.containsChar(c));
			}
		}
		FontPathsBase news = FontPathsBase.getInstance();
		for (String path : new String[] { news.getLogoCounterFontPath(), news.getMainFontPath(), news.getHeadlineRedFontPath(), news.getDroidSansFontPath(), "/yourcraft/fonts/YCDate/1" }) {
			BitmapFont font = BitmapFont.load(path, 0, 0, 0, false, false);
			assertTrue(path, font.containsChar('\u0401') && font.containsChar('\u0451'));
		}
		digit(5);
		assertEquals(1, menuId());
		assertEquals(0xFF401C4A, pixel(2, 40));
		assertEquals(4, MainCanvas.saveValues[3]);

		// FreeCell's statistics show the stored counts
		digit(6);
		digit(5);
		assertEquals(5, menuId());
		pick(1);
		assertEquals(10, menuId());
		assertTrue(GameMenusTest.shownText().contains("Сыграно 5"));
		assertTrue(GameMenusTest.shownText().contains("Побед 2"));
	}
}
