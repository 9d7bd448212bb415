package com.jalrorel.game.wgames4in1;

import java.util.Vector;

/**
 * A map from names to values that keeps its entries in order.
 */
public class OrderedMap {

	private final Vector keys = new Vector();

	private final Vector entries = new Vector();

	/** Replaces the value of an existing key in place, or adds the entry at the end. */
	public void put(String key, Object value) {
		int i = keys.indexOf(key);
		if (i >= 0) {
			entries.setElementAt(value, i);
		} else {
			keys.addElement(key);
			entries.addElement(value);
		}
	}

	public Object get(String key) {
		int i = keys.indexOf(key);
		return i >= 0 ? entries.elementAt(i) : null;
	}

	public void remove(String key) {
		int i = keys.indexOf(key);
		if (i >= 0) {
			keys.removeElementAt(i);
			entries.removeElementAt(i);
		}
	}

	/** A copy of the values in order, so the map may change while it is walked. */
	public Vector values() {
		return (Vector) entries.clone();
	}

	public boolean containsValue(Object value) {
		return entries.contains(value);
	}

	/** Positions of every entry holding value. */
	public int[] indicesOf(Object value) {
		int n = 0;
		for (int i = 0; i < entries.size(); i++) {
			if (value == null ? entries.elementAt(i) == null : value.equals(entries.elementAt(i))) {
				n++;
			}
		}
		int[] result = new int[n];
		n = 0;
		for (int i = 0; i < entries.size(); i++) {
			if (value == null ? entries.elementAt(i) == null : value.equals(entries.elementAt(i))) {
				result[n++] = i;
			}
		}
		return result;
	}

	public void moveToEnd(String key) {
		Object value = get(key);
		remove(key);
		put(key, value);
	}

	public void insertAt(String key, Object value, int index) {
		keys.insertElementAt(key, index);
		entries.insertElementAt(value, index);
	}
}
