package com.jalrorel.game.wgames4in1;

public final class ResourcePaths
{

	/**
	 * The screen orientation to request for each bucket of SCREEN_DIRS; empty, so none is forced.
	 */
	public static final int[] SCREEN_ORIENTATIONS = new int[0];
	public static final String[] EMPTY_STRINGS = new String[0];
	
	/**
	 * Prefixes listed in ascending order of the number in each name.
	 */
	public static final String[] SCREEN_DIRS =
		{ "s240x/", "s320x/", "s480x/", "s540x/", "s1024x/", "s1280x/" };

	public static final String[] BACKGROUND_FILES =
	{

		"/bg.png",

	};

	
	static
	{
		byte[][] parseChars =
		{

			{ 0, 7, 47, 98, 103, 46, 112, 110, 103
			},
			
			{ 0, 11, 47, 115, 112, 114, 105, 116, 101, 46, 112, 110, 103
			},
		};
	}
}
