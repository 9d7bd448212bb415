/*
 * Draws and animates playing cards. Static fields hold one image set shared by every card, the
 * current theme, and a table of moving sprites keyed by spriteId. loadImages must run before
 * anything is drawn, and setTheme only marks the set for reload on the next loadImages call.
 * moveTo and moveToWithDelay set a target and register the sprite; each stepAllAnimations call
 * advances every registered sprite by one frame and drops those that have arrived, and drawAll
 * paints the registered ones. A moving sprite is drawn from the rotation strip, a resting one as a
 * face or a back.
 */
package com.jalrorel.game.wgames4in1;

import java.util.Enumeration;
import java.util.Hashtable;

public final class CardSprite {

	private static int rankWidth;
	private static int rankHeight;
	private static int suitGapY;
	private static int rankGapY;
	private static int rankOffsetY;
	private static int selectedOffsetY;
	private static long lastMoveSoundTime;
	public static MainCanvas engine;
	private static GameImage[] images;
	private static int suitWidth;
	private static int suitHeight;

	private static String[] imageNames = new String[] {
			"card_back", // 0
			"card", // 1
			"card_d", // 2
			"masti", // 3
			"nominal", // 4
			"rotation" // 5
	};

	private static int themeId = 0;
	private static boolean imagesDirty = false;
	private static int[] animFrames = { 0, 1, 2, 3, 4, 5, 6, 7 };

	int currentX;
	int currentY;

	private static Hashtable activeSprites = new Hashtable();
	public static boolean animationEnabled = true;

	public static void setTheme(int themeIdx) {
		// There are seven themes, 0 to 6. An index outside that range is ignored and the current
		// theme stays.
		if (themeIdx >= 0 && themeIdx < 7) {
			CardSprite.themeId = themeIdx;
			imagesDirty = true;
		}
	}

	public static void drawCardBack(Graphics g, int x, int y) {
		g.drawImage(images[0], x, y, 20);
	}

	public static void loadImages() {
		if ((images == null) || imagesDirty) {
			imagesDirty = false;
			int count = imageNames.length;
			images = new GameImage[count];
			for (int i = 0; i < count; i++) {
				String name = imageNames[i];
				// card back and rotation images exist per theme
				if ((i == 5) || (i == 0)) {
					name = name + themeId;
				}
				images[i] = MainCanvas.loadImage(name);
			}
			// The suit sheet has 4 columns and the rank sheet 13. A suit glyph is a quarter of its
			// sheet's height and a rank glyph an eighth. A highlighted card reads its glyphs from
			// half a sheet lower down.
			suitWidth = images[3].getWidth() / 4;
			rankWidth = images[4].getWidth() / 13;
			suitGapY = images[3].getHeight() / 2;
			rankGapY = images[4].getHeight() / 2;
			rankOffsetY = images[4].getHeight() / 4;
			suitHeight = images[3].getHeight() / 4;
			rankHeight = images[4].getHeight() / 8;
			// While moving, slots 2 and 3 take their frames from the lower half of the rotation
			// strip.
			selectedOffsetY = images[5].getHeight() >> 1;
		}
	}

	public static void drawAll(Graphics g) {
		for (Enumeration keys = activeSprites.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			((CardSprite) activeSprites.get(key)).draw(g);
		}
	}

	/**
	 * Rounds to the nearest integer for positive operands, with exact halves going up: 7/2 gives
	 * 4, 11/8 gives 1 and 12/8 gives 2. A negative remainder never passes the test, so -12/8 gives
	 * -1.
	 */
	public static int roundDiv(int numerator, int denominator) {
		int quotient = numerator / denominator;
		int remainder = numerator % denominator;
		if (remainder > (denominator >> 1) - ((denominator + 1) % 2)) {
			quotient++;
		}
		return quotient;
	}

	private static int limitStep(int delta, int divisor, int maxStep) {
		// Moves an eighth of the distance per frame, then halves the step until it is at most 40.
		// For example, 800 gives 100, then 50, then 25. A distance of 3 gives 0, which means no
		// animation on that axis.
		int val = roundDiv(delta, 8);
		while (Math.abs(val) > 40) {
			val = roundDiv(val, 2);
		}
		return val;
	}

	public static void releaseImages() {
		if (images != null) {
			int count = images.length;
			for (int i = 0; i < count; i++) {
				images[i] = null;
			}
			images = null;
			System.gc();
		}
	}

	/**
	 * Returns whether another frame is needed.
	 */
	public static boolean stepAllAnimations() {
		boolean anyActive = false;
		for (Enumeration keys = activeSprites.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			CardSprite sprite = (CardSprite) activeSprites.get(key);
			boolean finished;
			if (!animationEnabled) {
				finished = true;
			} else if (sprite.delayFrames > 0) {
				sprite.delayFrames--;
				finished = false;
			} else {
				// Arrival is tested before this frame's move, so a sprite that lands now stays
				// registered for one more call.
				finished = sprite.reachedX && sprite.reachedY;
				if (!sprite.reachedX) {
					// If the remaining distance is within one step, the sprite snaps to the target
					// so it never overshoots.
					if (Math.abs(sprite.targetX - sprite.currentX) <= Math.abs(sprite.stepX)) {
						sprite.currentX = sprite.targetX;
						sprite.reachedX = true;
					} else {
						sprite.currentX += sprite.stepX;
					}
				}
				if (!sprite.reachedY) {
					if (Math.abs(sprite.targetY - sprite.currentY) <= Math.abs(sprite.stepY)) {
						sprite.currentY = sprite.targetY;
						sprite.reachedY = true;
					} else {
						sprite.currentY += sprite.stepY;
					}
				}
				sprite.frameIndex++;
				if (sprite.frameIndex >= animFrames.length) {
					sprite.frameIndex = 0;
				}
			}
			if (finished) {
				activeSprites.remove(key);
			}
			anyActive = true;
		}
		// With animation off, any sprite seen in this call makes the result true even though all
		// of them were removed. Otherwise the result is whether any sprites remain.
		return anyActive && !animationEnabled ? true : activeSprites.size() > 0;
	}

	/**
	 * slot picks the suit column and offset picks the rank column. Slots 0 and 1 also read a lower
	 * band of the rank sheet.
	 */
	public int slot;
	public int offset;
	public int spriteId;
	public boolean faceUp;
	public boolean highlighted;
	private int stepX;
	private int stepY;
	public boolean shifted;
	private boolean reachedX;
	private boolean reachedY;
	private int targetX;
	private int targetY;
	/**
	 * Frames to wait before moving; stepAllAnimations counts this down to zero.
	 */
	private int delayFrames;
	private int elapsed;
	private int frameIndex;

	public final void resetState() {
		faceUp = false;
		highlighted = false;
		// Marking both axes as arrived makes draw show the card at rest.
		reachedX = true;
		reachedY = true;
	}

	public final void setPosition(int x, int y) {
		currentX = x;
		currentY = y;
	}

	public final void setStackSlot(int suit, int rank, int spriteId) {
		slot = suit;
		offset = rank;
		this.spriteId = spriteId;
		resetState();
	}

	public final void draw(Graphics g) {
		// A sprite still moving on either axis is drawn from the rotation strip instead of as a
		// face or back.
		if (reachedX && reachedY) {
			if (faceUp) {
				int x = currentX;
				int y = currentY;
				if (shifted) {
					x += ScreenLayout.shiftX;
					y += ScreenLayout.shiftY;
				}
				int imgIdx = highlighted ? 1 : 0;
				g.drawImage(images[imgIdx + 1], x, y, 20);
				int topX = x + ScreenLayout.topInsetX;
				int topY = y + ScreenLayout.topInsetY;
				// Each glyph is cut out by clipping to one cell and drawing the whole sheet
				// shifted left by column times cell width and up by the row offset.
				g.setClip(topX, topY, rankWidth, rankHeight);
				int rankOffset = (highlighted ? 0 + rankGapY : 0);
				int suitOffset = (slot == 0) || (slot == 1) ? rankOffsetY : 0;
				g.drawImage(images[4], topX - rankWidth * offset, topY - rankOffset - suitOffset, 20);
				int suitY = highlighted ? 0 + suitGapY : 0;
				int suitX = topX + rankWidth;
				g.setClip(suitX, topY, suitWidth, suitHeight);
				g.drawImage(images[3], suitX - suitWidth * slot, topY - suitY, 20);
				// The bottom corner is placed from the card height minus an inset, and it gets its
				// own shift.
				int bottomX = currentX + ScreenLayout.bottomInsetX;
				int bottomY = currentY + ScreenLayout.cardHeight - ScreenLayout.bottomInsetY;
				if (shifted) {
					bottomX += ScreenLayout.shiftX;
					bottomY += ScreenLayout.shiftY;
				}
				g.setClip(bottomX, bottomY - suitHeight, suitWidth, suitHeight);
				int bottomSuitY = suitHeight;
				int bottomSuitOffset = highlighted ? bottomSuitY + suitGapY : bottomSuitY;
				// The bottom glyphs come from one glyph height further down the sheet than the top
				// ones.
				g.drawImage(images[3], bottomX - suitWidth * slot, bottomY - bottomSuitOffset - suitHeight, 20);
				int bottomRankX = bottomX + suitWidth;
				g.setClip(bottomRankX, bottomY - rankHeight, rankWidth, rankHeight);
				int bottomRankY = rankHeight;
				int bottomRankOffset = highlighted ? bottomRankY + rankGapY : bottomRankY;
				int bottomRankExtra = (slot == 0) || (slot == 1) ? rankOffsetY : 0;
				g.drawImage(images[4], bottomRankX - rankWidth * offset, bottomY - bottomRankOffset - bottomRankExtra - rankHeight, 20);
				// The full-screen clip is restored so later drawing is not cut to the last cell.
				g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			} else {
				g.drawImage(images[0], currentX, currentY, 20);
			}
		} else {
			// Frame n sits n frame widths to the right in the strip, so the strip is shifted left
			// by that much inside a one-frame clip.
			int x = currentX - (animFrames[frameIndex] * ScreenLayout.frameWidth);
			int offsetY = (slot == 2) || (slot == 3) ? selectedOffsetY : 0;
			int y = currentY - offsetY;
			g.setClip(currentX, currentY, ScreenLayout.frameWidth, ScreenLayout.frameHeight);
			g.drawImage(images[5], x, y, 20);
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		}
	}

	public final void moveTo(int x, int y) {
		moveToWithDelay(x, y, 0);
	}

	public final void moveToWithDelay(int x, int y, int delay) {
		targetX = x;
		targetY = y;
		delayFrames = delay;
		// With animation off the card jumps to the target at once but is still registered, so the
		// next stepAllAnimations call reports true and removes it.
		if (!animationEnabled) {
			currentX = x;
			currentY = y;
			reachedX = true;
			reachedY = true;
			activeSprites.put(new Integer(spriteId), this);
		} else {
			elapsed = 0;
			reachedX = false;
			reachedY = false;
			// The move sound plays at most once every 1.5 seconds, and never when the current
			// sound id is 0 or 6.
			if ((SoundManager.currentSoundId() != 0)
					&& (SoundManager.currentSoundId() != 6)
					&& ((System.currentTimeMillis() - lastMoveSoundTime) > 1500L)) {
				MainCanvas.soundPlayer.playSound(6, 1);
				lastMoveSoundTime = System.currentTimeMillis();
			}
			stepX = limitStep(x - currentX, 8, 40);
			if (stepX == 0) {
				reachedX = true;
				currentX = x;
			}
			// If X has no step, Y gets its own step. Otherwise Y is spread over X's frame count so
			// both axes arrive together: dx 160 and dy -40 give stepX 20, 8 frames and stepY -5.
			if (stepX == 0) {
				stepY = limitStep(y - currentY, 8, 40);
			} else {
				// The frame count is taken from magnitudes: roundDiv rounds wrongly for a negative
				// divisor, as a move to the left has.
				stepY = roundDiv(y - currentY,
						roundDiv(Math.abs(x - currentX), Math.abs(stepX)));
			}
			if (stepY == 0) {
				reachedY = true;
				currentY = y;
			}
			frameIndex = 0;
			activeSprites.put(new Integer(spriteId), this);
		}
	}

	public final void moveToCurrent() {
		// With animation on, both steps come out as 0, so the card is registered as already
		// arrived and leaves the table on the next stepAllAnimations call.
		moveToWithDelay(currentX, currentY, 0);
	}

	public final boolean isAnimating() {
		return !reachedX || !reachedY;
	}
}
