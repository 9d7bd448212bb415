package com.jalrorel.game.wgames4in1;

/**
 * Base of the font set used by the news screens: line heights and the paths of the bitmap fonts.
 * One instance is shared through getInstance, which installs FontPaths on first use.
 */
public abstract class FontPathsBase {
    public static FontPathsBase instance = null;

    public static FontPathsBase getInstance()
    {
        if (instance == null) {
            FontPaths.initInstance();
        }
        return instance;
    }

    public abstract int getLargeLineHeight();

    public abstract int getSmallLineHeight();

    public abstract String getLogoCounterFontPath();

    public abstract String getMainFontPath();

    public abstract String getHeadlineRedFontPath();

    public abstract String getDroidSansFontPath();

    public abstract int getBadgeX();

    public abstract int getBadgeY();
}
