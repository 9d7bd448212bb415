package com.jalrorel.game.wgames4in1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;

/**
 * The lcdui Image of the MIDP emulation: an Android Bitmap. Images decoded from an asset or from
 * bytes are immutable; createImage(width, height) gives a mutable image, filled white as in MIDP,
 * that getGraphics() draws on.
 */
public class GameImage {

    protected final Bitmap bitmap;

    protected GameImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Decodes an image asset. The path goes through AppCtrl.openResource (leading '/' dropped,
     * screen-size folder tried first). A missing or undecodable asset throws an IOException.
     */
    public static GameImage createImage(String path) throws IOException {
        InputStream in = AppCtrl.openResource(path);
        if (in == null) {
            throw new IOException("no resource " + path);
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("cannot decode " + path);
            }
            return new GameImage(bitmap);
        } finally {
            AppUtils.closeQuietly(in);
        }
    }

    /**
     * Decodes image data (PNG, JPEG...) from data[offset..offset+length). Undecodable data throws
     * an IllegalArgumentException, as MIDP does.
     */
    public static GameImage createImage(byte[] data, int offset, int length) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
        if (bitmap == null) {
            throw new IllegalArgumentException("cannot decode image data");
        }
        return new GameImage(bitmap);
    }

    /**
     * A mutable image of the given size, every pixel white.
     */
    public static GameImage createImage(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return new GameImage(bitmap);
    }

    /**
     * An immutable copy of the region (x, y, width, height) of source, turned by the MIDP Sprite
     * transform (0..7, e.g. 3 = rotated by 180 degrees).
     */
    public static GameImage createImage(GameImage source, int x, int y, int width, int height, int transform) {
        Matrix matrix = new Matrix();
        AppUtils.applyExifOrientation(matrix, transform, width, height);
        return new GameImage(Bitmap.createBitmap(source.bitmap, x, y, width, height, matrix, false));
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /**
     * A new Graphics drawing on this image. Only images from createImage(width, height) are
     * mutable; for the others Android's Canvas throws an IllegalStateException, as MIDP does.
     */
    public Graphics getGraphics() {
        CanvasGraphics graphics = new CanvasGraphics();
        graphics.canvas = new Canvas(bitmap);
        return graphics;
    }
}
