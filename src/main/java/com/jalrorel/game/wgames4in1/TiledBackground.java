/*
 * Draws a background from a repeated middle tile between left and right cap images, with an
 * optional wrapped-text overlay on top. It registers a `TouchMessageHandler` for CLICK messages,
 * and subclasses supply the touch reaction.
 */
package com.jalrorel.game.wgames4in1;

public abstract class TiledBackground
	extends LabeledWidget
	implements ResultListener, TouchListener
{
	private GameImage2 leftCap;
	private GameImage2 tile;
	private GameImage2 rightCap;
	protected WrappedText overlay;

	public TiledBackground(int width, int height,
		GameImage2 leftCap, GameImage2 tile, GameImage2 rightCap, WrappedText label)
	{
		super(width, height, "");
		this.leftCap = leftCap;
		this.tile = tile;
		this.rightCap = rightCap;
		this.overlay = label;

		messageListeners.put("CLICK", new TouchMessageHandler(this));
	}
	
	@Override
	public void onResult(Graphics g)
	{
		int currentX = 0;
		// Tiles run from x 0 until the right cap's start, then both caps draw over the ends. For
		// example, width 100, cap 10 and tile 25 draw tiles at 0, 25, 50 and 75, and the cap
		// covers from 90.
		while (currentX < this.getWidth() - this.rightCap.getWidth())
		{
			this.tile.drawAt(g, currentX, 0, 0);
			currentX += this.tile.getWidth();
		}
		this.leftCap.drawAt(g, 0, 0, 0);
		this.rightCap.drawAt(g,
			this.getWidth() - this.rightCap.getWidth(), 0, 0);
		if (this.overlay != null)
		{
			this.overlay.onResult(g);
		}
	}
}
