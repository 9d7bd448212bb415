package com.jalrorel.game.wgames4in1;

/**
 * A child slot of a Screen: the child (owner), its name (text), position and size, visibility and
 * paint order (zOrder above -5 moves the child, see Screen.paint).
 */
public class Cell {

	public Screen owner;

	public int x;

	public int y;

	public int width;

	public int height;

	public boolean enabled = false;

	public int zOrder = -5;

	public String text;

	public boolean visible = true;

	public Cell(Screen owner, int x, int y, String text) {
		this.owner = owner;
		this.x = x;
		this.y = y;
		this.text = text;
	}

	public Cell(Screen owner, int x, int y) {
		this(owner, x, y, null);
	}
}
