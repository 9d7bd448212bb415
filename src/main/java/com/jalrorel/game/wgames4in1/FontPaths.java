/*
 * Supplies fixed font resource paths, line heights and badge offsets through the `FontPathsBase`
 * methods. `initInstance` installs a new object as the shared `FontPathsBase.instance`, replacing
 * any earlier one.
 */
package com.jalrorel.game.wgames4in1;

public final class FontPaths extends FontPathsBase {
    @Override
    public final int getLargeLineHeight()
    {
        return 25;
    }

    @Override
    public final int getSmallLineHeight()
    {
        return 22;
    }

    @Override
    public final String getLogoCounterFontPath()
    {
        return "/yourcraft/fonts/YCLogoCounter/1";
    }

    @Override
    public final String getMainFontPath()
    {
        return "/yourcraft/fonts/YCMain/1";
    }

    @Override
    public final String getHeadlineRedFontPath()
    {
        return "/yourcraft/fonts/YCHeadlineRed/1";
    }

    @Override
    public final String getDroidSansFontPath()
    {
        return "/yourcraft/fonts/DroidSans/1";
    }

    @Override
    public final int getBadgeX()
    {
        return 26;
    }

    @Override
    public final int getBadgeY()
    {
        return 25;
    }

    public static void initInstance()
    {
        FontPathsBase.instance = new FontPaths();
    }
	
}
