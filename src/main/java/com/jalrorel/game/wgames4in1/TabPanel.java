package com.jalrorel.game.wgames4in1;

import java.util.Vector;

/**
 * Scrollable list of news item buttons.
 */
public final class TabPanel extends Scene implements ResultListener, TouchListener {

	private int tabHeight;

	private int contentTop;

	private int scrollOffset = 0;

	private GameImage2 tileImage = null;

	private TiledBackground header = null;

	private boolean newsShown = false;

	/** Child tab buttons; newly added ones are inserted at index 0. */
	private Vector tabs;

	public TabPanel(String name, WidgetContainer target) {
		selfChild.text = name;
		this.target = target;

		tileImage = AnimatedImage.createFromAnimation(13, 0);

		setSize(target.getWidth(), target.getHeight());

		messageListeners.put("CLICK", new TouchMessageHandler(this));
	}

	/**
	 * Returns the tab index under screen row y, or -1.
	 */
	private int tabIndexAt(int y) {
		// Tab i spans rows top..top+height inclusive, so a row on a shared edge matches the
		// earlier tab. Returns -1 if there are no tabs or y lies below the last tab.
		int top = -scrollOffset;
		if (tabs != null) {
			synchronized (tabs) {
				for (int i = 0; i < tabs.size(); i++) {
					NewsItemButton tab = (NewsItemButton) tabs.elementAt(i);
					if (y >= top && y <= top + tab.getHeight())
						return i;
					top += tab.getHeight();
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the scrolled top edge of the tab containing row y.
	 */
	private int tabOffsetAt(int y) {
		// Same walk as tabIndexAt, but returns the tab's scrolled top edge, or 0 when no tab
		// matches.
		int top = -scrollOffset;
		if (tabs != null) {
			synchronized (tabs) {
				for (int i = 0; i < tabs.size(); i++) {
					NewsItemButton tab = (NewsItemButton) tabs.elementAt(i);
					if (y >= top && y <= top + tab.getHeight())
						return top;
					top += tab.getHeight();
				}
			}
		}
		return 0;
	}

	private int totalTabHeight() {
		int total = 0;
		if (tabs != null) {
			synchronized (tabs) {
				for (int i = 0; i < tabs.size(); i++)
					total += ((NewsItemButton) tabs.elementAt(i)).getHeight();
			}
		}
		return total;
	}

	@Override
	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;

		MaskedTextRenderer listFont = FontCache.getResource(FontPathsBase.getInstance().getDroidSansFontPath());

		GameImage2 btnImg = AnimatedImage.createFromAnimation(1, 0);
		int headerH = btnImg.getHeight();
		int tileH = tileImage.getHeight();
		// contentTop works out to height - headerH, so the header sits flush at the bottom. For
		// example, height 480, header 40 and tile 16 give tabHeight 420 and contentTop 440.
		tabHeight = height - headerH - 4 - tileH;
		contentTop = tabHeight + tileH + 4;

		header = new MenuButton(this, getWidth() - 16, headerH,
				AnimatedImage.createFromAnimation(0, 0),
				AnimatedImage.createFromAnimation(1, 0),
				AnimatedImage.createFromAnimation(2, 0),
				new WrappedText(AppServices.Logger.texts[0],
						listFont, 2, 2, getWidth() - 8 - 2, headerH - 6, 96));
		header.setLocation(14, contentTop);

		// While the news page is open, only that page is resized. Otherwise every tab gets a fixed
		// height of 60, the same step setTabs uses to shift the scroll.
		if (tabs != null) {
			if (newsShown) {
				NewsScreen news = (NewsScreen) getChild("NEWS_PAGE").owner;
				news.setSize(width - 54, height);
				header.disable();
			} else {
				synchronized (tabs) {
					for (int i = 0; i < tabs.size(); i++) {
						NewsItemButton tab = (NewsItemButton) tabs.elementAt(i);
						if (tab != null)
							tab.setSize(width, 60);
					}
				}
			}
		}
	}

	@Override
	public final void onResult(Graphics g) {
		g.setColor(-1);
		g.fillRect(0, 0, getWidth(), getHeight());

		// The visible list is tabHeight plus 18 rows.
		int viewportH = 2 + tabHeight + (2 + 14);
		int totalH = totalTabHeight();
		// pull the scroll back when the viewport reaches past the end of the content
		if (totalH > 0 && scrollOffset > 0 && scrollOffset + viewportH > totalH) {
			// This reduces to max(0, totalH - viewportH). For example, totalH 300, viewport 200
			// and scroll 150 give 100.
			scrollOffset = Math.max(0, scrollOffset - (viewportH - (totalH - scrollOffset)));
		}

		g.setClip(0, 0, getWidth(), 2 + tabHeight + (2 + 14));
		int top = -scrollOffset;
		if (tabs != null) {
			synchronized (tabs) {
				for (int i = 0; i < tabs.size(); i++) {
					NewsItemButton tab = (NewsItemButton) tabs.elementAt(i);
					g.translate(0, top);
					tab.onResult(g);
					// Undoing the translate keeps every tab, and later the header, placed relative
					// to the panel origin.
					g.translate(0, -top);
					top += tab.getHeight();
				}
			}
		}
		// The full clip is restored so the bottom strip and the header are not cut to the list
		// area.
		g.setClip(0, 0, getWidth(), getHeight());

		boolean hasNewsChild = getChild("NEWS_PAGE") != null;
		if (!hasNewsChild) {
			// background strip
			g.setColor(-3488829);
			g.fillRect(0, 2 + tabHeight + (2 + 14),
					getWidth(), getHeight() - tabHeight - 2 - (2 + 14));
			// tiled decoration along the bottom edge of the list
			for (int x = 0; x < getWidth(); x += tileImage.getWidth() - 1) {
				tileImage.drawAt(g, x, tabHeight, 0);
			}
		}

		g.translate(header.selfChild.x, header.selfChild.y);
		header.onResult(g);
		g.translate(-header.selfChild.x, -header.selfChild.y);

		// The open news page is painted over the list: its own content, then its buttons.
		Cell page = getChild("NEWS_PAGE");
		if (page != null) {
			g.translate(page.x, page.y);
			((NewsScreen) page.owner).onResult(g);
			page.owner.paint(g, 0);
			g.translate(-page.x, -page.y);
		}
	}

	/**
	 * Replaces (or adds to) the displayed tab list.
	 *
	 * @param vectorNews news items
	 * @param prepend when {@code true} the new items are placed above the existing ones
	 */
	public final void setTabs(Vector vectorNews, boolean prepend) {
		// With prepend false, a null list clears the tabs. An empty list returns below and leaves the
		// current tabs in place.
		if (!prepend && vectorNews == null)
			tabs = null;

		if (vectorNews == null || vectorNews.size() == 0)
			return;

		if (!prepend)
			tabs = null;

		if (!prepend) {
			scrollOffset = 0;
		} else if (tabs != null) {
			// Prepending shifts the existing tabs down by 60 rows per new item. Raising the offset
			// by the same amount keeps the same tabs on screen.
			scrollOffset += vectorNews.size() * 60;
		}

		if (tabs == null)
			tabs = new Vector();

		synchronized (tabs) {
			for (int i = 0; i < vectorNews.size(); i++) {
				NewsItem news = (NewsItem) vectorNews.elementAt(i);
				String buttonID = "TAB" + i;
				NewsItemButton button = new NewsItemButton(this, news);
				// Each item is inserted at index 0, so the last element of vectorNews ends up
				// first.
				tabs.insertElementAt(button, 0);
				button.messageListeners.put("CLICK", new TouchMessageHandler(this));
			}
		}
	}

	@Override
	public final void onEnter(boolean descend) {
		fireEvent(this.background, null);
		selfChild.visible = true;

		if (tabs != null) {
			synchronized (tabs) {
				for (int i = 0; i < tabs.size(); i++) {
					NewsItemButton tab = (NewsItemButton) tabs.elementAt(i);
					tab.rescaleImage();
				}
			}
		}
	}

	@Override
	public final boolean rescaleImage() {
		// Closes the news page, disables every tab and this panel, deactivates the logo scene and
		// clears the scroll target. Always returns true.
		newsShown = false;
		removeChild("NEWS_PAGE");
		if (tabs != null) {
			synchronized (tabs) {
				for (int i = 0; i < tabs.size(); i++) {
					NewsItemButton tab = (NewsItemButton) tabs.elementAt(i);
					tab.disable();
				}
			}
		}
		disable();

		NewsScene logo = (NewsScene) target.findWidgetByName("ID_WINDOW_LOGO");
		logo.onEnter(false);
		target.setScrollable((Scene) null);

		return true;
	}

	@Override
	public final boolean onKey(int c) {
		// c is a signed row delta. Scrolling up is clamped at 0.
		if (c <= 0) {
			// scroll up
			scrollOffset = Math.max(0, scrollOffset + c);
		} else {
			// scroll down: stop when the last tab's bottom reaches the viewport bottom
			int maxScroll = totalTabHeight() - tabHeight - 2 - (2 + 14);
			// For example, totalH 600 and tabHeight 400 give maxScroll 182. A list shorter than
			// the viewport cannot scroll.
			if (maxScroll < 0)
				maxScroll = 0;
			scrollOffset = Math.min(maxScroll, scrollOffset + c);
		}
		return true;
	}

	@Override
	public final void disable() {
		fireEvent(this.foreground, null);
		selfChild.visible = false;
	}

	@Override
	public final void onTouch(int x, int y) {
		// The header is hit-tested first with inclusive bounds and gets header-relative
		// coordinates. Otherwise the touched tab gets y relative to its scrolled top.
		if (this.header != null
				&& x >= this.header.selfChild.x
				&& x <= this.header.selfChild.x + this.header.getWidth()
				&& y >= this.header.selfChild.y
				&& y <= this.header.selfChild.y + this.header.getHeight()) {
			this.header.onTouch(x - this.header.selfChild.x,
					y - this.header.selfChild.y);
		} else {
			int tabIdx = tabIndexAt(y);
			if (tabs != null && tabIdx != -1) {
				((NewsItemButton) tabs.elementAt(tabIdx)).onTouch(x, y - tabOffsetAt(y));
			}
		}
	}

	/**
	 * Opens the news page of an item over the list; its back button closes it again.
	 */
	final void showNews(NewsItem item) {
		newsShown = true;
		NewsScreen page = new NewsScreen(item);
		page.setSize(getWidth() - 54, getHeight());
		addChild("NEWS_PAGE", page, 0, 0);
	}

	/**
	 * Clears the news-shown flag.
	 */
	protected final void clearNewsFlag(boolean fadeIn) {
		this.newsShown = false;
	}

	@Override
	public final void drawContent(int outerW, int outerH) {
		setSize(outerW, outerH);
	}
}
