package com.jalrorel.game.wgames4in1;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * The lcdui Graphics that really draws, on an android.graphics.Canvas: the screen's canvas (set
 * each frame by SurfaceRenderer) or a mutable GameImage's canvas. Positions use the MIDP anchors;
 * setClip replaces the clip, clipRect narrows it; translate moves the origin of later calls.
 */
public class CanvasGraphics extends Graphics {

    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;
    public static final int BASELINE = 64;

    Canvas canvas;

    private final RectF bounds = new RectF();
    private final Rect clip = new Rect();

    public CanvasGraphics() {
        super();
    }

    /** Left edge of a box of the given width placed at x by the anchor. */
    private static int alignX(int x, int width, int anchor) {
        if ((anchor & HCENTER) != 0) {
            return x - width / 2;
        }
        if ((anchor & RIGHT) != 0) {
            return x - width;
        }
        return x;
    }

    /** Top edge of a box of the given height placed at y by the anchor. */
    private static int alignY(int y, int height, int anchor) {
        if ((anchor & VCENTER) != 0) {
            return y - height / 2;
        }
        if ((anchor & BOTTOM) != 0) {
            return y - height;
        }
        return y;
    }

    @Override
    public void drawImage(final GameImage image, final int x, final int y, final int anchor) {
        canvas.drawBitmap(image.bitmap, alignX(x, image.getWidth(), anchor), alignY(y, image.getHeight(), anchor), null);
    }

    /**
     * Draws the region (x_src, y_src, width, height) of the image turned by the MIDP Sprite
     * transform, placed by the anchor at (x_dst, y_dst).
     */
    @Override
    public void drawRegion(final GameImage image, final int x_src, final int y_src,
                           final int width, final int height,
                           final int transform, final int x_dst,
                           final int y_dst, final int anchor) {
        AppUtils.applyExifOrientation(matrix, transform, width, height);
        bounds.set(0, 0, width, height);
        matrix.mapRect(bounds);
        int w = Math.round(bounds.width());
        int h = Math.round(bounds.height());
        int left = alignX(x_dst, w, anchor);
        int top = alignY(y_dst, h, anchor);
        matrix.preTranslate(-x_src, -y_src);
        matrix.postTranslate(left - bounds.left, top - bounds.top);
        canvas.save();
        canvas.clipRect(left, top, left + w, top + h);
        canvas.drawBitmap(image.bitmap, matrix, null);
        canvas.restore();
    }

    @Override
    public void translate(final int dx, final int dy) {
        super.translate(dx, dy);
        canvas.translate(dx, dy);
    }

    @Override
    public void setClip(final int x, final int y, final int width, final int height) {
        canvas.clipRect(x, y, x + width, y + height, Region.Op.REPLACE);
    }

    @Override
    public void clipRect(final int x, final int y, final int width, final int height) {
        canvas.clipRect(x, y, x + width, y + height);
    }

    @Override
    public int getClipX() {
        canvas.getClipBounds(clip);
        return clip.left;
    }

    @Override
    public int getClipY() {
        canvas.getClipBounds(clip);
        return clip.top;
    }

    @Override
    public int getClipWidth() {
        canvas.getClipBounds(clip);
        return clip.width();
    }

    @Override
    public int getClipHeight() {
        canvas.getClipBounds(clip);
        return clip.height();
    }

    @Override
    public void fillRect(final int x, final int y, final int width, final int height) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    /** Outline covering width + 1 by height + 1 pixels, as in MIDP. */
    @Override
    public void drawRect(final int x, final int y, final int width, final int height) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, paint);
    }

    /** Both end points are drawn, as in MIDP. */
    @Override
    public void drawLine(final int x1, final int y1, final int x2, final int y2) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
        canvas.drawPoint(x2 + 0.5f, y2 + 0.5f, paint);
    }

    /** Text in the paint's colour and size; BASELINE places y on the text's baseline. */
    @Override
    public void drawString(final String s, final int x, final int y, final int anchor) {
        paint.setStyle(Paint.Style.FILL);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int baseline = (anchor & BASELINE) != 0 ? y
                : alignY(y, metrics.descent - metrics.ascent, anchor) - metrics.ascent;
        canvas.drawText(s, alignX(x, Math.round(paint.measureText(s)), anchor), baseline, paint);
    }
}
