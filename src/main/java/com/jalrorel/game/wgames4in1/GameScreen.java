package com.jalrorel.game.wgames4in1;

/**
 * Base of the four games. MainCanvas drives a game through the hooks below, which each game
 * overrides.
 */
public abstract class GameScreen {

	/** The canvas that owns the game. */
	public MainCanvas parent;

	/** Title shown by the game (the menu topic). */
	public String title;

	/** Game index: 0 Minesweeper, 1 FreeCell, 2 Spider, 3 Klondike. */
	public int gameIndex;

	/** The board changed and the off-screen image must be rebuilt. */
	public boolean enabled;

	public boolean keyDown;

	public GameScreen(MainCanvas parent, String title) {
		this.parent = parent;
		this.title = title;
	}

	/** Saves the game and releases its resources. */
	public abstract void save();

	/** Starts the game: 0 continues the saved game, any other value starts a new one. */
	public abstract void start(int mode);

	/** Refreshes the game after the app resumes or the screen changes. */
	public abstract void resetLayout();

	public abstract void paint(Graphics g);

	/** The per-frame step. */
	public abstract void step();

	/** Restarts: 0 a new deal, 1 the same deal again. */
	public abstract void restart(int action);

	/** Back from the pause menu or help. */
	public abstract void resume();

	/** Deletes the saved game. */
	public abstract void deleteSave();

	public boolean handlePointer(int x, int y) {
		return false;
	}
}
