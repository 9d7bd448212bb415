/*
 * Base drawing context holding a Paint whose colour the colour setters change, a translation
 * offset and a current TextStyle. Its image, text, shape and clip methods only write an "empty"
 * debug log and the clip getters return 0, so real drawing comes from subclasses that override
 * them.
 */
package com.jalrorel.game.wgames4in1;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

public class Graphics {
    /**
     * One Matrix shared by every instance, created once in the static block.
     */
    protected static Matrix matrix;
    protected Paint paint;
    /**
     * Accumulated translation; translate adds to it and this class never resets it.
     */
    protected int clipOffsetX;
    protected int clipOffsetY;
    /**
     * Current font, kept non-null: the constructor and setFont both fall back to
     * TextStyle.getInstance().
     */
    protected TextStyle font;

    static {
        matrix = new Matrix();
    }

    protected  Graphics() {
        paint=new Paint();
        clipOffsetX= 0;
        clipOffsetY=0;
        font= TextStyle.getInstance();
    }

    public void drawImage(final GameImage image, final int x, final int y, final int anchor) {
        Log.d("ABSTR_GRAPHX", "empty drawImage");
    }
    
    public int getClipY() {
        Log.d("ABSTR_GRAPHX", "empty getClipY()");
        return 0;
    }

    
    public void translate(final int dx, final int dy) {
        // Offsets add up: translate(5, 3) then translate(-2, 0) leaves (3, 3).
        this.clipOffsetX += dx;
        this.clipOffsetY += dy;
    }

    public void setClip(final int x, final int y, final int width, final int height) {
        Log.d("ABSTR_GRAPHX", "empty setClip");
    }

   
    public final void setRgbColor(final int r, final int g, final int b) {
        // Alpha is fixed at 255; Color.argb expects each component in 0..255.
        this.paint.setColor(Color.argb(255, r, g, b));
    }

    public void drawRegion(final GameImage image, final int x_src, final int y_src,
                           final int width, final int height,
                           final int transform, final int x_dst,
                           final int y_dst, final int anchor) {
        Log.d("ABSTR_GRAPHX", "empty drawRegion");
    }

   
    public final void setFont(final TextStyle font) {
        this.font = ((font != null) ? font : TextStyle.getInstance());
    }

    public void drawString(final String s, final int x, final int y, final int anchor) {
        Log.d("ABSTR_GRAPHX", "empty drawString(" + s + ", " + x + ", " + y + ", " + anchor + ")");
    }

    
    public final void setColor(final int rgb) {
        // Forces full opacity: 0x123456 becomes 0xFF123456, and any alpha bits passed in end up as
        // 0xFF.
        this.paint.setColor(0xFF000000 | rgb);
    }

    public int getClipHeight() {
        Log.d("ABSTR_GRAPHX", "empty getClipHeight()");
        return 0;
    }

    
    public void clipRect(final int x, final int y, final int width, final int height) {
        Log.d("ABSTR_GRAPHX", "empty clipRect");
    }

    public int getClipX() {
        Log.d("ABSTR_GRAPHX", "empty getClipX()");
        return 0;
    }

    public void fillRect(final int x, final int y, final int width, final int height) {
        Log.d("ABSTR_GRAPHX", "empty fillRect");
    }

    public int getClipWidth() {
        Log.d("ABSTR_GRAPHX", "empty getClipWidth()");
        return 0;
    }

    
    public void drawLine(final int x1, final int y1, final int x2, final int y2) {
        Log.d("ABSTR_GRAPHX", "empty drawLine");
    }

     
    public void drawRect(final int x, final int y, final int width, final int height) {
        Log.d("ABSTR_GRAPHX", "empty drawRect");
    }

}
