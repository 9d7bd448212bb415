package com.jalrorel.game.wgames4in1;

/**
 * Screen layout constants (cell sizes, gaps, button geometry) that depend on
 * the device screen size.
 */
public abstract class ScreenLayout {


	/** Cell size and derived size constants. */
	static int cellSize = 59;
	/**
	 * This is final and computed once from the initial 59, giving 29. applyScreenSize never
	 * updates it.
	 */
	static final int halfCellSize = cellSize >> 1;
	static int cellHeight = cellSize;
	static int borderWidth = 1;
	static int rowOffset = 42;
	static int buttonSize = 62;
	static int gapSmall = 2;
	static int gapLarge = 3;
	static int iconSize = 2;

	static int lineGap = 5;
	static int offsetX = -6;
	static int offsetY = -6;
	/**
	 * At class load these come from the default 62, giving 10 and 31. applyScreenSize recomputes
	 * them.
	 */
	static int buttonMargin = buttonSize / 6;
	static int buttonHalf = buttonSize >> 1;
	static int insetTop = 0;
	static int labelOffset = 41;

	static int textRowA = 78;
	static int textRowB = 140;
	static int textRowC = 209;
	static int textRowD = 167;
	static int textRowE = 123;

	static final void applyScreenSize(int width) {
		// Only these five widths change the values. Any other width keeps the previous values, and
		// only buttonMargin and buttonHalf are recomputed.
		switch (width) {
			case 1280: {
				cellSize = 94;
				cellHeight = 94;
				borderWidth = 3;
				rowOffset = 67;
				buttonSize = 99;
				gapSmall = 4;
				gapLarge = 5;
				iconSize = 13;
				lineGap = 5;
				offsetX = -8;
				offsetY = -8;
				insetTop = 4;
				labelOffset = 66;
				textRowA = 125;
				textRowB = 224;
				textRowC = 332;
				textRowD = 270;
				textRowE = 196;
				break;
			}
			case 1024: {
				cellSize = 71;
				cellHeight = 71;
				borderWidth = 3;
				rowOffset = 50;
				buttonSize = 74;
				gapSmall = 3;
				gapLarge = 4;
				iconSize = 10;
				lineGap = 4;
				offsetX = -8;
				offsetY = -8;
				insetTop = 4;
				labelOffset = 49;
				textRowA = 94;
				textRowB = 169;
				textRowC = 250;
				textRowD = 200;
				textRowE = 147;
				break;
			}
			case 540: {
				cellSize = 66;
				cellHeight = 66;
				borderWidth = 3;
				rowOffset = 46;
				buttonSize = 70;
				gapSmall = 3;
				gapLarge = 4;
				iconSize = 6;
				lineGap = 4;
				offsetX = -8;
				offsetY = -8;
				insetTop = 4;
				labelOffset = 46;
				textRowA = 87;
				textRowB = 157;
				textRowC = 232;
				textRowD = 189;
				textRowE = 137;
				break;
			}
			case 320: {
				cellSize = 44;
				cellHeight = 44;
				borderWidth = 1;
				rowOffset = 30;
				buttonSize = 48;
				gapSmall = 2;
				gapLarge = 3;
				iconSize = 2;
				lineGap = 5;
				offsetX = -4;
				offsetY = -6;
				insetTop = 0;
				labelOffset = 34;
				textRowA = 64;
				textRowB = 106;
				textRowC = 154;
				textRowD = 125;
				textRowE = 94;
				break;
			}
			case 240: {
				cellSize = 32;
				// 240 is the only width where cellHeight differs from cellSize.
				cellHeight = 38;
				borderWidth = 1;
				rowOffset = 21;
				buttonSize = 31;
				gapSmall = 1;
				gapLarge = 2;
				iconSize = 1;
				lineGap = 3;
				offsetX = -2;
				offsetY = -3;
				insetTop = 0;
				labelOffset = 21;
				textRowA = 40;
				textRowB = 70;
				textRowC = 103;
				textRowD = 84;
				textRowE = 62;
				break;
			}
		}
		// For example, width 1280 gives 99 / 6 = 16 and 99 >> 1 = 49.
		buttonMargin = buttonSize / 6;
		buttonHalf = buttonSize >> 1;
	}
}
