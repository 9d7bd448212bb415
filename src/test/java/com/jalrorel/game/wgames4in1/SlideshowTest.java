package com.jalrorel.game.wgames4in1;

import static com.jalrorel.game.wgames4in1.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Slideshow ads under the main menu, served by a stand-in on this machine at the address of the
 * SSADURL setting of res.dat (http://localhost:8080/slideshow.xml).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHarness.BitmapSurface.class, qualifiers = "w320dp-h480dp-mdpi")
public class SlideshowTest {

	static final String HOST = "http://localhost:8080/";
	static final int RED = 0xFFE02070, BLUE = 0xFF20A0E0;
	static final String LIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<slideshow width=\"240\" height=\"50\">\n"
			+ "  <slide game_id=\"7\" link=\"" + HOST + "game7\" src=\"" + HOST + "a.png\" timestamp=\"1\"/>\n"
			+ "  <slide game_id=\"8\" link=\"" + HOST + "game8\" src=\"" + HOST + "b.png\" timestamp=\"1\"/>\n"
			+ "</slideshow>\n";

	HttpServer server;
	volatile String list = LIST;
	volatile String lastQuery;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void servedSlidesAreShownCycledOpenedAndCached() throws Exception {
		serve(png(240, 50, RED), png(240, 50, BLUE));
		start();
		toMainMenu();
		waitFor(() -> pixel(160, 440) == RED, 30000);
		assertEquals("width=320&port=1&prod=1", lastQuery);
		// a tap on the slide opens its link in the browser
		tap(160, 460);
		Intent view = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(HOST + "game7", view.getDataString());
		// The same tap also reaches the menu under the slide (it may open a game's menu, which
		// pauses the slideshow); back on the main menu the slides go on.
		if (menuId() != 1) {
			back();
		}
		assertEquals(1, menuId());
		// the slides take turns
		waitFor(() -> pixel(160, 440) == BLUE, 30000);

		// Server gone: the slides keep turning, each image read back from the gamead stores.
		server.stop(0);
		server = null;
		waitFor(() -> pixel(160, 440) == RED, 30000);

		// The next start (exit resets, init configures, the main menu resumes) asks for the list
		// again; the images of unchanged slides come from the cache (the server has none now).
		serve(null, null);
		restartSlideshow();
		waitFor(() -> pixel(160, 440) == RED, 30000);

		// A broken list leaves the menu without slides and nothing fails.
		list = "<slideshow><slide game_id=\"9\" link=";
		restartSlideshow();
		waitFor(() -> loaderState() == 2, 10000);
		settle();
		assertNotEquals(RED, pixel(160, 440));
		assertNotEquals(BLUE, pixel(160, 440));
		assertNull(SlideshowLoader.linkAt(160, 460));
		digit(6);
		digit(5);
		assertEquals("FreeCell menu still opens", 5, menuId());
	}

	/** What MainCanvas does at exit and at the next init and main menu. */
	static void restartSlideshow() {
		SlideshowLoader.reset();
		SlideshowLoader.configure(HOST + "slideshow.xml", "gamead", WIDTH, HEIGHT, 1, 1, 0, 0);
		SlideshowLoader.start();
		SlideshowLoader.resume();
	}

	static int loaderState() {
		try {
			Field f = SlideshowLoader.class.getDeclaredField("state");
			f.setAccessible(true);
			return f.getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Listens where SSADURL points; waits while another run on this machine holds the port. */
	void serve(byte[] a, byte[] b) throws Exception {
		server = localServer();
		server.createContext("/slideshow.xml", ex -> {
			lastQuery = ex.getRequestURI().getQuery();
			reply(ex, "GET".equals(ex.getRequestMethod()) ? list.getBytes("UTF-8") : null);
		});
		server.createContext("/a.png", ex -> reply(ex, a));
		server.createContext("/b.png", ex -> reply(ex, b));
		server.start();
	}
}
