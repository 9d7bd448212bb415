/*
 * Single callback receiving a touch position as integer x and y.
 */
package com.jalrorel.game.wgames4in1;

public interface TouchListener {

	void onTouch(int x, int y);
}
