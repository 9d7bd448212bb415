/*
 * A tiled bar that also paints a decoration image and an overlay. onResult is final, so every
 * subclass draws in the same order: tiles, then decoration, then overlay.
 */
package com.jalrorel.game.wgames4in1;

public abstract class ActionWidget extends TiledBackground implements ResultListener, TouchListener {
    private GameImage2 decoration;
    private int decorX;
    private int decorY;

    public ActionWidget (int width, int height, GameImage2 leftCap, GameImage2 tile, GameImage2 rightCap,  
            WrappedText overlayContent, GameImage2 decoration, int decorX, int decorY) {
        super(width, height, leftCap, tile, rightCap, overlayContent);
        this.decoration = decoration;
        this.decorX = decorX;
        this.decorY = decorY;
    }
    
    @Override
    public final void onResult(Graphics g) {
    	super.onResult(g);
        // Later draws cover earlier ones, so the decoration sits above the tiles and the overlay
        // text sits above both.
        decoration.drawAt(g, decorX, decorY, 0);
        if ( this.overlay != null ) {
	        overlay.onResult(g);
        }
    }
    
}
