package com.jalrorel.game.wgames4in1;

/**
 * A news item of type "local_news" from the bundled fallback file. It is shown like any item, but
 * it is not fetched news: it counts neither as a stored item nor for the last known news id.
 */
public final class LocalNewsParser extends NewsItem {

	public LocalNewsParser(byte type)
	{
		id = type;
	}

	@Override
	public final boolean isValid()
	{
		return false;
	}
}
