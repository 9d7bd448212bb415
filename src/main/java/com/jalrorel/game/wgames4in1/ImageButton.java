package com.jalrorel.game.wgames4in1;

/**
 * The back button of a news page: closes the page (the "NEWS_PAGE" child of the news list) and
 * shows the list again.
 */
public final class ImageButton extends TiledBackground {

    public ImageButton(int width, int height, GameImage2 leftCap, GameImage2 tile, GameImage2 rightCap,
            WrappedText label) {
        super(width, height, leftCap, tile, rightCap, label);
    }

    @Override
    public final void onTouch(int x, int y) {
        TabPanel panel = (TabPanel) parent.parent;
        panel.clearNewsFlag(false);
        panel.removeChild("NEWS_PAGE");
    }
}
