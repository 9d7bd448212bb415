/*
 * A collapsible row showing one `NewsItem`. Collapsed height is `margin`, and a touch toggles
 * expansion, animating height and background colour over 750 ms counted from `clickTime`.
 * `setSize` builds the wrapped title and description. `onResult` paints the row and advances both
 * animations on each frame. `rescaleImage` loads the icon and the optional more-action animation
 * and sets `Sentinel.busy`; `disable` drops both and clears it. On an expanded row with a
 * more-action, a touch in the lower-right area acts on that action instead of toggling.
 */
package com.jalrorel.game.wgames4in1;

public final class NewsItemButton extends Screen implements ResultListener, TouchListener
{
	private static int margin = 60;
	private static int highlightColor = -1;
	private static int baseColor = -2171170;
	private boolean expanded;
	private GameImage2 icon;
	private WrappedText title;
	private WrappedText description;
	private AnimatedImage animation;
	private boolean highlighted = false;
	private int expandProgress = 0;
	private int colorProgress = 0; //transition animation, 0..750
	private int clickTime = 0; // timestamp of the last click
	private NewsItem data;

	public NewsItemButton(Screen view, NewsItem item)
	{
		super(1, 1);
		this.parent = view;
		this.data = item;
		// Both progress values start at 750, meaning finished, so the first frames neither resize
		// nor fade.
		this.expandProgress = 750;
		this.colorProgress = 750;
		// `data` must be assigned before this call, because `setSize` reads the title and
		// description.
		this.setSize(view.getWidth(), margin);
	}

	public final void rescaleImage()
	{
		Sentinel.busy = true;
		// The animation exists only for a non-empty `moreAction`. `onResult` then reserves its
		// width and height below the description.
		if (this.data.moreAction != null &&
			!this.data.moreAction.equals(""))
		{
			animation = AnimatedImage.createFromAnimation(8, 0);
		}
		AnimatedImage.createFromAnimation(5, 0);
		icon = DownloadedImage.create(
			this.data.bannerUrl, this.data.bannerCache, 32, 35);
	}

	@Override
	public final void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
		MaskedTextRenderer renderer =
			FontCache.getResource(
				FontPathsBase.getInstance().getHeadlineRedFontPath());
		MaskedTextRenderer renderer2 =
			FontCache.getResource(
				FontPathsBase.getInstance().getMainFontPath());
		this.title =
			new WrappedText(this.data.title, renderer, 55, 23,
				this.getWidth() - 75, 17, 2);
		// The height parameter is reused to hold the description's measured height. `this.height`
		// already keeps the value passed in.
		height =
			WrappedText.measureHeight(this.data.description, renderer2,
				this.getWidth() - 32);
		this.description =
			new WrappedText(this.data.description, renderer2, 0, 0,
				this.getWidth() - 32, height, 2);
		String str = AppServices.Logger.texts[1];
		WrappedText wrappedText =
			new WrappedText(str, renderer2, 0, 0, this.getWidth(),
				16, 66);
	}

	@Override
	public final void onResult(Graphics g)
	{
		int animWidth =
			this.animation == null ? 0 : this.animation.getWidth();
		
		int animHeight =
			this.animation == null ? 0 : this.animation.getHeight();

		int animX =
			this.getWidth() - animWidth - 10;
		// The animation sits just below the description, which is drawn from y = `margin` - 6. For
		// example, margin 60 and a 40 px description give animY = 60 - 6 + 40 + 4 = 98.
		int animY =
			NewsItemButton.margin - 6 + this.description.getHeight() + 4;
		// Extra height when fully expanded: description, a 4 px gap, then the animation. For
		// example, with contentHeight 80, 375 ms into an expand gives 60 + 80*375/750 = 100. A
		// collapse runs the same formula on (750 - progress) and ends back at 60.
		int contentHeight =
			this.description.getHeight() + 4 + animHeight;
		if (this.expandProgress < 750)
		{
			// Elapsed ms since the click, capped at 750. Once it reaches 750 the height stops
			// being recomputed and keeps the value from that frame.
			this.expandProgress =
				Math.min(ElapsedTimer.getElapsedSince(this.clickTime), 750);
			if (this.expanded)
			{
				this.height =
					NewsItemButton.margin
						+ contentHeight * this.expandProgress / 750;
			}
			else
			{
				this.height =
					NewsItemButton.margin
						+ contentHeight * (750 - this.expandProgress) / 750;
			}
		}
		// Taken after the progress update, so the description keeps drawing after the expand
		// finishes.
		boolean expandedFull = this.expanded && this.expandProgress == 750;
		int from; // start color of the transition
		int to; // end color of the transition
		if (this.highlighted)
		{
			from = baseColor;
		}
		else
		{
			from = highlightColor;
		}
		to = highlightColor;

		int backgroundColor;
		// The fade runs only while `highlighted` is set, which happens on the first opening of an
		// unread item. Each channel is mixed linearly. For example, at f = 0.5 a channel going
		// from 200 to 255 gives (int)(100 + 127.5) = 227.
		if ((this.colorProgress < 750) && this.highlighted)
		{
			this.colorProgress =
				Math.min(ElapsedTimer.getElapsedSince(this.clickTime), 750);
			float f =
				(float) this.colorProgress / 750f;
			int r =
				(int)
				(
					((255 & (from >> 16)) * (1.0 - f))
					+
					((255 & (to >> 16)) * f)
				)
				& 255;
			int green =
				(int)
				(
					((255 & (from >> 8)) * (1.0 - f))
					+
					((255 & (to >> 8)) * f)
				)
				& 255;
			int b =
				(int)
				(
					((255 & (from >> 0)) * (1.0 - f))
					+
					((255 & (to >> 0)) * f)
				)
				& 255;
			// Alpha is forced to 0xff, so the blended background is always opaque.
			backgroundColor =
				(0xff << 24) | (r << 16) | (green << 8) | (b << 0);
		}
		else
		{
			// When no fade is running, `highlighted` is cleared and the colour follows the read
			// flag alone.
			this.highlighted = false;
			if (this.data.read)
			{
				backgroundColor = highlightColor;
			}
			else
			{
				backgroundColor = baseColor;
			}
		}
		
		g.setColor(backgroundColor);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		
		if (this.icon != null)
		{
			this.icon.drawAt(g,
				NewsItemButton.margin / 2, NewsItemButton.margin / 2, 3);
		}
		if (this.title != null)
		{
			this.title.onResult(g);
		}
		
		// Two one-pixel lines in different shades run along the bottom edge of the row.
		g.setColor(-2631721);
		g.drawLine(0, this.getHeight() - 2,
			this.getWidth(), this.getHeight() - 2);
		g.setColor(-3684409);
		g.drawLine(0, this.getHeight() - 1,
			this.getWidth(), this.getHeight() - 1);

		// The body draws while the height is still animating or once fully expanded. It is clipped
		// to the current height so a partly open row hides the rest. The caller's clip is restored
		// at the end.
		if (this.expandProgress < 750 || expandedFull)
		{
			int clipX =
				g.getClipX();
			int clipY =
				g.getClipY();
			int clipW =
				g.getClipWidth();
			int clipH =
				g.getClipHeight();
			g.setClip(0, 0, this.getWidth(), this.getHeight());
			g.translate(16, NewsItemButton.margin - 6);
			this.description.onResult(g);
			g.translate(-16, -(NewsItemButton.margin - 6));
			g.translate(animX, animY);
			if (this.animation != null)
			{
				// The frame advances every 80 ms of global elapsed time.
				this.animation.drawCycled(g, 0, 0,
					ElapsedTimer.getElapsedTime() / 80);
			}
			g.translate(-animX, -animY);
			g.setClip(clipX, clipY, clipW, clipH);
		}
	}

	@Override
	public final void disable()
	{
		// Undoes `rescaleImage`: clears the busy flag it set and drops both loaded images.
		Sentinel.busy = false;
		this.animation = null;
		this.icon = null;
	}
	
	@Override
	public final void onTouch(int x, int y)
	{
		if ((this.expanded) &&
			(x >= this.getWidth() * 2 / 3) &&
			(y >= this.getHeight() / 2) &&
			(this.data.moreAction != null) &&
			(this.data.moreAction.length() > 0))
		{
			try
			{
				// A game item (one with a buy link) opens its news page; other items open the link.
				if (this.data.downloadAction != null)
				{
					((TabPanel) this.parent).showNews(this.data);
				}
				else
				{
					GameApp.openUrl(this.data.moreAction);
				}
			}
			catch (Exception exception)
			{
				AppServices.Logger.log("UrlButton::onClick: cannot connect to "
					+ this.data.moreAction);
			}
		}
		else
		{
			// Resetting both progress values restarts the height animation, and the fade if
			// `highlighted` is set below, both timed from this `clickTime`.
			this.expanded = !this.expanded;
			this.expandProgress = 0;
			this.colorProgress = 0;
			this.clickTime =
				ElapsedTimer.getElapsedTime();
			// The first toggle marks the item read both locally and in the news manager, and starts
			// the highlight fade.
			if (!this.data.read)
			{
				this.highlighted = true;
				this.data.read = true;
				AppServices.NewsRegistry.markRead(this.data.guid);
			}
			// The parent must be a `TabPanel` whose target has a `NewsScene` named
			// `ID_WINDOW_LOGO`. The unread badge is refreshed on every toggle, not only the first.
			NewsScene scene =
				(NewsScene)
					((TabPanel)
						this.parent).target.findWidgetByName("ID_WINDOW_LOGO");
			
			scene.setBadgeText(AppServices.NewsRegistry.countUnread());
		}
	}
}
