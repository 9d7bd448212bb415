/*
 * Holds mutable static layout sizes that start at defaults and are overwritten by applyScreenSize
 * for five known screen widths. Other code reads the fields directly, so applyScreenSize has to
 * run before any layout that depends on the device size. The two card spacing values are derived
 * from cardHeight rather than listed per width: a sixth of it and half of it. They are recomputed
 * at the end of every applyScreenSize call, whatever the width.
 */
package com.jalrorel.game.wgames4in1;

/**
 * Screen layout constants (card size, spacing and corner insets, Minesweeper cell and bomb
 * sizes, main-menu icon widths) that depend on the device screen size.
 */
public abstract class ScreenLayout {


	/** Minesweeper cell size and derived size constants. */
	static int cellSize = 59;
	/**
	 * Final, so it is fixed at 59 >> 1 = 29 when the class initializes, and applyScreenSize never
	 * changes it.
	 */
	static final int margin = cellSize >> 1;
	static int frameHeight = cellSize;
	static int bottomInsetY = 1;
	static int cardWidth = 42;
	static int cardHeight = 62;
	static int topInsetX = 2;
	static int topInsetY = 3;
	static int cellGap = 2;

	static int bottomInsetX = 5;
	static int shiftX = -6;
	static int shiftY = -6;
	/**
	 * With the default cardHeight of 62 this gives 62 / 6 = 10, and the next line gives 62 >> 1 =
	 * 31.
	 */
	static int minCardSpacing = cardHeight / 6;
	static int maxCardSpacing = cardHeight >> 1;
	static int indicatorGap = 0;
	static int bombSize = 41;

	static int frameWidth = 78;
	static int iconWidthMines = 140;
	static int iconWidthFreeCell = 209;
	static int iconWidthSpider = 167;
	static int iconWidthKlondike = 123;

	static final void applyScreenSize(int width) {
		// Only these five widths change the values. Any other width keeps the previous values, and
		// only minCardSpacing and maxCardSpacing are recomputed.
		switch (width) {
			case 1280: {
				cellSize = 94;
				frameHeight = 94;
				bottomInsetY = 3;
				cardWidth = 67;
				cardHeight = 99;
				topInsetX = 4;
				topInsetY = 5;
				cellGap = 13;
				bottomInsetX = 5;
				shiftX = -8;
				shiftY = -8;
				indicatorGap = 4;
				bombSize = 66;
				frameWidth = 125;
				iconWidthMines = 224;
				iconWidthFreeCell = 332;
				iconWidthSpider = 270;
				iconWidthKlondike = 196;
				break;
			}
			case 1024: {
				cellSize = 71;
				frameHeight = 71;
				bottomInsetY = 3;
				cardWidth = 50;
				cardHeight = 74;
				topInsetX = 3;
				topInsetY = 4;
				cellGap = 10;
				bottomInsetX = 4;
				shiftX = -8;
				shiftY = -8;
				indicatorGap = 4;
				bombSize = 49;
				frameWidth = 94;
				iconWidthMines = 169;
				iconWidthFreeCell = 250;
				iconWidthSpider = 200;
				iconWidthKlondike = 147;
				break;
			}
			case 540: {
				cellSize = 66;
				frameHeight = 66;
				bottomInsetY = 3;
				cardWidth = 46;
				cardHeight = 70;
				topInsetX = 3;
				topInsetY = 4;
				cellGap = 6;
				bottomInsetX = 4;
				shiftX = -8;
				shiftY = -8;
				indicatorGap = 4;
				bombSize = 46;
				frameWidth = 87;
				iconWidthMines = 157;
				iconWidthFreeCell = 232;
				iconWidthSpider = 189;
				iconWidthKlondike = 137;
				break;
			}
			case 320: {
				cellSize = 44;
				frameHeight = 44;
				bottomInsetY = 1;
				cardWidth = 30;
				cardHeight = 48;
				topInsetX = 2;
				topInsetY = 3;
				cellGap = 2;
				bottomInsetX = 5;
				shiftX = -4;
				shiftY = -6;
				indicatorGap = 0;
				bombSize = 34;
				frameWidth = 64;
				iconWidthMines = 106;
				iconWidthFreeCell = 154;
				iconWidthSpider = 125;
				iconWidthKlondike = 94;
				break;
			}
			case 240: {
				cellSize = 32;
				// 240 is the only width where frameHeight differs from cellSize.
				frameHeight = 38;
				bottomInsetY = 1;
				cardWidth = 21;
				cardHeight = 31;
				topInsetX = 1;
				topInsetY = 2;
				cellGap = 1;
				bottomInsetX = 3;
				shiftX = -2;
				shiftY = -3;
				indicatorGap = 0;
				bombSize = 21;
				frameWidth = 40;
				iconWidthMines = 70;
				iconWidthFreeCell = 103;
				iconWidthSpider = 84;
				iconWidthKlondike = 62;
				break;
			}
		}
		// Example: at width 1280, cardHeight 99 gives minCardSpacing 99 / 6 = 16 and
		// maxCardSpacing 99 >> 1 = 49.
		minCardSpacing = cardHeight / 6;
		maxCardSpacing = cardHeight >> 1;
	}
}
