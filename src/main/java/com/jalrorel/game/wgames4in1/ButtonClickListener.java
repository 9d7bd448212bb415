package com.jalrorel.game.wgames4in1;

/**
 * Receives the soft-key commands of a screen (the MIDP CommandListener).
 */
public interface ButtonClickListener {

	void onButtonClick(ChildItem item);
}
