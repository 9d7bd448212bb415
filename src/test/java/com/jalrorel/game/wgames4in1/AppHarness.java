package com.jalrorel.game.wgames4in1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the app as the launcher does, with a bitmap standing in for the screen's surface, and
 * drives it as a user would: keys, taps, and looking at what the screen shows.
 */
public final class AppHarness {

	public static final int WIDTH = 320;
	public static final int HEIGHT = 480;

	/** The device's surface: what the view draws lands in this bitmap. */
	@Implements(SurfaceView.class)
	public static class BitmapSurface extends ShadowSurfaceView {
		public static Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		public static volatile int frames;
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas(bitmap);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				frames++;
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	public static ActivityController<Application> controller;

	/** Launches the activity, creates the surface and waits for the first dialog or menu. */
	public static void start() {
		// The device plays every sound the app opens.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		controller = Robolectric.buildActivity(Application.class).setup();
		ScreenManager view = AppCtrl.gameView;
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		waitFor(() -> KeyCanvas.state == 3 && MainCanvas.instance.menuId >= 0, 60000);
		settle();
	}

	/** Keeps the UI thread running until the condition holds. */
	public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.nanoTime() + timeoutMillis * 1000000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out; state " + KeyCanvas.state + " menu " + (MainCanvas.instance == null ? -1 : MainCanvas.instance.menuId));
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A store's record past its first ints, read as the game reads it. */
	public static DataInputStream record(String store, int skipInts) throws Exception {
		RecordStore rs = RecordStore.openStore(store, false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.loadRecord(1)));
		rs.close();
		in.skipBytes(skipInts * 4);
		return in;
	}

	/** The int at index of the `stats` store (counters and settings); -1 while it can't be read. */
	public static int stat(int index) {
		try {
			return record("stats", index).readInt();
		} catch (Exception e) {
			return -1;
		}
	}

	/** Waits until the game thread has taken the last input and painted a few frames. */
	public static void settle() {
		// A key stays latched while the screen takes none (the open news list): go on after 30 frames.
		int shown = BitmapSurface.frames;
		waitFor(() -> KeyCanvas.currentKey == 999999 || BitmapSurface.frames >= shown + 30, 10000);
		int seen = BitmapSurface.frames;
		waitFor(() -> BitmapSurface.frames >= seen + 3 || KeyCanvas.state == -1, 10000);
	}

	/** Presses an Android key on the view. */
	public static void key(int keyCode) {
		AppCtrl.gameView.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		settle();
	}

	/** Presses a digit key ('5' is fire, '2' up, '8' down). */
	public static void digit(int d) {
		key(KeyEvent.KEYCODE_0 + d);
	}

	/** Moves down n rows and fires. */
	public static void pick(int n) {
		for (int i = 0; i < n; i++) {
			digit(8);
		}
		digit(5);
	}

	/** Moves the highlight of the open list to entry i and picks it. */
	public static void choose(int i) throws Exception {
		java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("selectedIndex");
		f.setAccessible(true);
		while (f.getInt(MainCanvas.instance) != i) {
			digit(8);
		}
		digit(5);
	}

	/** The left soft key (Menu). */
	public static void leftSoft() {
		key(KeyEvent.KEYCODE_MENU);
	}

	/** The Back key, which is the right soft key outside a game. */
	public static void back() {
		key(KeyEvent.KEYCODE_BACK);
	}

	/** Answers the first-start dialogs: ad notice OK, first language, sound on. */
	public static void toMainMenu() {
		while (MainCanvas.instance.menuId != 1) {
			digit(5);
		}
	}

	/** System menu → No ads → Yes: the Market's answer is the error text and ads stay on. */
	public static void buyNoAdsUnpaid() throws Exception {
		leftSoft();
		choose(1);
		assertEquals("Market offer", 20, menuId());
		digit(5);
		assertEquals("result screen", 17, menuId());
		assertTrue(GameMenusTest.shownText().startsWith("The purchase did not"));
		assertFalse(MainCanvas.adFree);
	}

	public static int menuId() {
		return MainCanvas.instance.menuId;
	}

	/** Presses and releases a point of the screen. */
	public static void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		settle();
		touch(MotionEvent.ACTION_UP, x, y);
		settle();
	}

	public static void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		AppCtrl.gameView.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Colour of a pixel of the screen. */
	public static int pixel(int x, int y) {
		return BitmapSurface.bitmap.getPixel(x, y);
	}

	/** A server on this machine at localhost:8080, the address res.dat and midlet.properties name. */
	public static HttpServer localServer() throws Exception {
		// Another program on this machine may hold the port for a while: wait for it.
		for (int tries = 0;; tries++) {
			try {
				return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
			} catch (BindException e) {
				if (tries == 120) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	/** Answers with the body, or 404 for none. */
	public static void reply(HttpExchange ex, byte[] body) throws IOException {
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	/** A PNG of one colour. */
	public static byte[] png(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static void shot(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			BitmapSurface.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
