package com.jalrorel.game.wgames4in1;

/**
 * A scene-graph node that shows a text.
 */
public class TextLabel extends Screen {

	public String text;

	public TextLabel(int width, int height, String text) {
		super(width, height);
		this.text = text;
	}
}
