/*
 * Adapts an HttpURLConnection to HttpRequest: the request method and response code go through a
 * cast of the inherited connection, while headers use the plain URLConnection call.
 */
package com.jalrorel.game.wgames4in1;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * HttpRequest over an HttpURLConnection, as ConnectionFactory returns it for http and https URLs.
 */
final class HttpConnection extends UrlDataSource implements HttpRequest {

	HttpConnection(HttpURLConnection connection) {
		super(connection);
	}

	/**
	 * Must be called before getResponseCode, because HttpURLConnection refuses to change the
	 * method once it has connected.
	 */
	@Override
	public void setRequestMethod(String method) throws IOException {
		((HttpURLConnection) connection).setRequestMethod(method);
	}

	@Override
	public void setRequestProperty(String key, String value) {
		connection.setRequestProperty(key, value);
	}

	@Override
	public int getResponseCode() throws IOException {
		return ((HttpURLConnection) connection).getResponseCode();
	}
}
