/*
 * Fetches a news XML document through DownloadWorker, parses its items and publishes them. A
 * bundled local file replaces the download when it fails. create queues the feed, and the worker
 * later calls save with the bytes and a status. save parses while holding the lock of a single
 * shared KXmlParser. It then stores the new items in the news registry and passes all stored items
 * plus the new ones to the logger service with the notify flag.
 */
package com.jalrorel.game.wgames4in1;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public final class NewsFeed implements DownloadCallback {

    private boolean notifyUser;
    private String url;

    /**
     * Shared by every feed and created on the first create call, before any feed is queued.
     */
    private static KXmlParser parser = null;

    private NewsFeed(String url, boolean notifyUser) {
        this.url = url;
        this.notifyUser = notifyUser;
    }

    public static NewsFeed create(String url, boolean notifyUser) {
        if (parser == null) {
            parser = new KXmlParser();
        }
        NewsFeed newsFeed = new NewsFeed(url, notifyUser);
        // 下载 news 完成后会回调DownloadCallback.save方法
        DownloadWorker.enqueue(newsFeed);
        return newsFeed;
    }

    @Override
    public final String getName() {
        // A null name makes DownloadWorker bypass its file cache, so news is always fetched from
        // the url.
        return null;
    }

    @Override
    public final String getPath() {
        return url;
    }

    @Override
    public final void save(byte[] data, String status) {
        // Fall back to the bundled local news
        // if the download did not succeed
        if (data == null || !status.startsWith("Ok")) {
            // Any language other than ru selects the English file.
            String lang = AppServices.Logger.getLanguage().equals("ru") ? "ru" : "en";
            InputStream in = null;
            try {
                in = AppCtrl.openResource("/yourcraft/local_news_" + lang + ".xml");
                data = FormattedText.readAll(in);
            } catch (Exception e) {}
            finally {
                try {
                    in.close();
                } catch (Exception ignore) {}
            }
        }

        // If parsing throws partway, the items parsed so far stay in this list and are still
        // published.
        Vector news = new Vector();
        synchronized(parser) {
            try {
                // Initialize XML parser and setup input stream
                parser.setInput(new ByteArrayInputStream(data), "UTF8");
                parser.nextTag(); // 移动到第一个标签

                parser.require(XmlPullParser.START_TAG, null, "newsList"); // 确认当前是 START_TAG(newsList)
                parser.nextTag(); // 移动到第一个 item
                do {
                    parser.require(XmlPullParser.START_TAG, null, "item");
                    // Only an item whose single attribute is type with one of the two values below
                    // is parsed. Any other item adds nothing.
                    if (parser.getAttributeCount() == 1) {
                        String name = parser.getAttributeName(0); // 获取属性的名字
                        String value = parser.getAttributeValue(0); // 获取值
                        if (name.equals("type")) {
                            if (value.equals("news_new_game_1")) {
                                news.addElement(new NewsItem().parse(parser));
                            } else if (value.equals("local_news")) {
                                news.addElement(new LocalNewsParser((byte) 0).parse(parser));
                            }
                        }
                    }
                    parser.require(XmlPullParser.END_TAG, null, "item"); // 确认位于 </item>
                } while (parser.nextTag() != XmlPullParser.END_TAG); // 移动到下一个标签，直到 END_TAG
                parser.require(XmlPullParser.END_TAG, null, "newsList"); // 确认位于 </newsList>

                parser.next();
                parser.require(XmlPullParser.END_DOCUMENT, null, null); // 确认已到文档末尾
            } catch (Exception e) {
                AppServices.Logger.log("NewsFeed::onDlComplete: " + e.getMessage());
            }
        }

        // Store parsed items (if any) into the registry
        AppServices.NewsRegistry.addNews(news);
        // Pass all stored items and the newly parsed ones on,
        // together with the notification flag
        AppServices.Logger.deliverNews(AppServices.NewsRegistry.getItems(), news, notifyUser);
    }
}
