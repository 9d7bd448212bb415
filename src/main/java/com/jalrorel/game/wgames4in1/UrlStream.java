/*
 * Adapts a URLConnection to InputSource. Each openInputStream call wraps the connection's input
 * stream in a new DataInputStream, and reset does nothing.
 */
package com.jalrorel.game.wgames4in1;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLConnection;

class UrlStream implements InputSource {

	protected URLConnection connection = null;

	protected UrlStream(URLConnection connection) {
		this.connection = connection;
	}

	@Override
	public final DataInputStream openInputStream() throws IOException {
		return new DataInputStream(connection.getInputStream());
	}

	@Override
	public void reset() {
	}

}
