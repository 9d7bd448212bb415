package com.jalrorel.game.wgames4in1;

import static com.jalrorel.game.wgames4in1.CanvasGraphics.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.util.function.IntBinaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The lcdui Graphics/Image emulation, checked on the pixels it really draws. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasGraphicsTest {

	/** A colour per source pixel, never white. */
	private static int colourAt(int x, int y) {
		return Color.rgb(20 + 40 * x, 20 + 50 * y, 99);
	}

	/** "left,top,WxH" of the pixels of that colour, after checking they fill that box exactly. */
	private static String area(GameImage image, int colour) {
		int left = 99, top = 99, right = -1, bottom = -1, count = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if (image.bitmap.getPixel(x, y) == colour) {
					count++;
					left = Math.min(left, x);
					top = Math.min(top, y);
					right = Math.max(right, x);
					bottom = Math.max(bottom, y);
				}
			}
		}
		assertEquals("pixels of the colour form a full box", (right - left + 1) * (bottom - top + 1), count);
		return left + "," + top + "," + (right - left + 1) + "x" + (bottom - top + 1);
	}

	@Test
	public void drawImagePlacesTheImageByItsMidpAnchor() {
		GameImage sprite = GameImage.createImage(4, 2);
		sprite.bitmap.eraseColor(Color.RED);
		int[][] cases = {{TOP | LEFT, 1, 1}, {HCENTER | VCENTER, 5, 5}, {BOTTOM | RIGHT, 10, 10}};
		String[] boxes = {"1,1,4x2", "3,4,4x2", "6,8,4x2"};
		for (int i = 0; i < cases.length; i++) {
			GameImage target = GameImage.createImage(10, 10);
			target.getGraphics().drawImage(sprite, cases[i][1], cases[i][2], cases[i][0]);
			assertEquals("anchor " + cases[i][0], boxes[i], area(target, Color.RED));
		}
	}

	@Test
	public void setClipReplacesTheClipAndClipRectNarrowsIt() {
		GameImage target = GameImage.createImage(10, 10);
		Graphics g = target.getGraphics();
		g.setClip(0, 0, 3, 3);
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 10, 10);
		// Outside the first clip and wider than it: an intersection would leave nothing.
		g.setClip(4, 4, 6, 6);
		g.clipRect(0, 0, 8, 8);
		g.setColor(Color.RED);
		g.fillRect(0, 0, 10, 10);

		assertEquals("0,0,3x3", area(target, Color.BLUE));
		assertEquals("4,4,4x4", area(target, Color.RED));
	}

	private static GameImage patterned(int w, int h) {
		GameImage image = GameImage.createImage(w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				image.bitmap.setPixel(x, y, colourAt(x, y));
			}
		}
		return image;
	}

	/** Draws region (1,1,3,2) of a 5x4 image; only the w x h box at left,top may change. */
	private static void checkRegion(int transform, int anchor, int x, int y,
			int left, int top, int w, int h, IntBinaryOperator expected) {
		GameImage target = GameImage.createImage(10, 10), want = GameImage.createImage(10, 10);
		target.getGraphics().drawRegion(patterned(5, 4), 1, 1, 3, 2, transform, x, y, anchor);
		for (int dy = 0; dy < h; dy++) {
			for (int dx = 0; dx < w; dx++) {
				want.bitmap.setPixel(left + dx, top + dy, expected.applyAsInt(dx, dy));
			}
		}
		assertTrue("transform " + transform, want.bitmap.sameAs(target.bitmap));
	}

	@Test
	public void drawRegionTurnsTheRegionByTheSpriteTransformBeforeAnchoring() {
		// TRANS_ROT90 = 5: clockwise, 3x2 becomes 2x3; its top-left is the region's bottom-left.
		checkRegion(5, BOTTOM | RIGHT, 9, 9, 7, 6, 2, 3, (dx, dy) -> colourAt(1 + dy, 1 + (1 - dx)));
		// TRANS_MIRROR_ROT90 = 7: mirrored, then turned clockwise.
		checkRegion(7, HCENTER | VCENTER, 5, 5, 4, 4, 2, 3, (dx, dy) -> colourAt(1 + (2 - dy), 1 + (1 - dx)));
	}

	@Test
	public void createImageFromPngBytesDecodesTheGivenSliceAsImmutable() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {1, 2, 3, 4, 5}, 0, 5);
		assertTrue(patterned(3, 2).bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		out.write(new byte[] {9, 9, 9}, 0, 3);
		byte[] bytes = out.toByteArray();
		GameImage image = GameImage.createImage(bytes, 5, bytes.length - 8);
		assertEquals(3, image.getWidth());
		assertEquals(2, image.getHeight());
		assertTrue(image.bitmap.sameAs(patterned(3, 2).bitmap));
		// As in MIDP: undecodable data is an IllegalArgumentException, a decoded image is immutable.
		assertThrows(IllegalArgumentException.class, () -> GameImage.createImage(bytes, 0, 5));
		assertThrows(IllegalStateException.class, image::getGraphics);
	}
}
