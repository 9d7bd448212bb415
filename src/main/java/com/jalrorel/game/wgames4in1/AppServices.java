package com.jalrorel.game.wgames4in1;

import android.util.Log;

import java.util.Locale;
import java.util.Vector;

/**
 * Services of the news feature: the host (log, language, captions, news callbacks), the running
 * news manager and the record cache of news state and downloaded images.
 */
public final class AppServices {

	/** The host the news code logs to and hands the news to. */
	public static final AppServices Logger = new AppServices();

	/** The running news manager; set by whoever starts it. */
	public static NewsFetcher NewsRegistry = null;

	/** News state and downloaded files, in the "YourCraft" record store. */
	public static final RecordStorage FileCache = new RecordStorage();

	/** [0] caption of the news panel's close button, [1] caption of a news link. */
	public final String[] texts = "ru".equals(getLanguage())
			? new String[] {"Назад", "Подробнее"} : new String[] {"Back", "More"};

	public final void log(String message)
	{
		Log.d("YourCraft", message);
	}

	/** The language the game set for the overlay, else the device's. */
	public final String getLanguage()
	{
		String language = KeyCanvas.gameApp != null ? KeyCanvas.gameApp.language : null;
		return language != null ? language : Locale.getDefault().getLanguage();
	}

	/** The news list ("ID_WINDOW_NEWS") of the game's overlay, or null while there is none. */
	private static TabPanel newsPanel()
	{
		WidgetContainer overlay = KeyCanvas.gameApp != null ? KeyCanvas.gameApp.overlay : null;
		return overlay != null ? (TabPanel) overlay.findWidgetByName("ID_WINDOW_NEWS") : null;
	}

	/** The stored news of the language were loaded: they replace the list. */
	public final void updateNews(int unread, Vector list, boolean notify)
	{
		TabPanel panel = newsPanel();
		if (panel != null)
			panel.setTabs(list, false);
	}

	/** A feed arrived: its items go on top of the list. */
	public final void deliverNews(Vector all, Vector fresh, boolean notify)
	{
		TabPanel panel = newsPanel();
		if (panel != null)
			panel.setTabs(fresh, true);
	}
}
