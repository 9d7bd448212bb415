package com.jalrorel.game.wgames4in1;

/**
 * Plain data holder. Fields stay 0 or null until filled.
 */
public abstract class GameEntry
{
	public int flags = 0;
	public String name = null;
	public String url = null;
	public String iconUrl = null;
	public long timestamp = 0;
	public String path = null;
}
