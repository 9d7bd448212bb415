package com.jalrorel.game.wgames4in1;

import java.util.Vector;

/**
 * The lcdui List of the MIDP emulation: a titled list of choices of one type (1 = exclusive),
 * whose value is the text of the selected choice.
 */
public class ChoiceWindow extends Widget {

	private final Vector choices = new Vector();

	private int selected = -1;

	public ChoiceWindow(String title, int choiceType) {
		setTitle(title);
	}

	/** The selected choice, or null when none is selected. */
	public String getValue() {
		return selected >= 0 && selected < choices.size() ? (String) choices.elementAt(selected) : null;
	}
}
