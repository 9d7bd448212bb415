/*
 * Tiled button that calls `rescaleImage` on its parent screen for a touch anywhere. The view
 * passed in must be a `TabPanel`, or `onTouch` throws a `ClassCastException`.
 */
package com.jalrorel.game.wgames4in1;

public final class MenuButton extends TiledBackground
{
	public MenuButton(Screen view, int width, int height,
		GameImage2 leftCap, GameImage2 tile, GameImage2 rightCap, WrappedText label)
	{
		super(width, height, leftCap, tile, rightCap, label);
		this.parent = view;
	}

	@Override
	public final void onTouch(int x, int y)
	{
		((TabPanel) parent).rescaleImage();
	}
}
