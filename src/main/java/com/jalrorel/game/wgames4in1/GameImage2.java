package com.jalrorel.game.wgames4in1;

import android.graphics.Bitmap;

/**
 * An image of the news screens (the "GImage" of the log texts): it draws and measures its
 * GameImage bitmap. AnimatedImage and DownloadedImage override drawing and size.
 */
public class GameImage2 {
	protected GameImage bitmap = null;

	public GameImage2() {
	}

	/**
	 * An image of width x height from ARGB pixels given row by row.
	 */
	public static GameImage2 create(int width, int height, int[] pixels) {
		GameImage2 image = new GameImage2();
		image.bitmap = new GameImage(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
		return image;
	}

	/**
	 * ARGB pixels of a region, row by row. A width or height of -1 reaches to the image's edge.
	 */
	public int[] getPixels(int x, int y, int width, int height) {
		if (width == -1) {
			width = getWidth() - x;
		}
		if (height == -1) {
			height = getHeight() - y;
		}
		int[] pixels = new int[width * height];
		bitmap.bitmap.getPixels(pixels, 0, width, x, y, width, height);
		return pixels;
	}

	/**
	 * Draws the source region turned by the MIDP transform, placed by the anchor at (x, y).
	 */
	public void draw(Graphics g, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
		g.drawRegion(bitmap, srcX, srcY, width, height, transform, x, y, anchor);
	}

	public void drawAt(Graphics g, int x, int y, int anchor) {
		g.drawImage(bitmap, x, y, anchor);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
