package com.jalrorel.game.wgames4in1;

/**
 * A soft-key command (the MIDP Command): a label, a command type (4 = OK, 1 = SCREEN) and a priority.
 */
public class ChildItem {

	/** Scratch slot shared by the checks that hand data through it. */
	public static Object[] scratch = new Object[3];

	private final String label;

	private final int commandType;

	private final int priority;

	public ChildItem(String label, int commandType, int priority) {
		this.label = label;
		this.commandType = commandType;
		this.priority = priority;
	}

	/** The value last stored with this command. */
	Object tag;

	public String getLabel() {
		return label;
	}

	/** Stores value with this command; returns the value it held before. */
	public Object store(Object value) {
		Object old = tag;
		tag = value;
		return old;
	}

	/** The stored value, when key is this command's label. */
	public Object lookup(String key) {
		return key.equals(label) ? tag : null;
	}

	public int getCommandType() {
		return commandType;
	}
}
