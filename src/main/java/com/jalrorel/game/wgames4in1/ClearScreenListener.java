package com.jalrorel.game.wgames4in1;

final class ClearScreenListener implements ButtonClickListener
{
	// Implementation of ButtonClickListener interface
	@Override
	public final void onButtonClick(ChildItem menuItem)
	{
		// The clicked item is ignored. The cast types the null displayable.
		Vibration.getInstance().setScreen((Widget)null);
	}
}
