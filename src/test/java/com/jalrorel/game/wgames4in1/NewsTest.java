package com.jalrorel.game.wgames4in1;

import static com.jalrorel.game.wgames4in1.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The news overlay of the main menu, fed by a stand-in news server on this machine at the address
 * of the MIDlet property YC-News-Url (http://localhost:8080/external/api/news/latest/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHarness.BitmapSurface.class, qualifiers = "w320dp-h480dp-mdpi")
public class NewsTest {

	static final String HOST = "http://localhost:8080/";
	static final int BADGE = 0xFFDC1E1E, PAGE = 0xFFF0E6C8, WHITE = 0xFFFFFFFF;
	static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<newsList>\n"
			+ item(11, "Spider Deluxe", "<more text=\"More\" action=\"" + HOST + "news/spider\"/>")
			+ item(12, "Mahjong Tiles", "<more text=\"More\" action=\"" + HOST + "news/mahjong\"/>")
			+ item(13, "Chess Master", "<screenshots url=\"" + HOST + "news/s#.png\" count=\"2\" cache=\"chess#\"/>\n"
					+ "    <more text=\"Demo\" action=\"" + HOST + "demo/chess\"/>\n"
					+ "    <download text=\"Buy\" action=\"" + HOST + "buy/chess\"/>")
			+ "</newsList>\n";

	static String item(int guid, String title, String links) {
		return "  <item type=\"news_new_game_1\">\n    <guid>" + guid + "</guid>\n    <title>" + title + "</title>\n"
				+ "    <pubDate>2012-05-01</pubDate>\n    <description>News about " + title + ".</description>\n"
				+ "    <image url=\"" + HOST + "news/img" + guid + ".png\" cache=\"img" + guid + "\"/>\n    " + links + "\n  </item>\n";
	}

	HttpServer server;
	volatile String lastQuery;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void servedNewsListPageFallbackAndStoredReadMarks() throws Exception {
		serve();
		start();
		toMainMenu();
		// The badge of the logo counts the three served items.
		waitFor(() -> AppServices.NewsRegistry != null && AppServices.NewsRegistry.countUnread() == 3, 30000);
		waitFor(() -> pixel(35, 48) == BADGE, 10000);
		assertTrue(lastQuery, lastQuery.contains("lang=en") && lastQuery.contains("last_id=0"));
		TabPanel list = (TabPanel) KeyCanvas.gameApp.overlay.findWidgetByName("ID_WINDOW_NEWS");
		NewsScene logo = (NewsScene) KeyCanvas.gameApp.overlay.findWidgetByName("ID_WINDOW_LOGO");
		assertFalse(list.selfChild.visible);

		// A tap just beside the logo is the main menu's: its quarter opens the Minesweeper menu.
		tap(8 + logo.getWidth() + 4, 8 + logo.getHeight() / 2);
		assertEquals(4, menuId());
		back();

		// A tap on the logo opens the list: newest item first.
		tap(16, 16);
		assertTrue(list.selfChild.visible);
		assertFalse(logo.selfChild.visible);
		assertEquals(WHITE, pixel(160, 300));
		assertEquals(1, menuId());
		Vector rows = tabs(list);
		assertEquals(3, rows.size());

		// A tap expands the row and marks it read; the count drops.
		tap(160, 30);
		assertEquals(2, AppServices.NewsRegistry.countUnread());
		assertTrue(news(0).read);
		assertEquals(13, news(0).guid);
		// Its link opens the news page of the game; its buy button opens the shop link.
		tap(300, 60);
		waitFor(() -> list.getChild("NEWS_PAGE") != null, 5000);
		settle();
		assertEquals(PAGE, pixel(310, 5));
		NewsScreen page = (NewsScreen) list.getChild("NEWS_PAGE").owner;
		Cell buy = page.getChild("BTN_BUY");
		tap(buy.x + 40, buy.y + 15);
		assertEquals(HOST + "buy/chess", opened());
		// The image of the item came through the download worker and is kept in the store.
		waitFor(() -> AppServices.FileCache.loadBytes("img13") != null, 10000);
		// So were its screenshots, but not the first, whose connection dropped halfway.
		waitFor(() -> AppServices.FileCache.loadBytes("chess2") != null, 10000);
		assertNull(AppServices.FileCache.loadBytes("chess1"));
		Cell back = page.getChild("BACK");
		tap(back.x + 30, back.y + 20);
		assertNull(list.getChild("NEWS_PAGE"));
		assertTrue(list.selfChild.visible);

		// The second row: expanded, read, and its link opens in the browser.
		int top = ((Screen) rows.elementAt(0)).getHeight();
		tap(160, top + 30);
		assertEquals(1, AppServices.NewsRegistry.countUnread());
		tap(300, top + 60);
		assertEquals(HOST + "news/mahjong", opened());

		// The close button at the bottom closes the list and shows the logo again.
		tap(160, 463);
		assertFalse(list.selfChild.visible);
		assertTrue(logo.selfChild.visible);
		assertEquals(1, menuId());

		// Server gone: a language change fetches again and the shipped Russian file is shown.
		server.stop(0);
		server = null;
		language(1);
		waitFor(() -> AppServices.NewsRegistry.getItems() != null && AppServices.NewsRegistry.getItems().size() == 2, 30000);
		assertTrue(news(0) instanceof LocalNewsParser);
		assertEquals("Добро пожаловать в 4 в 1", news(1).title);
		assertEquals(2, AppServices.NewsRegistry.countUnread());
		waitFor(() -> pixel(35, 48) == BADGE, 10000);

		// Back to English: the served items and their read marks come back from the YourCraft
		// store (the path a restart takes), ahead of them the local English items.
		language(0);
		waitFor(() -> AppServices.NewsRegistry.getItems().size() == 5, 30000);
		assertEquals("Welcome to 4 in 1 Games", news(1).title);
		assertEquals(13, news(2).guid);
		assertTrue(news(2).read);
		assertEquals(12, news(3).guid);
		assertTrue(news(3).read);
		assertEquals(11, news(4).guid);
		assertFalse(news(4).read);
		assertEquals(3, AppServices.NewsRegistry.countUnread());
	}

	/** Picks language n in the system menu and returns to the main menu. */
	static void language(int n) throws Exception {
		leftSoft();
		choose(7);
		assertEquals("language menu", 12, menuId());
		choose(n);
		while (menuId() != 1) {
			back();
		}
	}

	static NewsItem news(int i) {
		return (NewsItem) AppServices.NewsRegistry.getItems().elementAt(i);
	}

	static String opened() {
		Intent view = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view.getDataString();
	}

	static Vector tabs(TabPanel list) throws Exception {
		Field f = TabPanel.class.getDeclaredField("tabs");
		f.setAccessible(true);
		return (Vector) f.get(list);
	}

	void serve() throws Exception {
		byte[] png = png(64, 40, 0xFF30C060);
		server = localServer();
		server.createContext("/external/api/news/latest/", ex -> {
			lastQuery = ex.getRequestURI().getQuery();
			reply(ex, FEED.getBytes("UTF-8"));
		});
		server.createContext("/news/", ex -> {
			if (ex.getRequestURI().getPath().endsWith("/s1.png")) {
				ex.sendResponseHeaders(200, png.length);
				ex.getResponseBody().write(png, 0, png.length / 2);
				ex.getResponseBody().flush();
				ex.close();
			} else {
				reply(ex, png);
			}
		});
		server.start();
	}
}
