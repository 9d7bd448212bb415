package com.jalrorel.game.wgames4in1;

public final class Sentinel extends GameApp
{
	/** Name of the last tab panel built (TabPanel). */
	static String sceneName;
	/** A tab panel is entered (TabPanel.onEnter until disable). */
	static boolean active;
	/** A link button holds its images (NewsItemButton.rescaleImage until disable). */
	static boolean busy;

	@Override
	protected final void onInit()
	{
	}

	@Override
	protected final void onResume()
	{
	}

	@Override
	protected final void onPause()
	{
	}

	/**
	 * Equality is decided by ChecksumWindow.verify, not by identity or fields. This class does not
	 * override hashCode.
	 */
	@Override
	public final boolean equals(Object paramObject) {
		return ChecksumWindow.verify(paramObject);
	}
}
