/*
 * Base for widgets holding a title, a size, a command listener and a shown flag. `setVisible`
 * calls `onShown` or `onHidden` only when the flag actually changes. The static `cacheKey` keeps
 * one `cachedValue` shared by all widgets. `addCommand` only checks for null, and `removeCommand`
 * does nothing.
 */
package com.jalrorel.game.wgames4in1;

public abstract class Widget
{
	public static Object defaultValue = null;
	private static Object cachedValue = null;

	protected String title;
	protected int width;
	protected int height;
	protected ButtonClickListener commandListener;
	private boolean active;

	public static Object cacheKey(Object key)
	{
		Object result;
		// A key that is the same reference as `defaultValue` returns the cache unchanged. Any
		// other key is stored and returned, unless `defaultValue` is set, in which case
		// `defaultValue` is returned. With `defaultValue` null, `cacheKey(null)` returns the
		// previous cache.
		if (key == defaultValue)
		{
			result = cachedValue;
		}
		else
		{
			cachedValue = key;
			if (defaultValue == null)
			{
				result = cachedValue;
			}
			else
			{
				result = defaultValue;
			}
		}
		return result;
	}

	public void addCommand(ChildItem command)
	{
		if (command != null)
		{
			return;
		}

		// Throws only for a null command and stores nothing.
		throw new NullPointerException();
	}

	public void removeCommand(ChildItem command)
	{
		return;
	}

	public void onError(Exception e)
	{
		e.printStackTrace();
	}

	protected final void setVisible(boolean visible)
	{
		if (visible == this.active)
		{
			return;
		}
		this.active = visible;
		if (this.active)
		{
			this.onShown();
		}
		else
		{
			this.onHidden();
		}
	}

	public int getWidth()
	{
		return this.width;
	}

	protected void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public int getHeight()
	{
		return this.height;
	}

	protected void onShown()
	{
		return;
	}

	protected void onHidden()
	{
		return;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setCommandListener(ButtonClickListener listener) {
		this.commandListener = listener;
	}
	
	/**
	 * Passes the key to cacheKey and returns the cached value
	 * @return Object cached value
	 */
	public final Object resolve(Object key) {
		// Unlike `cacheKey`'s return, this always gives the cache as it stands after the call. For
		// example, it returns the newly stored key even when `defaultValue` is set.
		cacheKey(key);
		return cachedValue;
	}
}
