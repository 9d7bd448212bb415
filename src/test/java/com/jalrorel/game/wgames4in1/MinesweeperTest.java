package com.jalrorel.game.wgames4in1;

import static com.jalrorel.game.wgames4in1.AppHarness.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Minesweeper as MainCanvas drives it on the 320x480 touch screen: menu 4, keys and taps, the pause
 * menu (7), the win dialog (8) and the statistics (10). The first test starts the app; the tests
 * run in name order, each from where the last one left off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHarness.BitmapSurface.class, qualifiers = "w320dp-h480dp-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinesweeperTest {

	private static boolean started;

	static MineSweeperScreen game() { return (MineSweeperScreen) MainCanvas.instance.screen; }

	/** A private field of the running game. */
	static Field field(String name) throws ReflectiveOperationException {
		Field f = MineSweeperScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) {
		try {
			return field(name).get(game());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int num(String name) { return ((Number) get(name)).intValue(); }
	static boolean[][] mines() { return (boolean[][]) get("mines"); }
	static byte[][] states() { return (byte[][]) get("cellStates"); }
	static byte state(int[] cell) { return states()[cell[0]][cell[1]]; }

	/** The lines of the open list or text screen. */
	@SuppressWarnings("unchecked")
	static String shownText() throws Exception {
		Field f = MainCanvas.class.getDeclaredField("items");
		f.setAccessible(true);
		return String.join(" ", (Vector<String>) f.get(MainCanvas.instance));
	}

	static boolean continueOffered() throws Exception {
		return shownText().startsWith(MainCanvas.getText("MENU_CONT"));
	}

	/** From wherever the last test ended, a new game of the level through menu 4. */
	static void newGame(int level) throws Exception {
		if (!started) {
			start();
			toMainMenu();
			started = true;
		}
		if (KeyCanvas.state == 2) {
			leftSoft();
		}
		if (menuId() == 7 || menuId() == 1) {
			pick(menuId() == 7 ? 5 : 0); // Main menu, or the Minesweeper icon
		}
		assertEquals("Minesweeper menu", 4, menuId());
		pick(continueOffered() ? level : level - 1);
		assertEquals(level, game().getLevel());
	}

	/** Waits until no cell animates: the game takes no move before. */
	static void idle() { waitFor(() -> !(Boolean) get("animating"), 10000); }

	static void star() {
		key(KeyEvent.KEYCODE_STAR);
		idle();
	}

	/** Moves the cursor to a cell with the arrow keys. */
	static void moveTo(int[] cell) {
		idle();
		while (num("cursorRow") != cell[0]) {
			digit(num("cursorRow") < cell[0] ? 8 : 2);
		}
		while (num("cursorCol") != cell[1]) {
			digit(num("cursorCol") < cell[1] ? 6 : 4);
		}
	}

	static void tapCell(int[] cell) {
		int size = ScreenLayout.cellSize;
		tap(num("boardX") + (cell[1] - num("viewCol")) * size + size / 2, num("boardY") + (cell[0] - num("viewRow")) * size + size / 2);
		idle();
	}

	/** The first closed cell in view that is (or is not) a mine. */
	static int[] cellInView(boolean mine) {
		for (int i = 0; i < num("viewRows") * num("viewCols"); i++) {
			int[] cell = { num("viewRow") + i / num("viewCols"), num("viewCol") + i % num("viewCols") };
			if (mines()[cell[0]][cell[1]] == mine && state(cell) == 0) {
				return cell;
			}
		}
		throw new AssertionError("no such cell in view");
	}

	/** Cells (mines only, if asked) in the state (any, if negative). */
	static int count(boolean mine, int state) {
		int n = 0;
		for (int i = 0; i < num("rows") * num("cols"); i++) {
			int r = i / num("cols"), c = i % num("cols");
			n += (!mine || mines()[r][c]) && (state < 0 || states()[r][c] == state) ? 1 : 0;
		}
		return n;
	}

	/** The win test's counters agree with the board: open cells and flags on mines are counted. */
	static void assertCountersMatchBoard() {
		assertEquals(num("rows") * num("cols") - count(false, 1) - count(true, 3), num("unopenedCount"));
		assertEquals(num("mineCount") - count(false, 3), num("flagsLeft"));
	}

	@Test
	public void a_eachLevelStartsANewBoard() throws Exception {
		int[][] sizes = { { 10, 10, 12 }, { 16, 16, 40 }, { 16, 30, 99 } };
		for (int level = 1; level <= 4; level++) {
			int played = MainCanvas.saveValues[level + 3];
			newGame(level);
			int rows = num("rows"), cols = num("cols"), mines = count(true, -1);
			if (level < 4) {
				assertArrayEquals(sizes[level - 1], new int[] { rows, cols, mines });
				assertEquals("a game played", played + 1, MainCanvas.saveValues[level + 3]);
			} else {
				assertTrue(rows >= 9 && rows <= 20 && cols >= 9 && cols <= 30 && mines >= 30 && mines <= 100);
			}
			assertEquals(mines, num("flagsLeft"));
			assertEquals(rows * cols, num("unopenedCount"));
		}
	}

	/** Slip: a Lucky board with fewer cells than its mine count hung the game thread. */
	@Test
	public void b_luckyMinesFitTheBoard() throws Exception {
		newGame(4);
		leftSoft();
		field("rows").set(game(), 5);
		field("cols").set(game(), 5);
		Thread newBoard = new Thread(() -> game().restart(0));
		newBoard.setDaemon(true);
		newBoard.start();
		newBoard.join(10000);
		assertFalse("placing mines never ends", newBoard.isAlive());
		assertEquals(24, num("mineCount"));
		assertEquals(24, count(true, -1));
	}

	@Test
	public void c_openAndFlagByKey() throws Exception {
		newGame(1);
		int[] safe = cellInView(false);
		moveTo(safe);
		star();
		assertEquals("flag", 3, state(safe));
		digit(5);
		assertEquals("a flag is not opened", 3, state(safe));
		star();
		assertEquals("question mark", 2, state(safe));
		digit(5);
		assertEquals("slip: a safe \"?\" cell did not open", 1, state(safe));
		int[] mine = cellInView(true);
		moveTo(mine);
		star();
		assertEquals(3, state(mine));
		assertCountersMatchBoard();
	}

	@Test
	public void d_openAndFlagByTouch() throws Exception {
		newGame(1);
		int[] safe = cellInView(false);
		int[] mine = cellInView(true);
		tapCell(safe);
		assertEquals("opened by the open tool", 1, state(safe));
		tap(276, 462);
		assertEquals("flag tool", 3, num("toolMode"));
		tapCell(mine);
		assertEquals(3, state(mine));
		assertCountersMatchBoard();
		tapCell(mine);
		assertEquals(0, state(mine));
		assertCountersMatchBoard(); // slip: one short after the tool took a flag off a mine
		tap(210, 462);
		assertEquals("question tool", 2, num("toolMode"));
		tapCell(mine);
		assertEquals(2, state(mine));
		assertCountersMatchBoard(); // slip: one over after the tool put a "?" on a mine
	}

	@Test
	public void e_aMineLosesAndRestartCoversTheSameMines() throws Exception {
		newGame(1);
		int[] safe = cellInView(false);
		moveTo(safe);
		star();
		boolean[][] board = Arrays.stream(mines()).map(boolean[]::clone).toArray(boolean[][]::new);
		tapCell(cellInView(true));
		assertEquals("wrong flag", 4, state(safe));
		assertEquals("every mine shown", 12, count(true, 5));
		digit(5);
		star();
		assertEquals("no move after a loss", 4, state(safe));
		int played = MainCanvas.saveValues[4];
		tap(45, 468);
		assertEquals("pause menu from the Menu button", 7, menuId());
		pick(2);
		assertFalse(game().isFinished());
		assertTrue(Arrays.deepEquals(board, mines()));
		assertEquals(100, count(false, 0));
		assertEquals(played + 1, MainCanvas.saveValues[4]);
	}

	@Test
	public void f_openingTheLastSafeCellWins() throws Exception {
		newGame(1);
		moveTo(cellInView(false));
		digit(5);
		waitFor(() -> num("elapsedSeconds") >= 1, 10000);
		// set up, in the pause menu: the game's own flood opens every safe cell but one in view
		leftSoft();
		int[] last = cellInView(false);
		Method open = MineSweeperScreen.class.getDeclaredMethod("startFlood", int.class, int.class, byte.class, boolean.class);
		open.setAccessible(true);
		states()[last[0]][last[1]] = 2;
		for (int i = 0; i < 100; i++) {
			if (!mines()[i / 10][i % 10]) {
				open.invoke(game(), i / 10, i % 10, (byte) 0, false);
			}
		}
		states()[last[0]][last[1]] = 0;
		game().enabled = true;
		pick(0);
		int won = MainCanvas.saveValues[7];
		moveTo(last);
		digit(5);
		waitFor(() -> menuId() == 8, 10000);
		assertEquals(won + 1, MainCanvas.saveValues[7]);
		assertTrue(num("elapsedSeconds") >= 1);
		assertEquals("best time", num("elapsedSeconds"), MainCanvas.saveValues[10]);
		digit(5);
		assertFalse("no Continue after a win", continueOffered());
		assertFalse(GameApp.hasRecord(MineSweeperScreen.storeName));
	}

	/** Leaving to the main menu saves; Continue builds the board from the store, as after a restart. */
	@Test
	public void g_continueRestoresTheBoard() throws Exception {
		newGame(1);
		moveTo(cellInView(false));
		digit(5);
		int[] mine = cellInView(true);
		moveTo(mine);
		star();
		waitFor(() -> num("elapsedSeconds") >= 1, 10000);
		leftSoft();
		boolean[][] board = mines();
		byte[][] cells = states();
		int time = num("elapsedSeconds");
		int played = MainCanvas.saveValues[4];
		pick(5);
		assertNull("the game is gone", MainCanvas.instance.screen);
		assertTrue(continueOffered());
		digit(5);
		assertTrue(Arrays.deepEquals(board, mines()));
		assertTrue(Arrays.deepEquals(cells, states()));
		assertArrayEquals(mine, new int[] { num("cursorRow"), num("cursorCol") });
		assertTrue(num("elapsedSeconds") >= time);
		assertCountersMatchBoard();
		// slip: Continue counted a game and saved an empty board over the save
		assertEquals(played, MainCanvas.saveValues[4]);
		DataInputStream saved = record(MineSweeperScreen.storeName, 6);
		for (int i = 0; i < 100; i++) {
			assertEquals(board[i / 10][i % 10], saved.readBoolean());
		}
	}

	/** New in the pause menu counts a game; the statistics show the counters kept in the stats store. */
	@Test
	public void h_statisticsShowTheCounts() throws Exception {
		newGame(2);
		int played = MainCanvas.saveValues[5];
		leftSoft();
		pick(1);
		assertEquals("New", played + 1, MainCanvas.saveValues[5]);
		leftSoft();
		pick(5);
		pick(5);
		assertEquals("statistics", 10, menuId());
		int[] v = MainCanvas.saveValues;
		assertTrue(v[4] >= 5 && v[7] >= 1);
		assertTrue(shownText().startsWith("Beginner: played " + v[4] + ", won " + v[7] + ", best " + v[10]
				+ " s Amateur: played " + v[5] + ", won " + v[8] + ", best " + v[11] + " s Professional: played " + v[6]));
		DataInputStream stored = record("stats", 4);
		for (int i = 4; i <= 12; i++) {
			assertEquals("kept in the stats store", v[i], stored.readInt());
		}
	}
}
