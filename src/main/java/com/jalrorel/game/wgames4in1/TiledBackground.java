package com.jalrorel.game.wgames4in1;

public abstract class TiledBackground
	extends LabeledWidget
	implements ResultListener, TouchListener
{
	private GameImage2 leftCap;
	private GameImage2 tile;
	private GameImage2 rightCap;
	protected WrappedText overlay;

	public TiledBackground(int width, int margin,
		GameImage2 nodeTypeField, GameImage2 image2, GameImage2 btnImage, WrappedText textObj)
	{
		super(width, margin, "");
		this.leftCap = nodeTypeField;
		this.tile = image2;
		this.rightCap = btnImage;
		this.overlay = textObj;

		// Every instance registers its own "CLICK" listener at construction.
		messageListeners.put("CLICK", new MessageHandler2(this));
	}
	
	@Override
	public void onResult(Graphics g)
	{
		int currentX = 0;
		// Tiles run from x = 0 up to where the right cap starts, and the last tile may overrun it.
		// Both caps are drawn afterwards so they cover the tile edges.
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
