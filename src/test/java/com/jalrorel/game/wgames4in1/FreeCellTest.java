package com.jalrorel.game.wgames4in1;

import static com.jalrorel.game.wgames4in1.AppHarness.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * FreeCell as a user plays it from its menu: one app run, one job after the other. A position is
 * arranged directly only where a random deal cannot give it (the pause menu holds the game
 * meanwhile, so the game thread leaves the board alone), and it is finished with a real move.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHarness.BitmapSurface.class, qualifiers = "w320dp-h480dp-mdpi")
public class FreeCellTest {

	private int played, won;
	private String dealt, beforeAuto;

	@Test
	public void freeCellFromItsMenu() throws Exception {
		start();
		toMainMenu();
		digit(6);
		digit(5);
		assertEquals("FreeCell menu", 5, menuId());
		played = MainCanvas.saveValues[13];
		won = MainCanvas.saveValues[14];
		digit(5); // New game (no Continue yet)
		still();
		dealIsALegalLayout();
		undoWithNothingToUndoDropsTheSelection();
		keysMoveACardAndKeys1379IgnoreAFreeCellCard();
		tapsRefuseAnIllegalMoveAndMakeALegalOne();
		dragMovesACardWithTheMarker();
		autoPlaySendsAnUncoveredCardHomeAndUndoRedoIt();
		continueRestoresTheGameAndRestartReplaysTheDeal();
		wonGameShowsTheDialogAndCounts();
	}

	private void dealIsALegalLayout() {
		Set<Integer> seen = new HashSet<>();
		for (int c = 0; c < 8; c++) {
			assertTrue("column " + c + " size", columns()[c].size() <= (c < 4 ? 7 : 6));
			for (Object o : columns()[c]) seen.add(((CardSprite) o).spriteId);
			assertTrue("aces on top go home", columns()[c].isEmpty() || top(c).offset != 0);
			assertTrue("free cells start empty", c > 3 || slots()[c] == null);
		}
		for (int s = 0; s < 4; s++) {
			for (int r = 0; r <= rank(s); r++) {
				assertTrue("foundation of its suit", seen.add(s * 13 + r) && slots()[s + 4].slot == s);
			}
		}
		assertEquals("52 different cards", 52, seen.size());
		assertEquals("played counter", played + 1, MainCanvas.saveValues[13]);
		assertTrue(GameApp.hasRecord("Solitaire") && GameApp.hasRecord("Solitaire0"));
		dealt = board();
	}

	/** Slip: undo with an empty history left a hidden selection and the blocked highlights. */
	private void undoWithNothingToUndoDropsTheSelection() {
		digit(5);
		assertTrue((byte) the("selectedPile") >= 0);
		key(KeyEvent.KEYCODE_STAR);
		assertEquals("no selection left", -1, (byte) the("selectedPile"));
		for (CardSprite card : cards()) assertFalse(card.shifted || card.highlighted);
	}

	private void keysMoveACardAndKeys1379IgnoreAFreeCellCard() {
		// A queen in cell 0 and a black king on column 0, so the queen may leave its cell.
		CardSprite queen = cards()[11];
		CardSprite king = cards()[38];
		arrange(() -> {
			take(queen);
			take(king);
			columns()[0].addElement(king);
			slots()[0] = queen;
		});
		digit(2); // to the free cells
		digit(5); // pick up the queen
		digit(8); // to the columns
		assertFalse((Boolean) the("cursorInCells"));
		for (int d : new int[] {1, 3, 7, 9}) digit(d);
		for (CardSprite card : cards()) {
			assertEquals("1/3/7/9 mark no column card while a cell card is held", card == queen, card.shifted);
		}
		int at = (Byte) the("cursorColumn");
		assertSame(king, top(at));
		digit(5);
		still();
		assertSame("key move: cell to column", queen, top(at));
		assertNull(slots()[0]);
	}

	private void tapsRefuseAnIllegalMoveAndMakeALegalOne() {
		int a = singleTop();
		CardSprite card = top(a);
		tapCard(card);
		assertEquals(a, (byte) the("selectedPile"));
		int b = 0;
		while (b == a || columns()[b].isEmpty() || canStack(top(b), card)) b++;
		String before = board();
		tapCard(top(b));
		assertEquals("illegal move refused", before, board());
		assertEquals(a, (byte) the("selectedPile"));
		int cell = emptyCell(a);
		tapCell(cell);
		still();
		assertSame("tap move: column top to a free cell", card, slots()[cell]);
	}

	private void dragMovesACardWithTheMarker() {
		int col = singleTop();
		CardSprite card = top(col);
		int cell = emptyCell(col);
		int x = slotX(cell) + ScreenLayout.cardWidth / 2;
		int y = cellY() + ScreenLayout.cardHeight / 2;
		touch(MotionEvent.ACTION_DOWN, card.currentX + 10, card.currentY + 10);
		settle();
		touch(MotionEvent.ACTION_MOVE, x, y);
		settle();
		int marker = pixel(x, y);
		assertTrue("orange card marker under the finger", (marker >> 16 & 255) > 200 && (marker & 255) < 100);
		touch(MotionEvent.ACTION_UP, x, y);
		still();
		assertSame("dropped in the free cell", card, slots()[cell]);
	}

	private void autoPlaySendsAnUncoveredCardHomeAndUndoRedoIt() {
		// The card a foundation waits for goes under a column top; moving that top uncovers it.
		int suit = 0;
		for (int s = 1; s < 4; s++) if (rank(s) < rank(suit)) suit = s;
		CardSprite next = cards()[suit * 13 + rank(suit) + 1];
		int col = singleTop();
		arrange(() -> {
			take(next);
			columns()[col].insertElementAt(next, columns()[col].size() - 1);
		});
		String before = beforeAuto = board();
		tapCard(top(col));
		tapCell(emptyCell(col));
		still();
		assertTrue("auto-play to the foundation", rank(suit) >= next.offset);
		String after = board();
		// '*' and '#', then the touch bar's Undo and Redo
		Runnable[] steps = {() -> key(KeyEvent.KEYCODE_STAR), () -> key(KeyEvent.KEYCODE_POUND),
				() -> tap(WIDTH * 5 / 8, HEIGHT - 5), () -> tap(WIDTH * 7 / 8, HEIGHT - 5)};
		for (int i = 0; i < 4; i++) {
			steps[i].run();
			still();
			assertEquals(i % 2 == 0 ? "undo takes back the move and its auto-play" : "redo", i % 2 == 0 ? before : after, board());
		}
	}

	private void continueRestoresTheGameAndRestartReplaysTheDeal() {
		tap(WIDTH * 3 / 8, HEIGHT - 5); // touch-bar Help
		assertEquals("help", 11, menuId());
		digit(5);
		assertEquals("back in the game", 2, KeyCanvas.state);
		String before = board();
		leftSoft();
		assertEquals("pause menu", 7, menuId());
		pick(5); // Main menu: saves the game
		assertEquals("FreeCell menu", 5, menuId());
		digit(5); // Continue
		still();
		assertEquals("Continue restores the board", before, board());
		key(KeyEvent.KEYCODE_STAR);
		still();
		assertEquals("the undo history was saved too", beforeAuto, board());
		leftSoft();
		pick(2); // Restart
		still();
		assertEquals("Restart replays the deal", dealt, board());
		assertEquals(played + 2, MainCanvas.saveValues[13]);
	}

	private void wonGameShowsTheDialogAndCounts() throws Exception {
		arrange(() -> {
			for (int s = 0; s < 4; s++) {
				columns()[s].removeAllElements();
				columns()[s + 4].removeAllElements();
				columns()[s].addElement(cards()[s * 13 + 12]);
				slots()[s] = null;
				slots()[s + 4] = cards()[s * 13 + 11];
			}
		});
		tapCard(top(0));
		tapCell(1); // the last move: every king then goes home
		// the dialog opens first, then the win is counted and saved
		waitFor(() -> menuId() == 8 && stat(14) == won + 1, 20000);
		assertEquals("won counter", won + 1, MainCanvas.saveValues[14]);
		assertEquals("stats store: played", played + 2, stat(13));
		digit(5); // OK
		assertEquals("back to the FreeCell menu", 5, menuId());
		assertFalse("a won game is not offered as Continue", GameApp.hasRecord("Solitaire"));
	}

	/** Changes the position while the pause menu holds the game, then continues the game. */
	private static void arrange(Runnable setup) {
		leftSoft();
		assertEquals(7, menuId());
		setup.run();
		for (CardSprite card : cards()) card.shifted = card.highlighted = false;
		for (int i = 0; i < 8; i++) {
			((boolean[]) the("slotEnabled"))[i] = true;
			if (slots()[i] != null) slots()[i].setPosition(slotX(i), cellY());
		}
		the("selectedPile", (byte) -1);
		the("draggingStack", false);
		the("layoutCards()");
		the("updateMoveLimits()");
		MainCanvas.instance.screen.enabled = true;
		digit(5); // Continue
		assertEquals(2, KeyCanvas.state);
	}

	private static void take(CardSprite card) {
		for (Vector column : columns()) column.removeElement(card);
		for (int i = 0; i < 4; i++) if (slots()[i] == card) slots()[i] = null;
	}

	/** Waits until the cards have landed and auto-play is over. */
	private static void still() {
		settle();
		waitFor(() -> !(Boolean) the("autoMoving") && ((Vector) the("homeCards")).isEmpty(), 20000);
		settle();
	}

	private static void tapCard(CardSprite card) { tap(card.currentX + ScreenLayout.cardWidth / 2, card.currentY + ScreenLayout.cardHeight / 2); }
	private static void tapCell(int cell) { tap(slotX(cell) + ScreenLayout.cardWidth / 2, cellY() + ScreenLayout.cardHeight / 2); }

	/** A column whose top card is picked up alone. */
	private static int singleTop() {
		for (int c = 0; ; c++) {
			int n = columns()[c].size();
			if (n == 1 || n > 1 && !canStack((CardSprite) columns()[c].elementAt(n - 2), top(c))) return c;
		}
	}

	private static int emptyCell(int not) {
		int cell = 0;
		while (slots()[cell] != null || cell == not) cell++;
		return cell;
	}

	private static boolean canStack(CardSprite top, CardSprite bottom) { return (top.slot < 2) != (bottom.slot < 2) && top.offset == bottom.offset + 1; }
	private static int rank(int suit) { return slots()[suit + 4] == null ? -1 : slots()[suit + 4].offset; }

	private static String board() {
		StringBuilder b = new StringBuilder();
		for (Vector column : columns()) {
			for (Object o : column) b.append(((CardSprite) o).spriteId).append(',');
			b.append('|');
		}
		for (CardSprite card : slots()) b.append(card == null ? -1 : card.spriteId).append(',');
		return b.toString();
	}

	private static CardSprite top(int col) { return (CardSprite) columns()[col].lastElement(); }
	private static Vector[] columns() { return (Vector[]) the("columns"); }
	private static CardSprite[] slots() { return (CardSprite[]) the("slots"); }
	private static CardSprite[] cards() { return (CardSprite[]) the("cards"); }
	private static int slotX(int i) { return ((int[]) the("slotX"))[i]; }
	private static int cellY() { return (Integer) the("cellRowY"); }

	/** The game's own (private) field, set first if a value is given; or its method, for "name()". */
	private static Object the(String name, Object... value) {
		Object game = MainCanvas.instance.screen;
		try {
			if (name.endsWith("()")) {
				Method method = FreeCellGame.class.getDeclaredMethod(name.substring(0, name.length() - 2));
				method.setAccessible(true);
				return method.invoke(game);
			}
			Field field = FreeCellGame.class.getDeclaredField(name);
			field.setAccessible(true);
			if (value.length > 0) field.set(game, value[0]);
			return field.get(game);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
