package com.jalrorel.game.wgames4in1;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;
import java.util.Random;

/**
 * The MIDlet: AppCtrl drives its life cycle through changeState and destroy, its properties come
 * from the shipped /midlet.properties, and it owns the MainCanvas. The statics are the app-wide
 * services MainCanvas and the games call.
 */
public abstract class GameApp {

	/** The host sends the Back key as 1048560, which KeyCanvas turns into a soft key. */
	static boolean enabled = true;

	/** The first-run sound question was answered. */
	static boolean soundChosen;

	/** Application name and version for the About text. */
	static String appInfo;

	/** In-app content name for billing. */
	static String contentName;

	private static final Random random = new Random();

	private Properties properties;

	private MainCanvas canvas;

	/** News overlay drawn over the main menu and handed every pointer event first; built by the first setLanguage. */
	WidgetContainer overlay;

	/** Language of the overlay. */
	String language;

	protected abstract void onInit();

	protected abstract void onResume();

	protected abstract void onPause();

	/** MIDlet property from /midlet.properties, or null. */
	public final String getProperty(String key) {
		if (properties == null) {
			Properties p = new Properties();
			try {
				InputStream in = AppCtrl.openResource("/midlet.properties");
				p.load(in);
				in.close();
			} catch (Exception e) {
			}
			properties = p;
			appInfo = p.getProperty("MIDlet-Name", "") + " " + p.getProperty("MIDlet-Version", "");
		}
		return properties.getProperty(key);
	}

	public final String getAppProperty(String key) {
		return getProperty(key);
	}

	/** 1 starts the MIDlet, or resumes it after 2, which pauses it. */
	final void changeState(int state) {
		if (state == 1) {
			if (canvas == null) {
				onInit();
				canvas = new MainCanvas();
				MainCanvas.loadSettings();
				canvas.show();
				MainCanvas.setActive(true);
			} else {
				onResume();
				canvas.show();
			}
		} else if (state == 2 && canvas != null) {
			onPause();
			canvas.setVisible(false);
		}
	}

	/** Ends the MIDlet once: the canvas saves the game and releases its resources. */
	final void destroy() {
		MainCanvas c = canvas;
		canvas = null;
		if (c != null) {
			c.destroy();
		}
	}

	/** Quits the app (MIDlet notifyDestroyed). */
	final void exit() {
		destroy();
	}

	public final void draw(Graphics g) {
		if (overlay != null) {
			overlay.handleCommand(g);
		}
	}

	/** Returns true when the overlay took the pointer event (0 press, 1 drag, 2 release, 3 poll). */
	public final boolean handlePointer(int type, int x, int y) {
		// The overlay is only shown on the main menu; a poll is taken while the news list is open.
		if (overlay == null || canvas == null || canvas.menuId != 1) {
			return false;
		}
		if (type == 3) {
			return overlay.findWidgetByName("ID_WINDOW_NEWS").selfChild.visible;
		}
		if (type == 0) {
			overlay.onDrag(x, y);
		} else if (overlay.pressed && type == 1) {
			overlay.onPointer(x, y);
		} else if (overlay.pressed && type == 2) {
			overlay.onRelease(x, y);
		}
		return overlay.pressed;
	}

	/** The first call builds the news overlay and starts the news feed; later calls switch its language. */
	public final void setLanguage(String code) {
		language = code;
		if (overlay == null) {
			AnimationLoader.load("/yourcraft/anims", 0);
			FontPaths.initInstance();
			WidgetContainer container = new WidgetContainer();
			NewsScene logo = new NewsScene("ID_WINDOW_LOGO", container);
			logo.setLocation(8, 8);
			container.addWidget(logo);
			TabPanel list = new TabPanel("ID_WINDOW_NEWS", container);
			list.disable();
			container.addWidget(list);
			overlay = container;
			// The stored news of the language reach the list as the news manager is made.
			AppServices.NewsRegistry = new NewsFetcher(0, getProperty("MIDlet-Version"), 0, 0, 0, 0, code, null);
			AppServices.NewsRegistry.start();
		} else {
			AppServices.NewsRegistry.setLang(code);
		}
	}

	static void trace(String message) {
		Log.d("GameApp", message);
	}

	static InputStream openAsset(String path) {
		return AppCtrl.openResource(path);
	}

	static BitmapFont loadFont(String name) {
		return BitmapFont.load("/" + name, 0, 0, 0, false, false);
	}

	/** 1 when the market sold the product, 0 when not. */
	static byte checkLicense(String productId) {
		return PurchaseManager.checkLicense(productId);
	}

	/** Hands the purchases the market reported to the game. */
	static void loadState() {
		PurchaseManager.notifyChanged();
	}

	static boolean hasRecord(String storeName) {
		try {
			RecordStore.openStore(storeName, false).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Network operator code that AppCtrl stored at start-up. */
	static String getOperator() {
		try {
			return System.getProperty(TextStyle.decodeUtf(AppCtrl.keyOperator, true));
		} catch (Exception e) {
			return null;
		}
	}

	static void openUrl(String url) throws Exception {
		AppCtrl.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	static void openStore() {
		trace("store");
	}

	static boolean isSimpleMenu() {
		return "true".equals(KeyCanvas.gameApp.getProperty("Simple-Menu"));
	}

	static boolean isHighScoreMode() {
		return "true".equals(KeyCanvas.gameApp.getProperty("High-Score-Mode"));
	}

	/** Finishes the activity when the MIDlet has ended. */
	static void shutdown() {
		if (AppCtrl.activity != null) {
			AppCtrl.activity.finish();
		}
	}

	/** A random number from min to max, both included. */
	static int randomInRange(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	static int getWidth() {
		return AppCtrl.gameView.width;
	}
}
