package com.jalrorel.game.wgames4in1;

/**
 * A button of a news page (buy, demo) that opens its URL when tapped.
 */
public final class UrlButton extends ActionWidget {
    private String url;

    public UrlButton(int width, int height, GameImage2 leftCap, GameImage2 tile, GameImage2 rightCap,
            WrappedText label, GameImage2 icon, int iconX, int iconY, String url) {
        super(width, height, leftCap, tile, rightCap, label, icon, iconX, iconY);
        this.url = url;
    }

    @Override
    public final void onTouch(int x, int y) {
        try {
            GameApp.openUrl(url);
        } catch (Exception e) {
            AppServices.Logger.log("UrlButton::onClick: cannot connect to " + url);
        }
    }
}
