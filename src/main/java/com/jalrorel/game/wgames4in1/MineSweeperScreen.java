/*
 * Runs a Minesweeper game whose board can be larger than the screen. The screen shows a scrolling
 * window of cells, a minimap of the whole board in a frame above it, a remaining-flag counter and
 * a time counter. start builds a fixed, random or restored board, and setupBoard sizes the window
 * and minimap and then calls restart, which places mines and resets the counters. Each tick, step
 * advances the timer and the per-cell animations, detects a win, and turns the current key or
 * touch into cell actions, with floodOpen spreading across empty areas. paint rebuilds a cached
 * layer only when enabled is set, then draws the cells still animating in changedCells on top.
 */
package com.jalrorel.game.wgames4in1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.util.Vector;

public final class MineSweeperScreen extends GameScreen {

	/**
	 * Name of the record store holding the single saved game as record 1.
	 */
	public static String storeName = "MineSweeper";

	/** Mine count of each fixed level, indexed by level; level 0 restores a save and has none. */
	public static final int[] levelParams = new int[] {
		0, 12, 40, 99
	};

	/**
	 * Frame columns in coloringImage for a cell animating into state 3. step ends that animation
	 * once the frame index reaches this array's length of seven.
	 */
	public static final int[] stripeOffsets = new int[] {
		0, 1, 2, 3, 4, 5, 6
	};

	/**
	 * Frame columns in coloringImage for a cell animating into state 2. There are nine frames.
	 */
	private static int[] flagOffsets = new int[] {
		6, 5, 4, 3, 8, 9, 10, 11, 12
	};

	/**
	 * Counts the cells processed since startFlood reset it. It is static rather than a parameter,
	 * so the limit of 20 in floodOpen applies to the whole recursion, not to one call.
	 */
	private static int floodCount = 0;

	/**
	 * Screen position of the top-left visible cell, fixed in setupBoard. Drawing uses it to map
	 * cells to pixels, and handlePointer uses it to map touches back to cells.
	 */
	private int boardX;
	private int boardY;
	/**
	 * Pixel size of the visible cell area. viewRows and viewCols hold the same size in cells.
	 */
	private int viewWidth;
	private int viewHeight;
	private int viewRows;
	private int viewCols;

	/**
	 * 0 while playing, 1 after a mine was opened. A win is tracked separately by solved.
	 */
	private byte gameState;

	/**
	 * Starts at rows × cols. It drops by one for each opened cell and for each mine given state 3.
	 * The game is won when it equals flagsLeft: on 100 cells with 12 mines, opening all 88 safe
	 * cells leaves 12, matching 12 unused flags.
	 */
	private int unopenedCount;

	/**
	 * 1 to 3 select fixed boards and 4 a random one. Levels 1 to 3 also select the statistics
	 * slots in MainCanvas.saveValues.
	 */
	private int level;

	/**
	 * Minimap buffer. bufferGraphics draws into it, and it is rebuilt for each board size in
	 * setupBoard.
	 */
	private GameImage frameImage;
	private Graphics bufferGraphics;

	/**
	 * Half the corner image size, used as the border inset around the minimap cells.
	 */
	private int frameOffsetX;
	private int frameOffsetY;

	/**
	 * Stays false until the first open action, so time only counts from then. needsTimerStart
	 * makes step reset lastTickMillis after a restore.
	 */
	private boolean timerRunning;
	private boolean needsTimerStart;

	/**
	 * Touch tool 1, 2 or 3, picked on the bottom bar. handlePointer uses it to decide what a tap
	 * on a cell does.
	 */
	private int toolMode;

	private boolean mines[][];
	/**
	 * Animation frame per cell. 100 means settled, so the cached layer in paint draws the cell. A
	 * smaller value means the cell is listed in changedCells and paintBoard draws it each frame.
	 */
	private byte cellMarks[][];
	/**
	 * Filled only when floodOpen opens a cell. Otherwise it stays 0.
	 */
	private byte neighborCounts[][];
	/**
	 * Per-cell state: 0 closed, 1 open, 2 and 3 two player marks (only state 3 uses up flagsLeft),
	 * 4 a state 3 cell without a mine after a loss, 5 a mine shown after a loss.
	 */
	private byte cellStates[][];

	/**
	 * mineCount minus the cells currently in state 3. It is shown in the left counter.
	 */
	private int flagsLeft;
	private int mineCount;

	/**
	 * Cursor and view positions in board cells. When the view scrolls, both move together so the
	 * pixel cursor keeps its place on screen.
	 */
	private int cursorRow;
	private int cursorCol;
	private int viewRow;
	private int viewCol;

	private int rows;
	private int cols;

	/**
	 * elapsedMillis holds the part of the current second not yet counted. lastTickMillis is the
	 * clock reading from the previous tick.
	 */
	private int elapsedSeconds;
	private long elapsedMillis;
	private long lastTickMillis;

	/**
	 * Cells being animated, each packed as a Short of (row << 8) + col. For example, row 3, column
	 * 7 is stored as 775, and unpacking takes the low 8 bits as the column.
	 */
	private Vector changedCells = new Vector();

	/**
	 * Frame columns for a closed cell while mistakeFlag is set. unflaggedOffsets is used
	 * otherwise. Both have five entries, and step's end test compares the frame index against
	 * these lengths.
	 */
	private final int[] wrongOffsets = new int[] { 11, 10, 9, 8, 7 };

	private final int[] unflaggedOffsets = new int[] { 5, 4, 3, 2, 1 };

	/**
	 * True while changedCells has entries, which blocks input and the pause menu. The step in
	 * which the list has drained repaints and runs the win check.
	 */
	private boolean animating = false;

	private boolean solved = false;

	/**
	 * Set when tool 2 taps a state 2 cell, switching closed-cell animations to wrongOffsets.
	 * Cleared once no animation remains.
	 */
	private boolean mistakeFlag = false;

	/**
	 * Set by a drag that scrolled the view, so the release ending that drag is not taken as a tap.
	 */
	private boolean panning = false;

	private GameImage textImage;
	/**
	 * Half of the counter background width, used to centre the plain-frame boxes on the counter
	 * positions.
	 */
	private int textHalfWidth;
	private int textWidth;

	private GameImage tilesImage;

	private GameImage rotImage;
	/**
	 * ms_rot holds eight frames side by side. This is one frame's width, and the frame is centred
	 * in a cell by rotOffsetX/Y.
	 */
	private int rotCellWidth;
	private int rotCellHeight;
	private int rotOffsetX;
	private int rotOffsetY;

	private GameImage bombImage;
	/**
	 * Inset that centres a bombSize frame inside a cell.
	 */
	private int bombOffset;

	private GameImage numImage;
	/**
	 * ms_num holds eight digit frames, for neighbour counts 1 to 8.
	 */
	private int numCellWidth;
	private int numCellHeight;
	private int numOffsetX;
	private int numOffsetY;

	private GameImage horizImage;
	private GameImage vertImage;
	private GameImage coloringImage;
	private GameImage stripeImage;
	private GameImage indicatorImage;

	/**
	 * Loads the sprite strips and precomputes the frame sizes and centring offsets. Board state is
	 * built later, by start.
	 */
	public MineSweeperScreen(MainCanvas canvas, String title) {
		super(canvas, title);

		gameIndex = 0;

		textImage = MainCanvas.loadImage("ms_text");
		textHalfWidth = textImage.getWidth() >> 1;
		textWidth = textImage.getWidth();

		tilesImage = MainCanvas.loadImage("ms_tiles");

		rotImage = MainCanvas.loadImage("ms_rot");
		rotCellWidth = rotImage.getWidth() / 8;
		rotCellHeight = rotImage.getHeight();
		// Subtraction binds tighter than the shift, so this is (cellSize − frame width) / 2. A
		// 20-pixel cell and a 12-pixel frame give an offset of 4.
		rotOffsetX = ScreenLayout.cellSize - rotCellWidth >> 1;
		rotOffsetY = ScreenLayout.cellSize - rotCellHeight >> 1;

		bombImage = MainCanvas.loadImage("bomb");
		bombOffset = ScreenLayout.cellSize - ScreenLayout.bombSize >> 1;

		numImage = MainCanvas.loadImage("ms_num");
		// The width is divided by 8 because the strip holds eight digits. Count n is drawn from
		// frame n − 1.
		numCellWidth = numImage.getWidth() >> 3;
		numCellHeight = numImage.getHeight();
		numOffsetX = ScreenLayout.cellSize - numCellWidth >> 1;
		numOffsetY = ScreenLayout.cellSize - numCellHeight >> 1;

		horizImage = MainCanvas.loadImage("horiz");
		horizImage.getHeight();

		vertImage = MainCanvas.loadImage("vert");
		vertImage.getWidth();

		coloringImage = MainCanvas.loadImage("coloring");

		// The bottom stripe and the selected-tool indicator are only drawn by paint's touch
		// branch.
		if (canvas.touchUi) {
			stripeImage = MainCanvas.loadImage("polosa_niz");
			indicatorImage = MainCanvas.loadImage("vid");
		}
	}

	/**
	 * Resets the shared counter before each flood. The val argument is not used: opened cells
	 * always start their animation at frame 0.
	 */
	private void startFlood(int row, int col, byte val, boolean isSeed) {
		floodCount = 0;
		floodOpen(row, col, (byte) 0, isSeed);
	}

	private void startBoard(int rows, int cols, int mines) {
		setupBoard(rows, cols, mines, false);
	}

	/**
	 * Fixes the board size, builds the framed minimap, allocates the cell arrays and lays out the
	 * visible window for the screen, then resets the game through restart. restoring selects
	 * restart(2) so that start can still fill the arrays from the saved record.
	 */
	private void setupBoard(int rows, int cols, int mineTotal, boolean restoring) {
		this.rows = rows;
		this.cols = cols;
		flagsLeft = mineTotal;
		mineCount = mineTotal;

		toolMode = 1;

		GameImage cornerImage = MainCanvas.loadImage("fr_corn");
		GameImage topImage = MainCanvas.loadImage("fr_top");
		GameImage sideImage = MainCanvas.loadImage("fr_side");

		// Each corner of the frame uses one quarter of the corner image, so half its width and
		// height form the border inset.
		int halfCorner = cornerImage.getWidth() >> 1;
		int halfHeight = cornerImage.getHeight() >> 1;

		frameOffsetX = halfCorner;
		frameOffsetY = halfHeight;

		int frameWidth;
		int frameHeight;

		// The minimap uses 1 pixel per cell, or 2 at screen width 320 and up, inside a border of half a
		// corner image on each side. A 16×30 board with a 10-pixel-wide corner at that width is
		// 60 + 5 + 5 = 70 pixels wide.
		if (parent.getWidth() >= 320) {
			frameWidth = this.cols * 2 + frameOffsetX + frameOffsetX;
			frameHeight = this.rows * 2 + frameOffsetY + frameOffsetY;
		} else {
			frameWidth = this.cols + frameOffsetX + frameOffsetX;
			frameHeight = this.rows + frameOffsetY + frameOffsetY;
		}

		// A new minimap image is made for each board, sized for the board and its border.
		frameImage = GameImage.createImage(frameWidth, frameHeight);
		bufferGraphics = frameImage.getGraphics();

		// Closed cells are never painted in the minimap, so this fill is the colour they keep.
		bufferGraphics.setColor(0x771500);

		if (parent.getWidth() >= 320) {
			bufferGraphics.fillRect(frameOffsetX, frameOffsetY, this.cols * 2, this.rows * 2);
		} else {
			bufferGraphics.fillRect(frameOffsetX, frameOffsetY, this.cols, this.rows);
		}

		int topTileWidth = topImage.getWidth();
		int topTileHeight = topImage.getHeight();

		int x = frameOffsetX;

		// Tiles the top and bottom borders from left to right, with the same tile placed at both
		// edges in each pass.
		while (x < frameWidth - frameOffsetX - frameOffsetX) {
			bufferGraphics.drawImage(topImage, x, 0, 0x14);
			bufferGraphics.drawImage(topImage, x, frameHeight - topTileHeight, 0x14);
			x += topTileWidth;
		}

		// One more tile is placed at the right inner edge with a different anchor, so the run ends
		// there even if the width is not a multiple of the tile.
		x = frameWidth - frameOffsetX;

		bufferGraphics.drawImage(topImage, x, 0, 0x18);
		bufferGraphics.drawImage(topImage, x, frameHeight - topTileHeight, 0x18);

		int sideTileHeight = sideImage.getHeight();
		int sideTileWidth = sideImage.getWidth();

		int y = frameOffsetY;

		// Tiles the left and right borders downwards in the same way, then finishes at the bottom
		// inner edge.
		while (y < frameHeight - frameOffsetY - frameOffsetY) {
			bufferGraphics.drawImage(sideImage, 0, y, 0x14);
			bufferGraphics.drawImage(sideImage, frameWidth - sideTileWidth, y, 0x14);
			y += sideTileHeight;
		}

		y = frameHeight - frameOffsetY;

		bufferGraphics.drawImage(sideImage, 0, y, 0x24);
		bufferGraphics.drawImage(sideImage, frameWidth - sideTileWidth, y, 0x24);

		// Each clip is one quarter of the corner image, at one corner of the frame. The whole
		// image is drawn anchored at that frame corner, so a single image supplies all four
		// corners.
		bufferGraphics.setClip(0, 0, halfCorner, halfHeight);
		bufferGraphics.drawImage(cornerImage, 0, 0, 0x14);

		bufferGraphics.setClip(0, frameHeight - halfHeight, halfCorner, halfHeight);
		bufferGraphics.drawImage(cornerImage, 0, frameHeight, 0x24);

		bufferGraphics.setClip(frameWidth - halfCorner, 0, halfCorner, halfHeight);
		bufferGraphics.drawImage(cornerImage, frameWidth, 0, 0x18);

		bufferGraphics.setClip(frameWidth - halfCorner, frameHeight - halfHeight, halfCorner, halfHeight);
		bufferGraphics.drawImage(cornerImage, frameWidth, frameHeight, 0x28);

		// Resets the clip so later minimap painting in paint is not confined to the last corner.
		bufferGraphics.setClip(0, 0, frameWidth, frameHeight);

		System.gc();

		// Fresh arrays start all zero. A restore replaces mines, neighborCounts and cellStates
		// with arrays read from the record.
		unopenedCount = this.rows * this.cols;

		mines = (boolean[][]) Array.newInstance(Boolean.TYPE, new int[] { this.rows, this.cols });
		cellStates = (byte[][]) Array.newInstance(Byte.TYPE, new int[] { this.rows, this.cols });
		cellMarks = (byte[][]) Array.newInstance(Byte.TYPE, new int[] { this.rows, this.cols });
		neighborCounts = (byte[][]) Array.newInstance(Byte.TYPE, new int[] { this.rows, this.cols });

		// Whole cells fitting the layout width.
		viewCols = MainCanvas.layoutRect[2] / ScreenLayout.cellSize;

		// Height left under the minimap, counting the minimap at one pixel per row plus its top
		// and bottom borders.
		int areaHeight = MainCanvas.layoutRect[3] - frameOffsetY - frameOffsetY - this.rows;

		if (parent.touchUi && parent.touchUi && MainCanvas.screenWidth > 480) {
			areaHeight -= 10;
		}

		viewRows = areaHeight / ScreenLayout.cellSize;

		// A board narrower than the screen shows all its columns. Otherwise some touch screen
		// widths show one more column.
		if (viewCols >= this.cols) {
			viewCols = this.cols;
		} else if (parent.touchUi && MainCanvas.screenWidth >= 600) {
			viewCols += 1;
		} else if (parent.touchUi && MainCanvas.screenWidth == 240 && !MainCanvas.patchAltSound) {
			viewCols += 1;
		}

		viewWidth = viewCols * ScreenLayout.cellSize;
		// Centres the window horizontally. A 220-pixel layout with 20-pixel cells and 10 columns
		// gives viewWidth 200 and boardX equal to the layout left plus 10.
		boardX = MainCanvas.layoutRect[0] + (MainCanvas.layoutRect[2] - viewWidth >> 1);

		// A board that fits shows all its rows. Otherwise each screen class gives up one or two
		// rows to leave room under the board.
		if (viewRows >= this.rows) {
			viewRows = this.rows;
		} else if (!parent.touchUi && MainCanvas.screenWidth >= 240 && MainCanvas.screenWidth <= 320) {
			viewRows -= 2;
		} else if (parent.touchUi && MainCanvas.screenWidth >= 240 && MainCanvas.screenWidth < 320 && !MainCanvas.patchAltSound) {
			viewRows -= 1;
			viewWidth += 5;
			if (MainCanvas.screenHeight > 320) {
				viewRows -= 1;
			}
		} else if (parent.touchUi && MainCanvas.screenWidth == 320) {
			viewRows -= 2;
		} else if (parent.touchUi && MainCanvas.screenWidth >= 480 && MainCanvas.screenWidth < 540) {
			viewRows -= 2;
		} else if (parent.touchUi && MainCanvas.screenWidth >= 540 && MainCanvas.screenWidth < 600) {
			viewRows -= 2;
		} else if (parent.touchUi && MainCanvas.screenWidth >= 600 && MainCanvas.screenWidth < 700) {
			viewRows -= 2;
		} else {
			viewRows -= 1;
		}

		viewHeight = viewRows * ScreenLayout.cellSize;

		// Top of the area below the minimap. boardY centres the window in that area: 300 pixels of
		// area holding 14 rows of 20 pixels gives an extra 10.
		int baseY = MainCanvas.layoutRect[1] + frameOffsetY + frameOffsetY + this.rows;

		boardY = (areaHeight - viewHeight >> 1) + baseY;

		// On small touch screens the window moves down by half a cell less 6 pixels, and grows 6
		// pixels taller.
		if (parent.touchUi && MainCanvas.screenWidth >= 240 && MainCanvas.screenWidth < 320 && !MainCanvas.patchAltSound) {
			boardY += (ScreenLayout.cellSize >> 1) - 6;
			viewHeight += 6;
		}

		// restart(2) keeps the mines and skips saving, which would otherwise overwrite the record
		// with the still empty board before start reads it.
		if (!restoring) {
			restart(0);
		} else {
			restart(2);
		}
	}

	// The second argument is ignored; effects are always played once.
	private void playEffect(int sound, int repeat) {
		MainCanvas.soundPlayer.stopCurrent();
		MainCanvas.soundPlayer.playSound(sound, 1);
	}

	/**
	 * Opens the cell and stores its neighbour-mine count. Only closed cells are accepted, except
	 * an already open cell when isSeed is set. If the count is 0 and fewer than 20 cells were
	 * processed, it recurses into seven neighbours and then loops onto the eighth.
	 */
	private void floodOpen(int row, int col, byte val, boolean isSeed) {
		// The last neighbour (row + 1, col + 1) is visited by the next loop pass.
		while (row >= 0 && row < rows && col >= 0 && col < cols && (cellStates[row][col] == 0 || (cellStates[row][col] == 1 && isSeed))) {
			byte count = 0;

			// Each of the eight tests checks bounds first, so edge cells only look at existing
			// neighbours.
			if (row > 0 && col > 0 && mines[row - 1][col - 1]) {
				count = 1;
			}
			if (row > 0 && mines[row - 1][col]) {
				count += 1;
			}
			if (row > 0 && col < cols - 1 && mines[row - 1][col + 1]) {
				count += 1;
			}
			if (col > 0 && mines[row][col - 1]) {
				count += 1;
			}
			if (col < cols - 1 && mines[row][col + 1]) {
				count += 1;
			}
			if (row < rows - 1 && col > 0 && mines[row + 1][col - 1]) {
				count += 1;
			}
			if (row < rows - 1 && mines[row + 1][col]) {
				count += 1;
			}
			if (row < rows - 1 && col < cols - 1 && mines[row + 1][col + 1]) {
				count += 1;
			}

			// The state is set before recursing, so neighbours that reach back to this cell fail
			// the loop test and the flood ends.
			cellStates[row][col] = 1;
			neighborCounts[row][col] = count;

			// Only cells inside the visible window get an animation. Cells opened off screen keep
			// their current mark and are drawn as settled when scrolled into view.
			if (row >= viewRow && row < viewRow + viewRows && col >= viewCol && col < viewCol + viewCols && !isSeed) {
				cellMarks[row][col] = val;
				changedCells.addElement(new Short((short) ((row << 8) + col)));
			}

			// A seed cell was already open and counted, so it does not lower unopenedCount again.
			if (!isSeed) {
				unopenedCount--;
			}

			floodCount++;

			// Spreading stops at numbered cells, and also once 20 cells have been processed since
			// startFlood. Calls already made still open their cell, so more than 20 cells can
			// open, but none of the later ones spread.
			if (!(count == 0 && floodCount < 20)) {
				break;
			}

			floodOpen(row - 1, col - 1, val, false);
			floodOpen(row - 1, col, val, false);
			floodOpen(row - 1, col + 1, val, false);
			floodOpen(row, col - 1, val, false);
			floodOpen(row, col + 1, val, false);
			floodOpen(row + 1, col - 1, val, false);
			floodOpen(row + 1, col, val, false);

			// The row + 1, col + 1 neighbour is handled by looping rather than by one more
			// recursive call.
			col = col + 1;
			row = row + 1;
			isSeed = false;
		}
	}

	/**
	 * Draws one frame of each animating cell over the cached layer. The sprite strip is shifted
	 * left by frame × frame width and clipped to one cell, so only that frame shows. A cell at row
	 * 5, column 3 with the view at row 2, column 0 and 20-pixel cells sits at boardX + 60, boardY
	 * + 60.
	 */
	private void paintBoard(Graphics g) {
		g.setClip(boardX - ScreenLayout.margin, boardY - ScreenLayout.margin, viewWidth + ScreenLayout.cellSize, viewHeight + ScreenLayout.cellSize);

		for (int i = changedCells.size() - 1; i >= 0; i--) {
			short entry = ((Short) changedCells.elementAt(i)).shortValue();
			int col = entry & 0xFF;
			// Unpacks the (row << 8) + col entry.
			int row = entry >> 8;

			// Negative frames are skipped.
			if (cellMarks[row][col] < 0) {
				continue;
			}

			int drawX = boardX + (col - viewCol) * ScreenLayout.cellSize;
			int drawY = boardY + (row - viewRow) * ScreenLayout.cellSize;

			switch (cellStates[row][col]) {
				case 0:
					g.clipRect(drawX, drawY, ScreenLayout.cellSize, ScreenLayout.cellSize);
					if (!mistakeFlag) {
						g.drawImage(coloringImage, drawX - unflaggedOffsets[cellMarks[row][col]] * ScreenLayout.cellSize, drawY, 0x14);
					} else {
						g.drawImage(coloringImage, drawX - wrongOffsets[cellMarks[row][col]] * ScreenLayout.cellSize, drawY, 0x14);
					}
					break;
				case 1:
					int rotX = drawX + rotOffsetX;
					int rotY = drawY + rotOffsetY;
					g.clipRect(rotX, rotY, rotCellWidth, rotCellHeight);
					g.drawImage(rotImage, rotX - cellMarks[row][col] * rotCellWidth, rotY, 0x14);
					break;
				case 2:
					g.clipRect(drawX, drawY, ScreenLayout.cellSize, ScreenLayout.cellSize);
					g.drawImage(coloringImage, drawX - flagOffsets[cellMarks[row][col]] * ScreenLayout.cellSize, drawY, 0x14);
					break;
				case 3:
					g.clipRect(drawX, drawY, ScreenLayout.cellSize, ScreenLayout.cellSize);
					g.drawImage(coloringImage, drawX - stripeOffsets[cellMarks[row][col]] * ScreenLayout.cellSize, drawY, 0x14);
					break;
				case 5:
					int bombX = drawX + bombOffset;
					int bombY = drawY + bombOffset;
					g.clipRect(bombX, bombY, ScreenLayout.bombSize, ScreenLayout.bombSize);
					g.drawImage(bombImage, bombX - cellMarks[row][col] * ScreenLayout.bombSize, bombY, 0x14);
					break;
			}

			// clipRect only narrows the clip, so the board clip is restored before the next cell.
			g.setClip(boardX - ScreenLayout.margin, boardY - ScreenLayout.margin, viewWidth + ScreenLayout.cellSize, viewHeight + ScreenLayout.cellSize);
		}
	}

	/**
	 * Moves the pixel cursor to the centre of the cursor cell. Cursor cell (2, 3) with the view at
	 * (0, 0) and 20-pixel cells lands at boardX + 70, boardY + 50.
	 */
	private void centerCursor() {
		MainCanvas.setCursor(boardX + (cursorCol - viewCol) * ScreenLayout.cellSize + (ScreenLayout.cellSize >> 1),
				boardY + (cursorRow - viewRow) * ScreenLayout.cellSize + (ScreenLayout.cellSize >> 1));
	}

	/**
	 * Stores the running game as a single record, or deletes the store once the game is lost or
	 * solved, so a finished game cannot be resumed. The field order here must match the read order
	 * in onKey.
	 */
	private void saveState() {
		RecordStore store = null;
		DataOutputStream dataOut = null;
		ByteArrayOutputStream byteOut = null;

		try {
			// Only a game still in play is kept. A loss or a win removes the store.
			if (gameState == 0 && !solved) {
				store = RecordStore.openStore(storeName, true);
				byteOut = new ByteArrayOutputStream();
				dataOut = new DataOutputStream(byteOut);

				dataOut.writeInt(level);
				dataOut.writeInt(mineCount);
				dataOut.writeInt(rows);
				dataOut.writeInt(cols);

				// Each array is preceded by its two dimensions, so start can allocate it before
				// reading the cells.
				dataOut.writeInt(mines.length);
				dataOut.writeInt(mines[0].length);

				for (int i = 0; i < mines.length; i++) {
					for (int j = 0; j < mines[i].length; j++) {
						dataOut.writeBoolean(mines[i][j]);
					}
				}

				dataOut.writeInt(neighborCounts.length);
				dataOut.writeInt(neighborCounts[0].length);

				for (int i = 0; i < neighborCounts.length; i++) {
					for (int j = 0; j < neighborCounts[i].length; j++) {
						dataOut.writeByte(neighborCounts[i][j]);
					}
				}

				dataOut.writeInt(cellStates.length);
				dataOut.writeInt(cellStates[0].length);

				for (int i = 0; i < cellStates.length; i++) {
					for (int j = 0; j < cellStates[i].length; j++) {
						dataOut.writeByte(cellStates[i][j]);
					}
				}

				dataOut.writeInt(flagsLeft);
				dataOut.writeInt(cursorRow);
				dataOut.writeInt(cursorCol);
				dataOut.writeInt(viewRow);
				dataOut.writeInt(viewCol);
				dataOut.writeInt(elapsedSeconds);
				dataOut.writeLong(elapsedMillis);
				dataOut.writeLong(lastTickMillis);
				dataOut.writeInt(unopenedCount);
				dataOut.writeBoolean(timerRunning);

				byte[] buffer = byteOut.toByteArray();

				// The store holds one record. Later saves overwrite record 1 instead of adding
				// another.
				if (store.getNumRecords() == 0) {
					store.addRecord(buffer, 0, buffer.length);
				} else {
					store.setRecord(1, buffer, 0, buffer.length);
				}
			} else {
				RecordStore.delete(storeName);
			}
		} catch (Exception ex) {
			// Saving is best effort; failures are ignored.
		} finally {
			if (store != null) {
				try {
					store.close();
					if (dataOut != null) {
						dataOut.close();
					}
					if (byteOut != null) {
						byteOut.close();
					}
				} catch (Exception ignore) {
				}
			}
			System.gc();
		}
	}

	@Override
	public final void save() {
		// Saves before the images and board arrays are released. Afterwards onKey must rebuild
		// the board before paint or hide touch the arrays.
		saveState();

		textImage = null;
		tilesImage = null;
		rotImage = null;
		bombImage = null;
		numImage = null;
		horizImage = null;
		vertImage = null;
		coloringImage = null;

		mines = null;
		cellStates = null;
		cellMarks = null;
		neighborCounts = null;

		System.gc();
	}

	/**
	 * Mode 0 restores the saved game, modes 1 to 3 start fixed boards and mode 4 starts a random
	 * one. New boards are saved at the end.
	 */
	@Override
	public final void start(int mode) {
		level = mode;

		switch (mode) {
			case 0: {
				// Restore the saved game.
				RecordStore store = null;
				DataInputStream dataIn = null;
				ByteArrayInputStream byteIn = null;

				try {
					store = RecordStore.openStore(storeName, false);
					byteIn = new ByteArrayInputStream(store.loadRecord(1));
					dataIn = new DataInputStream(byteIn);

					// The level stored in the record replaces the 0 that selected a restore.
					level = dataIn.readInt();
					mineCount = dataIn.readInt();
					rows = dataIn.readInt();
					cols = dataIn.readInt();

					// Runs before the arrays are read, so the minimap and window match the saved
					// size. Its restart(2) also sets every cellMarks entry to 100, and since
					// cellMarks is not in the record, the restored board paints as settled.
					setupBoard(rows, cols, mineCount, true);

					// Java evaluates the initializer left to right, so the first int read is the
					// row count and the second the column count, matching the write order.
					mines = (boolean[][]) Array.newInstance(Boolean.TYPE, new int[] { dataIn.readInt(), dataIn.readInt() });

					for (int i = 0; i < mines.length; i++) {
						for (int j = 0; j < mines[i].length; j++) {
							mines[i][j] = dataIn.readBoolean();
						}
					}

					neighborCounts = (byte[][]) Array.newInstance(Byte.TYPE, new int[] { dataIn.readInt(), dataIn.readInt() });

					for (int i = 0; i < neighborCounts.length; i++) {
						for (int j = 0; j < neighborCounts[i].length; j++) {
							neighborCounts[i][j] = dataIn.readByte();
						}
					}

					cellStates = (byte[][]) Array.newInstance(Byte.TYPE, new int[] { dataIn.readInt(), dataIn.readInt() });

					for (int i = 0; i < cellStates.length; i++) {
						for (int j = 0; j < cellStates[i].length; j++) {
							cellStates[i][j] = dataIn.readByte();
						}
					}

					flagsLeft = dataIn.readInt();
					cursorRow = dataIn.readInt();
					cursorCol = dataIn.readInt();
					viewRow = dataIn.readInt();
					viewCol = dataIn.readInt();
					elapsedSeconds = dataIn.readInt();
					elapsedMillis = dataIn.readLong();
					lastTickMillis = dataIn.readLong();
					unopenedCount = dataIn.readInt();
					timerRunning = dataIn.readBoolean();

					// The stored lastTickMillis is from before saving. step resets it first, so
					// the time spent away is not counted.
					needsTimerStart = true;
				} catch (Exception ex) {
					// A missing or damaged save is ignored.
				} finally {
					if (store != null) {
						try {
							store.close();
							if (dataIn != null) {
								dataIn.close();
							}
							if (byteIn != null) {
								byteIn.close();
							}
						} catch (Exception ignore) {
						}
					}
					System.gc();
				}

				// Places the pixel cursor on the restored cursor cell. This runs even when the
				// restore threw and was ignored.
				centerCursor();
				return;
			}
			case 1:
				startBoard(10, 10, levelParams[1]);
				break;
			case 2:
				startBoard(16, 16, levelParams[2]);
				break;
			case 3:
				startBoard(16, 30, levelParams[3]);
				break;
			case 4:
				// Random board of 9–20 rows by 9–30 columns. restart(0) chooses level 4's mine
				// count again, replacing the one passed here.
				startBoard(GameApp.randomInRange(9, 20), GameApp.randomInRange(9, 30), GameApp.randomInRange(10, 100));
				break;
			default:
				break;
		}

		// restart already saved the new board. This writes it once more.
		saveState();
	}

	/**
	 * The cached layer (title, flag counter, settled cells, minimap) is rebuilt in
	 * MainCanvas.popupImage only when enabled is set. The time counter, touch bar, animating cells
	 * and cursor are drawn over it on every call.
	 */
	@Override
	public final void paint(Graphics g) {
		int i, j, x, y, x1, y1;
		byte count;
		boolean hasTopRow, hasLeftCol, hasBottomRow, hasRightCol;

		if (enabled) {
			enabled = false;

			Graphics g2d = MainCanvas.popupImage.getGraphics();

			// Starts the layer from the background held in the back buffer.
			g2d.drawImage(MainCanvas.backBuffer, 0, 0, 0x14);

			if (MainCanvas.screenWidth >= 480) {
				MainCanvas.font.drawString(g2d, title, MainCanvas.screenWidth >> 1, (MainCanvas.topBarHeight >> 1) - (MainCanvas.font.getHeight() >> 1), 17);
			} else {
				MainCanvas.font.drawString(g2d, title, MainCanvas.screenWidth >> 1, 0, 17);
			}

			// plainFrames draws the two counter boxes as filled rectangles. Otherwise the
			// textImage backgrounds are used. Only the flag count is drawn here, because the time
			// changes without enabled being set.
			if (BitmapFont.plainFrames) {
				g2d.setColor(0x000000);

				int totalWidth = MainCanvas.layoutRect[2];

				g2d.fillRect(MainCanvas.layoutRect[0] + (totalWidth >> 2) - 6 - textHalfWidth,
					MainCanvas.layoutRect[1] - 8, textWidth,
					MainCanvas.font.getHeight() + 2);

				g2d.fillRect(MainCanvas.layoutRect[0] + MainCanvas.layoutRect[2] - (MainCanvas.layoutRect[2] >> 2) + 6 - textHalfWidth,
					MainCanvas.layoutRect[1] - 8, textWidth,
					MainCanvas.font.getHeight() + 2);

				g2d.setColor(0xe8a24e);

				g2d.drawRect(MainCanvas.layoutRect[0] + (MainCanvas.layoutRect[2] >> 2) - 6 - textHalfWidth,
					MainCanvas.layoutRect[1] - 8, textWidth,
					MainCanvas.font.getHeight() + 2);

				g2d.drawRect(MainCanvas.layoutRect[0] + MainCanvas.layoutRect[2] - (MainCanvas.layoutRect[2] >> 2) + 6 - textHalfWidth,
					MainCanvas.layoutRect[1] - 8, textWidth,
					MainCanvas.font.getHeight() + 2);

				MainCanvas.font.drawString(g2d, flagsLeft + "", MainCanvas.layoutRect[0] + (totalWidth >> 2) - 6,
					MainCanvas.layoutRect[1] - 6, 17);
			} else {
				g2d.drawImage(textImage, MainCanvas.layoutRect[0] + (MainCanvas.layoutRect[2] >> 2) - 6,
					MainCanvas.layoutRect[1], 17);

				g2d.drawImage(textImage, MainCanvas.layoutRect[0] + MainCanvas.layoutRect[2] - (MainCanvas.layoutRect[2] >> 2) + 6,
					MainCanvas.layoutRect[1], 17);

				int totalWidth = MainCanvas.layoutRect[2];

				MainCanvas.font.drawString(g2d, flagsLeft + "", MainCanvas.layoutRect[0] + (totalWidth >> 2) - 6,
					MainCanvas.layoutRect[1] + (textImage.getHeight() >> 1) - (MainCanvas.font.getHeight() >> 1) - 1, 17);
			}

			int boundedRows = viewRows;
			int boundedCols = viewCols;

			byte traversalCols = 0;
			byte traversalRows = 0;

			int startX = boardX;
			int startY = boardY;

			// Where more board lies beyond an edge, one extra partly visible row or column is
			// drawn there. With viewRow 2, viewRows 8 and 16 rows, i runs from −1 to 8, covering
			// board rows 1 to 10.
			if (viewRow > 0) {
				hasTopRow = true;
				startY -= ScreenLayout.cellSize;
				traversalRows = -1;
			} else {
				traversalRows = 0;
				hasTopRow = false;
			}

			if (viewCol > 0) {
				hasLeftCol = true;
				startX -= ScreenLayout.cellSize;
				traversalCols = -1;
			} else {
				hasLeftCol = false;
				traversalCols = 0;
			}

			if (viewRow + viewRows < rows) {
				hasBottomRow = true;
				boundedRows += 1;
			} else {
				hasBottomRow = false;
			}

			if (viewCol + viewCols < cols) {
				hasRightCol = true;
				boundedCols += 1;
			} else {
				hasRightCol = false;
			}

			g2d.setClip(boardX - ScreenLayout.margin, boardY - ScreenLayout.margin, viewWidth + ScreenLayout.cellSize, viewHeight + ScreenLayout.cellSize);

			for (i = traversalRows, y = startY; i < boundedRows; i += 1, y += ScreenLayout.cellSize) {
				for (j = traversalCols, x = startX; j < boundedCols; j += 1, x += ScreenLayout.cellSize) {
					// The four corner cells of the partly visible border are skipped.
					if ((!hasTopRow
						|| !hasLeftCol
						|| i != traversalRows
						|| j != traversalCols)
						&& (!hasTopRow
							|| !hasRightCol
							|| i != traversalRows
							|| j != boundedCols - 1)
						&& (!hasBottomRow
							|| !hasLeftCol
							|| i != boundedRows - 1
							|| j != traversalCols)
						&& (!hasBottomRow
							|| !hasRightCol
							|| i != boundedRows - 1
							|| j != boundedCols - 1)) {
						// Only settled cells belong in the cached layer. Cells still animating
						// come from paintBoard.
						if (cellMarks[viewRow + i][viewCol + j] == 100) {
							count = -1;

							if (cellStates[viewRow + i][viewCol + j] == 1) {
								count = neighborCounts[viewRow + i][viewCol + j];
							}

							if (cellStates[viewRow + i][viewCol + j] == 5) {
								x1 = x + bombOffset;
								y1 = y + bombOffset;
								g2d.clipRect(x1, y1, ScreenLayout.bombSize, ScreenLayout.bombSize);
								// Frame 6 of the bomb strip, the frame a state 5 animation ends
								// on, since step stops it after frames 0 to 6.
								g2d.drawImage(bombImage, x1 - ScreenLayout.bombSize * 6, y1, 0x14);
							} else {
								g2d.clipRect(x, y, ScreenLayout.cellSize, ScreenLayout.cellSize);
								// The tile is picked by state: closed, open, the two marks and the
								// state 4 loss tile each have their own column.
								g2d.drawImage(tilesImage, x - cellStates[viewRow + i][viewCol + j] * ScreenLayout.cellSize, y, 0x14);

								if (count > 0) {
									g2d.clipRect(x + numOffsetX, y + numOffsetY, numCellWidth, numCellHeight);
									g2d.drawImage(numImage, x + numOffsetX - (count - 1) * numCellWidth, y + numOffsetY, 0x14);
								}
							}

							g2d.setClip(boardX - ScreenLayout.margin, boardY - ScreenLayout.margin, viewWidth + ScreenLayout.cellSize, viewHeight + ScreenLayout.cellSize);
						}
					}
				}
			}

			g2d.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g2d.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

			// The minimap is redrawn from the background each time the layer is rebuilt.
			bufferGraphics.setColor(0x771500);

			if (parent.getWidth() >= 320) {
				bufferGraphics.fillRect(frameOffsetX, frameOffsetY, cols * 2, rows * 2);
			} else {
				bufferGraphics.fillRect(frameOffsetX, frameOffsetY, cols, rows);
			}

			// Minimap: one pixel per cell, or a 2×2 block when the width is at least 320. Closed
			// cells keep the background colour, mines are black and any other state is orange.
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					if (cellStates[row][col] == 5) {
						bufferGraphics.setColor(0x000000);
					} else if (cellStates[row][col] == 0) {
						continue;
					} else {
						bufferGraphics.setColor(0xd46a00);
					}

					if (parent.getWidth() >= 320) {
						bufferGraphics.fillRect(col * 2 + frameOffsetX, row * 2 + frameOffsetY, 2, 2);
					} else {
						bufferGraphics.drawLine(frameOffsetX + col, frameOffsetY + row, frameOffsetX + col, frameOffsetY + row);
					}
				}
			}

			// The outline of the visible window appears only when the board does not fit on
			// screen.
			y = rows;
			if (viewRows < y || viewCols < cols) {
				bufferGraphics.setColor(0x000000);
				if (parent.getWidth() >= 320) {
					bufferGraphics.drawRect(frameOffsetX + viewCol * 2, frameOffsetY + viewRow * 2,
						viewCols * 2, viewRows * 2);
				} else {
					bufferGraphics.drawRect(frameOffsetX + viewCol, frameOffsetY + viewRow,
						viewCols, viewRows);
				}
			}

			// The minimap is centred horizontally at the top of the layout.
			g2d.drawImage(frameImage, MainCanvas.screenWidth >> 1, MainCanvas.layoutRect[1], 17);

		}

		g.drawImage(MainCanvas.popupImage, 0, 0, 0x14);

		if (parent.touchUi) {
			// Tiles the bottom stripe across the full width.
			for (x = 0; x < MainCanvas.screenWidth; x += stripeImage.getWidth()) {
				if (MainCanvas.screenWidth > 320) {
					g.drawImage(stripeImage, x, MainCanvas.screenHeight, 0x24);
				} else {
					g.drawImage(stripeImage, x, MainCanvas.screenHeight + (stripeImage.getHeight() >> 1), 0x24);
				}
			}

			int labelWidth = parent.drawNavBar(g);

			// Centres a group of three tool icons, spaced 1.5 cells apart, in the space right of
			// the nav label. With 20-pixel cells they sit 30 pixels apart, starting 40 pixels left
			// of that space's centre.
			x = labelWidth + (MainCanvas.screenWidth - labelWidth >> 1) - (ScreenLayout.cellSize * 4 >> 1);

			y = MainCanvas.screenHeight - (parent.getBarHeight() >> 1);

			for (i = 0; i < 3; i++) {
				g.setClip(x, 0, ScreenLayout.cellSize, MainCanvas.screenHeight);

				// Icons are tilesImage columns 1 to 3. The indicator marks the one matching
				// toolMode.
				g.drawImage(tilesImage, x - (i + 1) * ScreenLayout.cellSize, y, 6);

				g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

				if (i == toolMode - 1) {
					g.drawImage(indicatorImage, x, y - ScreenLayout.indicatorGap, 6);
				}

				x += ScreenLayout.cellSize + (ScreenLayout.cellSize >> 1);
			}
		} else {
			parent.drawFormSoftKeys(g, MainCanvas.getText("MENU"), null);
		}

		// Animating cells go over the cached layer.
		paintBoard(g);

		// paintBoard leaves the clip on the board; the time counter sits above it.
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		if (BitmapFont.plainFrames) {
			int totalWidth = MainCanvas.layoutRect[2];
			MainCanvas.font.drawString(g, elapsedSeconds + "", MainCanvas.layoutRect[0] + totalWidth - (totalWidth >> 2) + 6,
				MainCanvas.layoutRect[1] - 6, 17);
		} else {
			int totalWidth = MainCanvas.layoutRect[2];
			MainCanvas.font.drawString(g, elapsedSeconds + "", MainCanvas.layoutRect[0] + totalWidth - (totalWidth >> 2) + 6,
				MainCanvas.layoutRect[1] + (textImage.getHeight() >> 1) - (MainCanvas.font.getHeight() >> 1) - 1, 17);
		}

		// Keys always show the cursor. On touch, it shows only with extraOption after a key was
		// used.
		if (!parent.touchUi) {
			MainCanvas.drawCursor(g);
		} else if (MainCanvas.extraOption && MainCanvas.touchDirty) {
			MainCanvas.drawCursor(g);
		}
	}

	/**
	 * Handles three touch phases from TouchTracker2. A release taps the pause label or a board
	 * cell. A drag scrolls the view one cell per axis per call. A press on the bottom bar picks a
	 * tool. It returns true when the touch was used.
	 */
	@Override
	public final boolean handlePointer(int touchX, int touchY) {
		if (TouchTracker2.isReleasing()) {
			// A release in the bottom bar on the nav label opens the pause menu, unless a drag
			// just ended or cells are animating.
			if (TouchTracker2.curY >= MainCanvas.screenHeight - parent.getBarHeight() && !panning) {
				int labelWidth = parent.drawNavBar(null);

				if (TouchTracker2.curX <= labelWidth) {
					if (animating) {
						return false;
					}
					parent.showPauseMenu();
					return true;
				}
			} else if (!panning) {
				// After a loss, taps on the board are ignored.
				if (gameState == 1) {
					return false;
				}

				// The bounds are strict, so a touch exactly on the window's outer edge is not a
				// cell. touchX = boardX + 45 with 20-pixel cells maps to column viewCol + 2.
				if (touchX > boardX && touchX < boardX + viewCols * ScreenLayout.cellSize
					&& touchY > boardY && touchY < boardY + viewRows * ScreenLayout.cellSize) {

					int col = viewCol + (touchX - boardX) / ScreenLayout.cellSize;
					int row = viewRow + (touchY - boardY) / ScreenLayout.cellSize;
					cursorCol = col;
					cursorRow = row;

					// Each tool changes the tapped cell's state and counters first, then forwards
					// a key code to the parent.
					switch (toolMode) {
						case 1:
							if (cellStates[cursorRow][cursorCol] == 3) {
								flagsLeft++;
							}
							if (cellStates[cursorRow][cursorCol] != 1) {
								cellStates[cursorRow][cursorCol] = 0;
							}

							parent.onKey(53);
							break;
						case 2:
							if (cellStates[cursorRow][cursorCol] == 1) {
								return true;
							}

							if (cellStates[cursorRow][cursorCol] == 2) {
								cellStates[cursorRow][cursorCol] = 2;
								mistakeFlag = true;
							} else if (cellStates[cursorRow][cursorCol] == 0) {
								cellStates[cursorRow][cursorCol] = 3;
								flagsLeft--;
								unopenedCount -= mines[cursorRow][cursorCol] ? 1 : 0;
							}

							parent.onKey(42);
							break;
						case 3:
							if (cellStates[cursorRow][cursorCol] == 3) {
								cellStates[cursorRow][cursorCol] = 2;
								flagsLeft++;
								unopenedCount += mines[cursorRow][cursorCol] ? 1 : 0;
							} else if (cellStates[cursorRow][cursorCol] == 2) {
								cellStates[cursorRow][cursorCol] = 0;
							}

							parent.onKey(42);
							break;
					}

					return true;
				}
			} else if (panning) {
				panning = false;
			}
		} else if (TouchTracker2.isDragging()) {
			// The drag distance needed to scroll one cell grows with screen width.
			int threshold;

			if (MainCanvas.screenWidth >= 600) {
				threshold = 30;
			} else if (MainCanvas.screenWidth >= 480) {
				threshold = 25;
			} else if (MainCanvas.screenWidth >= 320) {
				threshold = 10;
			} else {
				threshold = 3;
			}

			if (TouchTracker2.curY < MainCanvas.screenHeight - parent.getBarHeight()) {
				// A leftward drag returns right after scrolling, so that call does not also scroll
				// vertically.
				if (TouchTracker2.deltaX < -threshold) {
					if (viewCol > 0) {
						panning = true;
						viewCol--;
						cursorCol--;
						enabled = true;
						return true;
					}
				}

				if (TouchTracker2.deltaY < -threshold) {
					if (viewRow > 0) {
						panning = true;
						viewRow--;
						cursorRow--;
						enabled = true;
					}
				}

				if (TouchTracker2.deltaX > threshold) {
					if (viewCol + viewCols < cols) {
						panning = true;
						viewCol++;
						cursorCol++;
						enabled = true;
					}
				}

				if (TouchTracker2.deltaY > threshold) {
					if (viewRow + viewRows < rows) {
						panning = true;
						viewRow++;
						cursorRow++;
						enabled = true;
					}
				}
			}
		} else if (TouchTracker2.isPressing()) {
			// Mirrors paint's placement of the three tool buttons to hit-test a press.
			int halfWidth = (parent.getHalfWidth());

			int totalWidth = MainCanvas.screenWidth;
			int x = halfWidth + (totalWidth - halfWidth >> 1) - (ScreenLayout.cellSize * 4 >> 1);

			int y = MainCanvas.screenHeight - (parent.getBarHeight() >> 1);

			for (int i = 0; i < 3; i++) {
				if (touchX >= x && touchX <= x + ScreenLayout.cellSize) {
					// The vertical hit band runs from half a cell above the icon centre line to
					// 1.5 cells below it.
					if (touchY >= y - ScreenLayout.cellSize / 2 && touchY <= y + ScreenLayout.cellSize + ScreenLayout.cellSize / 2) {
						toolMode = i + 1;
						enabled = true;
						return true;
					}
				}

				x += ScreenLayout.cellSize + (ScreenLayout.cellSize >> 1);
			}
		}

		return false;
	}

	/**
	 * Runs once per tick. While the sound manager is paused nothing happens. Otherwise it updates
	 * the timer, advances the animations, runs the win check when they end and handles the current
	 * input.
	 */
	@Override
	public final void step() {
		int col;
		int row;

		if (SoundManager.paused) {
			return;
		}

		// After a restore, the clock reading is refreshed before any time is added.
		if (needsTimerStart) {
			needsTimerStart = false;
			lastTickMillis = System.currentTimeMillis();
		}

		long currentTime;

		if (gameState == 0 && timerRunning) {
			currentTime = System.currentTimeMillis();
			elapsedMillis += (currentTime - lastTickMillis);

			// At most one second is counted per tick. A gap of 1020 ms adds one second and leaves
			// 20 ms.
			if (elapsedMillis > 1000) {
				elapsedSeconds++;
				elapsedMillis -= 1000;
			}

			lastTickMillis = currentTime;
		}

		// Advances every animating cell by one frame. A cell reaching its state's frame count is
		// marked settled and removed, walking backwards so removal keeps the remaining indexes
		// valid.
		for (int i = changedCells.size() - 1; i >= 0; i--) {
			short entry = ((Short) changedCells.elementAt(i)).shortValue();
			col = entry & 0xFF;
			row = entry >> 8;

			cellMarks[row][col]++;

			if ((cellStates[row][col] == 1 && cellMarks[row][col] >= 8)
				|| (cellStates[row][col] == 5 && cellMarks[row][col] >= 7)
				|| (cellStates[row][col] == 2 && cellMarks[row][col] >= flagOffsets.length)
				|| (cellStates[row][col] == 3 && cellMarks[row][col] >= stripeOffsets.length)
				|| (cellStates[row][col] == 0 && cellMarks[row][col] >= unflaggedOffsets.length && !mistakeFlag)
				|| (cellStates[row][col] == 0 && cellMarks[row][col] >= wrongOffsets.length && mistakeFlag)) {

				cellMarks[row][col] = 100;
				changedCells.removeElementAt(i);
			}
		}

		// mistakeFlag only lasts while animations run.
		if (changedCells.size() <= 0) {
			mistakeFlag = false;
		}

		// The tick after the last animation ends repaints the layer. The win check sets solved and
		// returns, so the win dialog opens on the following tick.
		if ((changedCells.size() > 0)) {
			animating = true;
		} else if (animating) {
			enabled = true;

			// A win needs every unopened cell to be an unflagged mine. This holds only when all
			// safe cells are open.
			if (unopenedCount == flagsLeft && !solved) {
				solved = true;
				return;
			}

			animating = false;

			if (solved) {
				String message;
				boolean recordBroken = false;

				// For levels 1 to 3, saveValues keeps best times at index level + 9 and wins at
				// level + 6. Level 2 uses slots 11 and 8.
				if (level <= 3) {
					int recordTime = MainCanvas.saveValues[level - 1 + 10];

					if (recordTime == 0 || recordTime > elapsedSeconds) {
						MainCanvas.saveValues[level - 1 + 10] = elapsedSeconds;
					}

					MainCanvas.saveValues[level - 1 + 7]++;
					MainCanvas.saveStats();

					// A first win sets the best time but does not count as beating a record.
					if (recordTime != 0 && recordTime > elapsedSeconds) {
						recordBroken = true;
					}
				}

				if (recordBroken) {
					message = "WIN_MSG_MS";
				} else {
					message = "WIN_MSG";
				}

				playEffect(13, 1);

				parent.openVectorMenu(
					8,
					null,
					MainCanvas.font.wrap(MainCanvas.getText(message), MainCanvas.layoutRect[4]),
					new String[] { MainCanvas.getText("OK") });
			}

			// The loss sound plays once the revealed mines have finished animating.
			if (gameState == 1) {
				playEffect(11, 1);
			}
		}

		// True when no key was used since touch input last cleared touchDirty.
		boolean wasInputMode;

		if (!MainCanvas.touchDirty) {
			wasInputMode = true;
		} else {
			wasInputMode = false;
		}

		// 999999 means no key this tick.
		if (KeyCanvas.currentKey != 999999) {
			MainCanvas.touchDirty = true;
		}

		// Touch is read only when nothing is animating, so taps and drags wait for animations to
		// finish.
		if (parent.touchUi && !animating) {
			handlePointer(TouchTracker2.curX, TouchTracker2.curY);
		}

		switch (parent.translateKey(KeyCanvas.currentKey)) {
			case 0:
			case 6:
				if (animating) {
					break;
				}

				// With extraOption on a touch screen, a key first snaps the pixel cursor to its
				// cell. If touch was in use, that is all the first key does.
				if (MainCanvas.extraOption && parent.touchUi && MainCanvas.touchDirty) {
					centerCursor();
					if (wasInputMode) {
						break;
					}
				}

				if (gameState == 1 || animating) {
					break;
				}

				// The mark sound plays only when the cell can change its mark.
				if ((cellStates[cursorRow][cursorCol] == 0 || cellStates[cursorRow][cursorCol] == 2 || cellStates[cursorRow][cursorCol] == 3)) {
					playEffect(2, 1);
				}

				// Cycles the cursor cell from closed to state 3, then to state 2, then back to
				// closed. Each change restarts that cell's animation. Entering state 3 uses one
				// flag, and on a mine it also lowers unopenedCount, which leaving state 3 undoes.
				switch (cellStates[cursorRow][cursorCol]) {
					case 0:
						cellStates[cursorRow][cursorCol] = 3;
						cellMarks[cursorRow][cursorCol] = 0;
						changedCells.addElement(new Short((short) ((cursorRow << 8) + cursorCol)));

						enabled = true;

						flagsLeft--;

						if (mines[cursorRow][cursorCol]) {
							unopenedCount--;
						}
						break;
					case 2:
						cellStates[cursorRow][cursorCol] = 0;
						cellMarks[cursorRow][cursorCol] = 0;
						changedCells.addElement(new Short((short) ((cursorRow << 8) + cursorCol)));

						enabled = true;
						break;
					case 3:
						cellStates[cursorRow][cursorCol] = 2;
						cellMarks[cursorRow][cursorCol] = 0;
						changedCells.addElement(new Short((short) ((cursorRow << 8) + cursorCol)));

						enabled = true;

						flagsLeft++;

						if (mines[cursorRow][cursorCol]) {
							unopenedCount++;
						}
						break;
				}
				break;
			case 2:
				if (animating) {
					break;
				}

				if (MainCanvas.extraOption && parent.touchUi && MainCanvas.touchDirty) {
					centerCursor();
					if (wasInputMode) {
						break;
					}
				}

				// Moving up past the window's top edge scrolls the view instead, keeping the pixel
				// cursor in place. With the view at row 0 nothing moves.
				int newY = MainCanvas.cursorY - ScreenLayout.cellSize;

				if (newY < boardY) {
					if (viewRow > 0) {
						viewRow--;
						cursorRow--;
						enabled = true;
					}
				} else {
					MainCanvas.cursorY = newY;
					cursorRow--;
				}
				break;
			case 3:
				if (animating) {
					break;
				}

				if (MainCanvas.extraOption && parent.touchUi && MainCanvas.touchDirty) {
					centerCursor();
					if (wasInputMode) {
						break;
					}
				}

				// Moving down past the window's bottom scrolls if more rows exist below.
				newY = MainCanvas.cursorY + (ScreenLayout.cellSize);

				if (newY > boardY + viewHeight) {
					if (viewRow + viewRows < rows) {
						viewRow++;
						cursorRow++;
						enabled = true;
					}
				} else {
					MainCanvas.cursorY = newY;
					cursorRow++;
				}
				break;
			case 4:
				if (animating) {
					break;
				}

				if (MainCanvas.extraOption && parent.touchUi && MainCanvas.touchDirty) {
					centerCursor();
					if (wasInputMode) {
						break;
					}
				}

				// Leftward moves follow the same rule, scrolling at boardX.
				int newX = MainCanvas.cursorX - ScreenLayout.cellSize;

				if (newX < boardX) {
					if (viewCol > 0) {
						viewCol--;
						cursorCol--;
						enabled = true;
					}
				} else {
					MainCanvas.cursorX = newX;
					cursorCol--;
				}
				break;
			case 5:
				if (animating) {
					break;
				}

				if (MainCanvas.extraOption && parent.touchUi && MainCanvas.touchDirty) {
					centerCursor();
					if (wasInputMode) {
						break;
					}
				}

				// Rightward moves scroll past boardX + viewWidth.
				newX = MainCanvas.cursorX + ScreenLayout.cellSize;

				if (newX > boardX + viewWidth) {
					if (viewCol + viewCols < cols) {
						viewCol++;
						cursorCol++;
						enabled = true;
					}
				} else {
					MainCanvas.cursorX = newX;
					cursorCol++;
				}
				break;
			// Opens the cursor cell. A mine loses the game, a closed or state 2 cell floods from
			// there, and an open cell reflooods from it as a seed.
			case 10:
				if (gameState == 1 || animating) {
					break;
				}

				if (MainCanvas.extraOption && parent.touchUi && MainCanvas.touchDirty) {
					centerCursor();
					if (wasInputMode) {
						break;
					}
				}

				// Time starts counting at the first open action.
				if (!timerRunning) {
					timerRunning = true;
					lastTickMillis = System.currentTimeMillis();
				}

				if (cellStates[cursorRow][cursorCol] != 1) {
					if (cellStates[cursorRow][cursorCol] == 0
						|| cellStates[cursorRow][cursorCol] == 2) {
						if (mines[cursorRow][cursorCol]) {
							playEffect(4, 1);

							gameState = 1;

							// On a loss every mine becomes state 5 and animates, and each state 3
							// cell without a mine becomes state 4.
							for (int i = 0; i < rows; i++) {
								for (int j = 0; j < cols; j++) {
									if (mines[i][j]) {
										cellStates[i][j] = 5;
										cellMarks[i][j] = 0;
										changedCells.addElement(new Short((short) ((i << 8) + j)));
									} else if (cellStates[i][j] == 3) {
										cellStates[i][j] = 4;
									}
								}
							}
						} else {
							// A state 2 cell is set back to closed so floodOpen accepts it.
							cellStates[cursorRow][cursorCol] = 0;
							startFlood(cursorRow, cursorCol, (byte) 0, false);

							// One sound plays for a single opened cell and another for several.
							// Cells opened off screen are not listed, so they do not count.
							if (changedCells.size() != 0) {
								if (changedCells.size() == 1) {
									playEffect(3, 1);
								} else {
									playEffect(5, 1);
								}
							}
						}

						enabled = true;
					}
				} else {
					// On an open cell the flood spreads only when its neighbour count is 0. A
					// numbered cell opens nothing.
					startFlood(cursorRow, cursorCol, (byte) 0, true);

					if (changedCells.size() == 0) {
						break;
					}

					if (changedCells.size() == 1) {
						playEffect(3, 1);
					} else {
						playEffect(5, 1);
					}
				}
				break;
			case 12:
			case 13:
				if (!animating) {
					parent.showPauseMenu();
				}
				break;
		}

		// Consumes the key so it acts only once.
		KeyCanvas.currentKey = 999999;
	}

	/**
	 * Clears the minimap and every cell, resets the cursor, view, timer and counters, and saves.
	 * Every cell's mark is set to 100, so nothing animates after a reset.
	 */
	@Override
	public final void restart(int action) {
		int row;
		int col;

		bufferGraphics.setColor(0x771500);

		MainCanvas.soundPlayer.stopAll();

		if (parent.getWidth() >= 320) {
			bufferGraphics.fillRect(frameOffsetX, frameOffsetY, cols * 2, rows * 2);
		} else {
			bufferGraphics.fillRect(frameOffsetX, frameOffsetY, cols, rows);
		}

		for (row = 0; row < rows; row++) {
			for (col = 0; col < cols; col++) {
				cellStates[row][col] = 0;
				cellMarks[row][col] = 100;
				neighborCounts[row][col] = 0;
			}
		}

		// Action 0 places new mines; other values keep the current ones. Action 2 restores a save,
		// so it neither counts a game nor saves the still empty board.
		if (action == 0) {
			if (level == 4) {
				// Level 4 draws 30 to 100 mines, capped at one less than the cell count.
				mineCount = Math.min(GameApp.randomInRange(30, 100), rows * cols - 1);
			}

			for (row = 0; row < rows; row++) {
				for (col = 0; col < cols; col++) {
					mines[row][col] = false;
				}
			}

			int placed = 0;

			// Draws random cells until enough distinct ones hold mines. The loop ends because the
			// count is below the cell count, for example 99 mines on 480 cells.
			while (placed < mineCount) {
				col = GameApp.randomInRange(0, cols - 1);
				row = GameApp.randomInRange(0, rows - 1);

				if (!mines[row][col]) {
					mines[row][col] = true;
					placed++;
				}
			}
		}

		cursorRow = 0;
		cursorCol = 0;
		viewRow = 0;
		viewCol = 0;

		centerCursor();

		elapsedSeconds = 0;
		elapsedMillis = 0;

		flagsLeft = mineCount;
		unopenedCount = rows * cols;

		gameState = 0;

		enabled = true;

		solved = false;

		// Counts a started game at saveValues index level + 3 for levels 1 to 3, but not for a
		// restore.
		if (level < 4 && action != 2) {
			MainCanvas.incrementSaveValue(level - 1 + 4);
		}

		timerRunning = false;

		if (action != 2) {
			saveState();
		}
	}

	/**
	 * Drops the time spent away so step does not add it.
	 */
	@Override
	public final void resume() {
		lastTickMillis = System.currentTimeMillis();
		centerCursor();
	}

	@Override
	public final void deleteSave() {
	}

	@Override
	public final void resetLayout() {
		// Likewise restarts the time base so a layout change adds no time.
		lastTickMillis = System.currentTimeMillis();
	}

	/**
	 * True after a loss or once the win check has set solved.
	 */
	public final boolean isFinished() {
		return gameState == 1 || solved;
	}

	public final int getLevel() {
		return level;
	}
}
