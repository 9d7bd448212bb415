/*
 * Option 0 turns adFree on and option 2 turns it off, saving settings each time; a null value
 * changes nothing.
 */
package com.jalrorel.game.wgames4in1;

public class SoundOptionHandler {

	public boolean onOptionChanged(int option, String value) {
		if (value != null) {
			if (option == 0) {
				MainCanvas.adFree = true;
				MainCanvas.saveSettings();
			} else if (option == 2) {
				MainCanvas.adFree = false;
				MainCanvas.saveSettings();
			}
			// Runs for any non-null value, so adsActive always ends up as the inverse of adFree.
			MainCanvas.instance.adsActive = !MainCanvas.adFree;
		}
		return true;
	}
}
