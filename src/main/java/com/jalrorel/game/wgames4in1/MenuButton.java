package com.jalrorel.game.wgames4in1;

public final class MenuButton extends TiledBackground
{
	public MenuButton(Screen view, int width, int margin,
		GameImage2 nodeTypeField, GameImage2 image2, GameImage2 btnImage, WrappedText textObj)
	{
		super(width, margin, nodeTypeField, image2, btnImage, textObj);
		// parent must be a TabPanel, because onTouch casts it and otherwise throws
		// ClassCastException.
		this.parent = view;
	}

	@Override
	public final void onTouch(int x, int y)
	{
		((TabPanel) parent).rescaleImage();
	}
}
