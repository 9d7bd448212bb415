package com.jalrorel.game.wgames4in1;

/**
 * The start-up integrity check: its table compares equal to a settings table only when the app's
 * package check (AppCtrl.equals, handed on to the game and ChecksumWindow.verify) finds a match.
 */
final class IntegrityCheck {

	static Object getTable() {
		return AppCtrl.instance;
	}
}
