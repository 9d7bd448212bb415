/*
 * Checked exception, so callers must catch or declare it; it carries an optional detail message.
 */
package com.jalrorel.game.wgames4in1;

public class LoadException extends Exception {

	public LoadException() {
		super();
	}

	public LoadException(String detailMessage) {
		super(detailMessage);
	}
}
