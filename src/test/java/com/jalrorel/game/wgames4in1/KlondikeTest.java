package com.jalrorel.game.wgames4in1;

import static com.jalrorel.game.wgames4in1.AppHarness.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Klondike as a user reaches it from the main menu, one app run with one step per job. Cards: id =
 * suit * 13 + rank (rank 0 Ace, 12 King); suits 0 ♥, 1 ♦ are red, 2 ♣, 3 ♠ black.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHarness.BitmapSurface.class, qualifiers = "w320dp-h480dp-mdpi")
public class KlondikeTest {

	@Test
	public void klondikeFromItsMenu() throws Exception {
		start();
		toMainMenu();
		digit(6);
		digit(8);
		digit(5);
		assertEquals("Klondike menu", 13, menuId());
		int menuBackground = pixel(30, 60);
		int lowBackground = pixel(160, 420);
		int[] before = Arrays.copyOfRange(MainCanvas.saveValues, 24, 28);
		// "3 cards": 28 cards in 7 columns, three shown; a tap on the stock deals the next three.
		deal(1);
		checkDeal(3, before[2] + 1, 26);
		Vector<?> stock = (Vector<?>) get("stock");
		Object[] next = {stock.get(0), stock.get(1), stock.get(2)};
		CardSprite shown = cell(3);
		tapStock();
		assertSame("the shown cards go to the stock's end", shown, stock.lastElement());
		assertArrayEquals(next, new Object[]{cell(1), cell(2), cell(3)});
		// Leaving keeps the menu's own background; "1 card" (after Continue) deals on the app background.
		toKlondikeMenu();
		assertEquals("no board left behind the menu", menuBackground, pixel(30, 60));
		deal(1);
		checkDeal(1, before[0] + 1, 24);
		assertEquals("the board has the app's background", lowBackground, pixel(160, 420));
		// Foundations up to 10♥ 10♦ 9♣ 9♠; Q♣ shown, K♣ Q♥ in the stock; K♦|K♥|10♠ Q♠ J♥|10♣ K♠|J♣ Q♦|J♠ J♦|-
		arrange("9 22 34 47", 37, "38 11", "25|12|48 50 10|35 51|36 24|49 23|");
		// Key '0', a tap on the stock, key '0': K♣, Q♥, then Q♣ again on the second pass.
		press(0);
		assertEquals(38, cell(1).spriteId);
		tapStock();
		assertEquals(11, cell(1).spriteId);
		press(0);
		assertEquals("second pass", 37, cell(1).spriteId);
		// Selected Q♣ reaches the red Kings by keys, never the empty column 6, nor by a tap.
		press(2);
		press(5);
		assertTrue(cell(1).shifted);
		press(8);
		for (int i = 0; i < 4; i++) {
			assertTrue("cursor on a red King", (Byte) get("tableauCursor") < 2);
			press(6);
		}
		tapColumn(6);
		assertEquals("[]", ids(6));
		assertEquals(37, cell(1).spriteId);
		// Q♣ onto K♦ by keys, K♣ into the empty column by taps, a run and J♥ to its foundation by keys.
		cursorTo(0);
		press(5);
		assertEquals("[25, 37]", ids(0));
		assertEquals("the next card is dealt", 38, cell(1).spriteId);
		tapCard(cell(1));
		tapColumn(6);
		assertEquals("[38]", ids(6));
		// J♥ alone is offered (its foundation is next), '1' adds Q♠, '4' reaches K♥.
		cursorTo(2);
		press(5);
		press(1);
		press(4);
		press(5);
		assertEquals("[12, 50, 10]", ids(1));
		assertEquals("10♠ is played automatically", 48, cell(7).spriteId);
		assertEquals("[]", ids(2));
		press(5);
		press(2);
		press(5);
		assertEquals(10, cell(4).spriteId);
		assertEquals("[12, 50]", ids(1));
		// '*' and the touch bar's undo take back J♥ and the run with its automatic 10♠; '#' redoes.
		press(KeyEvent.KEYCODE_STAR);
		assertEquals("[12, 50, 10]", ids(1));
		tap(200, 470);
		idle();
		assertEquals("[48, 50, 10]", ids(2));
		assertEquals(47, cell(7).spriteId);
		press(KeyEvent.KEYCODE_POUND);
		assertEquals("[12, 50, 10]", ids(1));
		assertEquals(48, cell(7).spriteId);
		// Main menu saves to the store; Continue reads it back, history included (as after a restart).
		String board = board();
		toKlondikeMenu();
		digit(5);
		waitFor(() -> KeyCanvas.state == 2, 10000);
		idle();
		assertEquals(board, board());
		press(KeyEvent.KEYCODE_STAR);
		assertEquals("the history was saved too", "[48, 50, 10]", ids(2));
		// Foundations up to J♥ K♦ 10♣ K♠; Q♥ shown, the stock empty; K♣|J♣ K♥ Q♣|-|-|-|-|-
		arrange("10 25 35 51", 11, "", "38|36 12 37|||||");
		// Q♥ onto K♣, undone with the stock empty: Q♥ shows again and can be played again.
		tapCard(cell(1));
		tapCard(column(0).get(0));
		assertEquals(0, get("freeCellCount"));
		press(KeyEvent.KEYCODE_STAR);
		assertEquals(1, get("freeCellCount"));
		tapCard(cell(1));
		tapCard(column(0).get(0));
		assertEquals("[38, 11]", ids(0));
		// K♥ Q♣ into an empty column frees J♣, all cards play up, and the win dialog counts the win.
		tapCard(column(1).get(2));
		tapColumn(2);
		// the dialog opens first, then the win is counted and saved
		waitFor(() -> menuId() == 8 && stat(25) == before[1] + 1, 20000);
		assertEquals(before[1] + 1, MainCanvas.saveValues[25]);
		digit(5);
		assertEquals("back to the Klondike menu", 13, menuId());
		assertFalse("no Continue after a win", GameApp.hasRecord(SolitaireScreen.storeName));
	}

	/** Reads a private field of the game, after setting it to value[0] when given. */
	static Object get(String name, Object... value) {
		try {
			Field field = SolitaireScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			if (value.length > 0) {
				field.set(MainCanvas.instance.screen, value[0]);
			}
			return field.get(MainCanvas.instance.screen);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static CardSprite cell(int slot) {
		return ((CardSprite[]) get("freeCells"))[slot];
	}

	@SuppressWarnings("unchecked")
	static Vector<CardSprite> column(int c) {
		return ((Vector<CardSprite>[]) get("tableau"))[c];
	}

	static String ids(int c) {
		return column(c).stream().map(card -> card.spriteId).collect(Collectors.toList()).toString();
	}

	static String board() {
		return ids(0) + ids(1) + ids(2) + ids(6) + cell(1).spriteId + " " + cell(7).spriteId;
	}

	/** Waits until no card moves. */
	static void idle() {
		waitFor(() -> !(Boolean) get("animating"), 20000);
	}

	static void press(int key) {
		key(key > 9 ? key : KeyEvent.KEYCODE_0 + key);
		idle();
	}

	static void cursorTo(int c) {
		while ((Byte) get("tableauCursor") != c) {
			press(6);
		}
	}

	static void tapCard(CardSprite card) {
		tap(card.currentX + ScreenLayout.cardWidth / 2, card.currentY + ScreenLayout.cardHeight / 2);
		idle();
	}

	static void tapStock() {
		tap(((int[]) get("cellX"))[0] + ScreenLayout.cardWidth / 2, (Integer) get("cellTop") + ScreenLayout.cardHeight / 2);
		idle();
	}

	static void tapColumn(int c) {
		tap((Integer) get("tableauLeft") + (Integer) get("columnWidth") * c + ScreenLayout.cardWidth / 2, (Integer) get("tableauTop") + 20);
		idle();
	}

	/** Picks entry n of the Klondike menu with a fixed shuffle (seed 6 turns up no Ace). */
	static void deal(int n) throws Exception {
		Field random = GameApp.class.getDeclaredField("random");
		random.setAccessible(true);
		((Random) random.get(null)).setSeed(6);
		pick(n);
		waitFor(() -> KeyCanvas.state == 2, 10000);
		idle();
	}

	static void checkDeal(int shown, int played, int stat) {
		for (int c = 0; c < 7; c++) {
			assertEquals(c + 1, column(c).size());
			assertTrue(column(c).stream().allMatch(card -> card.faceUp));
		}
		assertEquals(shown, get("freeCellCount"));
		assertEquals(24 - shown, ((Vector<?>) get("stock")).size());
		assertEquals("games played", played, MainCanvas.saveValues[stat]);
	}

	/** Pause menu, Main menu: the game is saved and the Klondike menu comes back with Continue. */
	static void toKlondikeMenu() {
		leftSoft();
		assertEquals("pause menu", 7, menuId());
		pick(5);
		assertEquals(13, menuId());
	}

	static int[] cards(String ids) {
		return ids.isEmpty() ? new int[0] : Arrays.stream(ids.split(" ")).mapToInt(Integer::parseInt).toArray();
	}

	/**
	 * A draw-one position, set while the pause menu stops the game: foundation tops by suit, the
	 * card shown, the stock, the columns (separated by '|'). Continue then resumes with it.
	 */
	@SuppressWarnings("unchecked")
	static void arrange(String tops, int shown, String stockIds, String columns) throws Exception {
		leftSoft();
		assertEquals("pause menu", 7, menuId());
		CardSprite[] cards = (CardSprite[]) get("cards");
		CardSprite[] cells = (CardSprite[]) get("freeCells");
		Vector<CardSprite> stock = (Vector<CardSprite>) get("stock");
		Arrays.fill(cells, null);
		Arrays.fill((boolean[]) get("cellEnabled"), true);
		cells[1] = cards[shown];
		for (int s = 0; s < 4; s++) {
			cells[s + 4] = cards[cards(tops)[s]];
		}
		stock.clear();
		Arrays.stream(cards(stockIds)).forEach(id -> stock.add(cards[id]));
		String[] piles = columns.split("\\|", -1);
		for (int c = 0; c < 7; c++) {
			Vector<CardSprite> pile = column(c);
			pile.clear();
			Arrays.stream(cards(piles[c])).forEach(id -> pile.add(cards[id]));
		}
		for (CardSprite card : cards) {
			card.shifted = card.highlighted = false;
			card.faceUp = !stock.contains(card);
			int slot = Arrays.asList(cells).indexOf(card);
			if (slot > 0) {
				card.setPosition(((int[]) get("cellX"))[slot], (Integer) get("cellTop"));
			}
		}
		get("freeCellCount", 1);
		get("cursorOnCells", false);
		get("undoMove", (Object) null);
		Method layout = SolitaireScreen.class.getDeclaredMethod("layoutColumns");
		layout.setAccessible(true);
		layout.invoke(MainCanvas.instance.screen);
		MainCanvas.instance.screen.enabled = true;
		digit(5);
		idle();
	}
}
