package com.jalrorel.game.wgames4in1;

import java.net.URLConnection;

class UrlDataSource
	extends UrlStream implements Timestamped
{
	protected UrlDataSource(URLConnection urlConnection)
	{
		super(urlConnection);
	}

	/**
	 * Uses the content length of the connection as the stream timestamp.
	 * @return content length of the connection
	 */
	@Override
	public final long getTimestamp()
	{
		// URLConnection reports -1 when the length is unknown, so the timestamp can be -1.
		return this.connection.getContentLength();
	}
}
