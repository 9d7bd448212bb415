/*
 * Background thread keeping per-language news: it loads a language's stored list from
 * AppServices.FileCache, requests fresh items when run starts and again on each language change,
 * and saves the list whenever new items arrive. run then sleeps in five-minute steps until
 * interrupted and finally calls DownloadWorker.shutdown. Each language's data lives under three
 * keys built from a fixed prefix plus the language code.
 */
package com.jalrorel.game.wgames4in1;

import java.util.Vector;

public final class NewsFetcher extends Thread {
  private long lastId;
  
  private String lang;
  
  /**
   * Number of valid items last saved, which loadForLang uses as the count of items to read back.
   */
  private long storedCount;
  
  private int gameId;
  
  private String gameVersion;
  
  private int userId;
  
  private int apiVersion;
  
  private int[] specialIds;
  
  private String newsStoreKey;
  
  private String listIdKey;
  
  private String storedCountKey;
  
  private Vector newsList;
  
  /**
   * Set only when the sleep is interrupted, which ends run's loop.
   */
  private boolean stopped;
  
  public NewsFetcher(int gameId, String gameVersion, int unused1, int unused2, int userId, int unused3, String lang, int[] specialIds) {
    this.newsList = null;
    this.stopped = false;
    this.gameId = gameId;
    this.gameVersion = gameVersion;
    this.userId = userId;
    this.apiVersion = 1;
    this.specialIds = specialIds;
    // Stored state is loaded at once, so getItems and countUnread work before run starts.
    loadForLang(lang);
  }
  
  private void requestNews(boolean initial) {
    // lastId is only set in loadForLang, so it reflects what was stored when this language was
    // loaded.
    // The MIDlet property YC-News-Url, when set, replaces the fixed news address.
    String base = KeyCanvas.gameApp.getAppProperty("YC-News-Url");
    // Example: user 7, version 1.0, language en, game 3 and last id 0 give
    // ?user_id=7&game_version=1.0&lang=en&game_id=3&api_version=1&last_id=0, followed by one
    // special parameter per entry of specialIds.
    String url = (base != null ? base : "http://wap.news.example/external/api/news/latest/") + "?user_id=" + this.userId + "&game_version=" + this.gameVersion + "&lang=" + this.lang + "&game_id=" + this.gameId + "&api_version=" + this.apiVersion + "&last_id=" + this.lastId;
    if (this.specialIds != null) {
      for (int index = 0; index < this.specialIds.length; index++) {
        url = url + "&special=" + this.specialIds[index];
      }
    }
    NewsFeed.create(url, initial);
  }

  
    private void persistState() {
        // With no valid item nothing is written, so the stored state stays as it was.
        if (countNewItems() == 0)
            return;

        RecordStorage storage = AppServices.FileCache;
        // the id of the first valid item becomes the last known id
        int topId = 0;
        if (this.newsList != null) {
            for (int i = 0; i < this.newsList.size(); i++) {
                NewsItem item = (NewsItem) this.newsList.elementAt(i);
                if (item.isValid()) {
                    topId = item.guid;
                    break;
                }
            }
        }
        // The front item wins because addNews puts the newest items first; a list whose first
        // valid item has guid 42 saves 42.
        storage.saveLong(listIdKey, (long) topId);
        storage.saveNews(newsStoreKey, this.newsList);
        this.storedCount = countNewItems();
        storage.saveLong(storedCountKey, this.storedCount);
    }

    private void loadForLang(String l) {
        lang = l;
        // Example: language "en" gives keys lstniden, strniden and newssten.
        listIdKey = "lstnid" + l;
        storedCountKey = "strnid" + l;
        newsStoreKey = "newsst" + l;

        lastId = AppServices.FileCache.loadLong(listIdKey, 0L);
        storedCount = AppServices.FileCache.loadLong(storedCountKey, 0L);

        // A stored count of zero reads no list and leaves newsList null, so the unread count
        // reported below is 0.
        if (storedCount != 0)
            newsList = AppServices.FileCache.loadNews(newsStoreKey, (int) storedCount);
        else
            newsList = null;

        AppServices.Logger.updateNews(countUnread(), this.newsList, false);
    }

  private int countNewItems() {
    if (this.newsList == null)
      return 0; 
    int count = 0;
    for (int index = 0; index < this.newsList.size(); index++) {
      if (((NewsItem)this.newsList.elementAt(index)).isValid())
        count++; 
    } 
    return count;
  }
  
  public final Vector getItems() {
    return this.newsList;
  }
  
  public final int countUnread() {
    if (this.newsList == null)
      return 0; 
    int count = 0;
    for (int index = 0; index < this.newsList.size(); index++) {
      if (!((NewsItem)this.newsList.elementAt(index)).read)
        count++; 
    } 
    return count;
  }
  
  public final void markRead(int newsId) {
    int index = 0;
    // Stops at the first item with a matching guid and saves the whole list; an unknown id changes
    // nothing.
    while (true) {
      if (index < this.newsList.size()) {
          NewsItem newsItem = (NewsItem) this.newsList.elementAt(index);
        if (newsItem.guid == newsId) {
            newsItem.read = true;
            AppServices.FileCache.saveNews(this.newsStoreKey, this.newsList);
            return;
        }
      } else {
      break;
      }
      index++;
    }
  }
  public final void setLang(String lang) {
    // The current language's list is saved before switching, then the new language is loaded and
    // its news requested.
    if (!this.lang.equals(lang)) {
          persistState();
          loadForLang(lang);
          requestNews(false);
      }
        }


  public final void addNews(Vector news) {
    if (news == null)
      return; 
    if (news.size() == 0)
      return; 
    int i = news.size();
    AppServices.Logger.log("numNewNews = " + i);
    AppServices.Logger.log("numStoredNews = " + this.storedCount);
    if (this.newsList == null) {
      this.newsList = new Vector();
    } 
    int index = 0;
    while (true) {
      if (index < i) {
        // Each item goes to the front, so incoming [a, b, c] ends as [c, b, a] ahead of the older
        // items.
        this.newsList.insertElementAt(news.elementAt(index), 0);
        index++;
        continue;
      } 
      persistState();
      return;
    } 
  }
  
  @Override
  public final void run() {
    requestNews(true);
    while (!this.stopped) {
      try {
        // 300000 ms is five minutes; the loop does nothing else between sleeps.
        Thread.sleep(300000L);
      } catch (InterruptedException interruptedException) {
        AppServices.Logger.log(getClass().getName() + ": interrupted (" + interruptedException.getMessage() + ")");
        this.stopped = true;
      } 
    } 
    // DownloadWorker.shutdown runs once the loop ends, whichever way it ends.
    DownloadWorker.shutdown();
  }
}
