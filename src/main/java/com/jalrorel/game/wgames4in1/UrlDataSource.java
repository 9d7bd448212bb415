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
	 * The content length of the connection.
	 * @return content length of the connection
	 */
	@Override
	public final long getLength()
	{
		// URLConnection reports -1 when the length is unknown.
		return this.connection.getContentLength();
	}
}
