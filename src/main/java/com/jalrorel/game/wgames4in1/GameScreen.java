package com.jalrorel.game.wgames4in1;

/**
 * Base of the four games. MainCanvas drives a game through the wrappers below, each of which hands
 * on to the hook that the game overrides.
 */
public abstract class GameScreen {

	/** The canvas that owns the game. */
	public MainCanvas parent;

	/** Title shown by the game (the menu topic). */
	public String title;

	/** Game index: 0 Minesweeper, 1 FreeCell, 2 Spider, 3 Klondike. */
	public int zOrder;

	/** The board changed and the off-screen image must be rebuilt. */
	public boolean enabled;

	public boolean keyDown;

	public GameScreen(MainCanvas parent, String title) {
		this.parent = parent;
		this.title = title;
	}

	/** Saves the game and releases its resources. */
	public abstract void onShow();

	/** Starts the game: 0 continues the saved game, any other value starts a new one. */
	public abstract void onKey(int mode);

	/** Refreshes the game after the app resumes or the screen changes. */
	public abstract void update();

	public abstract void paint(Graphics g);

	/** The per-frame step. */
	public abstract void hide();

	/** Restarts: 0 a new deal, 1 the same deal again. */
	public abstract void onAction(int action);

	/** Back from the pause menu or help. */
	public abstract void onEnter();

	/** Deletes the saved game. */
	public abstract void onExit();

	public boolean handlePointer(int x, int y) {
		return false;
	}

	public final void start(int mode) {
		onKey(mode);
	}

	public final void save() {
		onShow();
	}

	public final void deleteSave() {
		onExit();
	}

	public final void restart(int action) {
		onAction(action);
	}

	public final void resume() {
		onEnter();
	}

	public final void draw(Graphics g) {
		paint(g);
	}

	public final void resetLayout() {
		update();
	}
}
