package com.jalrorel.game.wgames4in1;

import static com.jalrorel.game.wgames4in1.AppHarness.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Each game's menu opens from the main menu and shows its statistics and its help. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHarness.BitmapSurface.class, qualifiers = "w320dp-h480dp-mdpi")
public class GameMenusTest {

	/** The lines of the open list or text screen. */
	static String shownText() throws Exception {
		Field f = MainCanvas.class.getDeclaredField("items");
		f.setAccessible(true);
		return String.join(" ", (Vector<String>) f.get(MainCanvas.instance));
	}

	@Test
	public void everyGameMenuShowsStatisticsAndHelp() throws Exception {
		start();
		toMainMenu();
		// game menu id, Statistics entry, Help entry; keys from the first icon (back on the main menu it is selected again)
		int[][] games = { { 4, 4, 6 }, { 5, 1, 3, 6 }, { 6, 3, 5, 8 }, { 13, 2, 4, 6, 8 } };
		String[] stats = { "Beginner: played 0", "Played 0", "1 suit: played 0", "1 card: played 0" };
		for (int g = 0; g < 4; g++) {
			for (int k = 3; k < games[g].length; k++) {
				digit(games[g][k]);
			}
			digit(5);
			assertEquals(games[g][0], menuId());
			choose(games[g][1]);
			assertEquals("statistics", 10, menuId());
			assertTrue(shownText(), shownText().startsWith(stats[g]));
			leftSoft();
			assertEquals(games[g][0], menuId());
			choose(games[g][2]);
			assertEquals("help", 11, menuId());
			assertTrue(shownText().startsWith(MainCanvas.getText("GAME_HLP_" + (g + 1)).substring(0, 10)));
			leftSoft();
			assertEquals(games[g][0], menuId());
			back();
			assertEquals(1, menuId());
		}
	}
}
