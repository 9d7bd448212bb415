/*
 * Checked exception for this app, created with or without a detail message.
 */
package com.jalrorel.game.wgames4in1;

@SuppressWarnings("serial")
public final class AppException extends Exception
{

	public AppException()
	{
		super();
	}
	
	public AppException(String s)
	{
		super(s);
	}
	
}
