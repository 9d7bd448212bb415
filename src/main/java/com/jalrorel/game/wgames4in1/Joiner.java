package com.jalrorel.game.wgames4in1;

/**
 * Joins values into one string, separated by its separator (none for the static join).
 */
public class Joiner {

	private final String separator;

	public Joiner(String separator) {
		this.separator = separator;
	}

	public static Object join(Object[] parts) {
		return new Joiner("").joinAll(parts);
	}

	private String joinAll(Object[] parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}
}
