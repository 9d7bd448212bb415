package com.jalrorel.game.wgames4in1;

import static com.jalrorel.game.wgames4in1.AppHarness.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Spider as a user plays it from its menu: one app run, one job after the other. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHarness.BitmapSurface.class, qualifiers = "w320dp-h480dp-mdpi")
public class SpiderTest {

	static final int UNDO = KeyEvent.KEYCODE_STAR, REDO = KeyEvent.KEYCODE_POUND, DEAL = KeyEvent.KEYCODE_0;

	@Test
	public void spiderFromItsMenu() throws Exception {
		start();
		toMainMenu();
		digit(8);
		digit(5);
		assertEquals("Spider menu", 6, menuId());
		dealsEachSuitCount();
		moveByKeysThenUndoAndRedo();
		moveByTapsAndDragMarker();
		dealRowByTap();
		collectRunThenUndoAndRedo();
		continueRestoresTheGame();
		continueOfACutSaveDealsANewGame();
		undoAfterRunCompletedByDealDoesNotFreeze();
		winShowsDialogAndCounts();
	}

	void dealsEachSuitCount() throws Exception {
		String[] suitsWanted = { "[104, 0, 0, 0]", "[52, 0, 0, 52]", "[26, 26, 26, 26]" };
		for (int d = 1; d <= 3; d++) {
			if (d > 1) {
				toSpiderMenu();
			}
			pick(d == 1 ? 0 : d); // Continue comes first once there is a save
			idle();
			int[] suits = new int[4];
			for (CardSprite card : (CardSprite[]) get("cards")) {
				suits[card.slot]++;
			}
			assertEquals(suitsWanted[d - 1], Arrays.toString(suits));
			assertEquals("[6, 6, 6, 6, 5, 5, 5, 5, 5, 5]", Arrays.toString(sizes()));
			for (int c = 0; c < 10; c++) {
				assertEquals("only the last card face up", "1 true", col(c).stream().filter(card -> card.faceUp).count() + " " + col(c).lastElement().faceUp);
			}
			assertEquals("one stock row dealt, score 500", "1 500", num("dealtRows") + " " + num("score"));
			assertEquals("games played", 1, MainCanvas.saveValues[14 + d]);
		}
	}

	void moveByKeysThenUndoAndRedo() throws Exception {
		int[] m = move(false);
		assertEquals("one move costs a point", "1 499", num("moves") + " " + num("score"));
		int[] after = sizes();
		play(UNDO);
		assertEquals(m[1], col(m[0]).size());
		assertEquals("0 500", num("moves") + " " + num("score"));
		play(REDO);
		assertArrayEquals(after, sizes());
		assertEquals("1 499", num("moves") + " " + num("score"));
	}

	void moveByTapsAndDragMarker() throws Exception {
		move(true);
		assertEquals(2, num("moves"));
		// A card pressed and dragged: the marker follows the finger.
		int ground = pixel(160, 300);
		CardSprite top = col(3).lastElement();
		touch(MotionEvent.ACTION_DOWN, top.currentX + 5, top.currentY + 5);
		settle();
		touch(MotionEvent.ACTION_MOVE, 160, 300);
		settle();
		assertNotEquals("drag marker drawn", ground, pixel(160, 300));
		touch(MotionEvent.ACTION_UP, 160, 300);
		play(KeyEvent.KEYCODE_5); // the release on nothing kept the selection; fire on it clears it
		assertEquals(ground, pixel(160, 300));
	}

	void dealRowByTap() throws Exception {
		int[] before = sizes();
		int rows = num("dealtRows");
		CardSprite stock = ((CardSprite[][]) get("deck"))[rows][0];
		tap(stock.currentX + 4, stock.currentY + ScreenLayout.cardHeight / 2);
		idle();
		assertEquals(rows + 1, num("dealtRows"));
		for (int c = 0; c < 10; c++) {
			assertEquals(before[c] + 1, col(c).size());
			assertTrue(col(c).lastElement().faceUp);
		}
	}

	void collectRunThenUndoAndRedo() throws Exception {
		arrange(0, false);
		move(false);
		assertEquals("collected", 1, num("completedCount"));
		assertEquals("500 - 1 + 100", 599, num("score"));
		assertEquals("the pile shows its King", 12, ((CardSprite[]) get("stockCells"))[0].offset);
		assertEquals(0, col(0).size());
		play(UNDO);
		assertEquals("run and Ace are back", "0 500 1", num("completedCount") + " " + num("score") + " " + col(1).size());
		play(REDO);
		assertEquals("redone with its run", "1 599", num("completedCount") + " " + num("score"));
	}

	void continueRestoresTheGame() throws Exception {
		String before = board();
		int pileY = ((CardSprite[]) get("stockCells"))[0].currentY;
		toSpiderMenu();
		pick(0); // Continue: the save is read back from its file, as after a restart
		idle();
		assertEquals(before, board());
		assertEquals("restored pile at its height", pileY, ((CardSprite[]) get("stockCells"))[0].currentY);
		assertEquals("the history came back too", 8, ((TreeNode) get("undoList")).id);
	}

	void continueOfACutSaveDealsANewGame() throws Exception {
		toSpiderMenu();
		RecordStore store = RecordStore.openStore(SpiderSolitaire.storeName, false);
		store.setRecord(1, new byte[] { 0, 0, 0, 3, 0, 0 }, 0, 6); // the level, then the save ends
		store.close();
		pick(0);
		idle();
		assertEquals("a new deal at the saved level", "3 1 500 0", num("difficultyLevel") + " " + num("dealtRows") + " " + num("score") + " " + num("moves"));
		assertEquals("[6, 6, 6, 6, 5, 5, 5, 5, 5, 5]", Arrays.toString(sizes()));
	}

	void undoAfterRunCompletedByDealDoesNotFreeze() throws Exception {
		arrange(0, true);
		play(DEAL);
		assertEquals("13 cards, King to Ace, not collected", "6 13", num("dealtRows") + " " + col(0).size());
		move(false); // a move elsewhere: the run the deal completed is collected after it
		assertEquals(1, num("completedCount"));
		for (int i = 0; i < 3; i++) {
			play(UNDO);
		}
		assertEquals("the deal is undone", "5 12", num("dealtRows") + " " + col(0).size());
		play(REDO);
		assertEquals(6, num("dealtRows"));
		play(REDO);
		assertEquals("the collection is redone", 1, num("completedCount"));
		play(UNDO);
		assertEquals("0 13", num("completedCount") + " " + col(0).size());
	}

	void winShowsDialogAndCounts() throws Exception {
		int d = num("difficultyLevel");
		int wins = MainCanvas.saveValues[17 + d];
		arrange(7, false);
		move(true);
		waitFor(() -> menuId() == 8, 20000);
		assertEquals(wins + 1, MainCanvas.saveValues[17 + d]);
		assertEquals("best score", 599, MainCanvas.saveValues[20 + d]);
		digit(5);
		assertEquals(6, menuId());
		assertFalse("no save to continue", GameApp.hasRecord(SpiderSolitaire.storeName));
	}

	static Object get(String name) throws Exception {
		Field f = SpiderSolitaire.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(MainCanvas.instance.screen);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static Vector<CardSprite> col(int c) throws Exception {
		return ((Vector<CardSprite>[]) get("colsCards"))[c];
	}

	static int[] sizes() throws Exception {
		int[] s = new int[10];
		for (int c = 0; c < 10; c++) {
			s[c] = col(c).size();
		}
		return s;
	}

	static void play(int keyCode) {
		key(keyCode);
		idle();
	}

	/** Waits until the game is playing (or won), with no card moving and the last key taken, for a few frames. */
	static void idle() {
		BooleanSupplier ready = () -> {
			try {
				return MainCanvas.instance.screen instanceof SpiderSolitaire && KeyCanvas.currentKey == 999999
						&& (menuId() == 8 || num("state") == 2 && !(Boolean) get("animating"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		};
		do {
			waitFor(ready, 20000);
			settle();
		} while (!ready.getAsBoolean());
	}

	/** Pause menu, "Main menu": the game is saved and the Spider menu shows. */
	static void toSpiderMenu() {
		leftSoft();
		assertEquals("pause menu", 7, menuId());
		pick(5);
		assertEquals(6, menuId());
	}

	static String board() throws Exception {
		String b = num("score") + " " + num("moves") + " " + num("dealtRows") + " " + num("completedCount") + " " + num("difficultyLevel");
		for (int c = 0; c < 10; c++) {
			for (CardSprite card : col(c)) {
				b += " " + card.spriteId + card.faceUp;
			}
			b += " |";
		}
		return b;
	}

	/** Moves the first run that fits on another column (dealing a row while none does); gives {from, its old size}. */
	static int[] move(boolean taps) throws Exception {
		for (int tries = 0; tries < 6; tries++, play(DEAL)) {
			for (int a = 0; a < 10; a++) {
				Vector<CardSprite> v = col(a);
				int i = v.size() - 1;
				while (i > 0 && v.get(i - 1).faceUp && v.get(i - 1).offset == v.get(i).offset + 1) {
					i--;
				}
				for (int b = 0; b < 10; b++) {
					if (i >= 0 && b != a && col(b).size() > 0 && col(b).lastElement().offset == v.get(i).offset + 1) {
						int[] m = { a, v.size() };
						choose(a, taps);
						choose(b, taps);
						idle();
						assertEquals("the run left column " + a, i, col(a).size());
						return m;
					}
				}
			}
		}
		throw new AssertionError("no move after six deals");
	}

	/** Fires on a column: by keys, moving the cursor there first, or by a tap on its top card. */
	static void choose(int c, boolean taps) throws Exception {
		CardSprite top = col(c).lastElement();
		for (int i = 0; i < 10 && !taps && num("cursorColumn") != c; i++) {
			digit(6);
		}
		if (taps) {
			tap(top.currentX + ScreenLayout.cardWidth / 2, top.currentY + ScreenLayout.cardHeight / 2);
		} else {
			assertEquals(c, num("cursorColumn"));
			digit(5);
		}
	}

	/**
	 * Writes a save of a position a random deal rarely gives and continues it: sets 0..done-1
	 * collected, the King-to-2 of the next set on column 0, its Ace on column 1 or (aceInDeck) first
	 * in the last stock row, followed there by a 5 and a 6 (cards 95, 96) for columns 1 and 2. Cards
	 * from the next set up to 94 lie on the other columns, face down but the last.
	 */
	static void arrange(int done, boolean aceInDeck) throws Exception {
		int d = num("difficultyLevel");
		int ace = 13 * done;
		int first = aceInDeck ? 1 : 2;
		toSpiderMenu();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int v : new int[] { d, 500, 0, aceInDeck ? 5 : 6, done }) {
			out.writeInt(v);
		}
		out.write(new byte[] { 0, -1, 2, 0 }); // cursor, no selection, playing, selection start
		for (int k = 0; k < 8; k++) {
			out.writeByte(k < done ? 13 * k + 12 : -1);
		}
		out.write(new byte[50]); // stock rows 0 to 4, dealt already
		out.write(new byte[] { (byte) ace, 95, 96, 97, 98, 99, 100, 101, 102, 103 });
		for (int c = 0; c < 10; c++) {
			List<Integer> col = new ArrayList<>();
			for (int i = ace + 12; c == 0 && i > ace; i--) {
				col.add(i);
			}
			if (c == 1 && !aceInDeck) {
				col.add(ace);
			}
			for (int i = ace + 13 + c - first; c >= first && i < 95; i += 10 - first) {
				col.add(i);
			}
			out.writeByte(col.size());
			for (int k = 0; k < col.size(); k++) {
				out.write(new byte[] { (byte) (int) col.get(k), (byte) (c == 0 || k == col.size() - 1 ? 1 : 0), 0, 0 });
			}
		}
		out.writeInt(0); // no undo history
		out.writeInt(0); // nor redo
		RecordStore store = RecordStore.openStore(SpiderSolitaire.storeName, true);
		store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
		store.close();
		pick(0);
		idle();
	}
}
