/*
 * Keeps a stack of Scene objects, paints the visible ones and passes pointer input to them as
 * DrawTask messages. onDrag starts a gesture with priority 1, onPointer continues it with 3 and
 * onRelease ends it with 2. They share currentEvent, whose priority decides how the next call
 * behaves, along with the press point and summed drag distances. A scene set with setScrollable
 * shifts everything vertically by offsetY, which scrollBy changes and both painting and hit tests
 * apply.
 */
package com.jalrorel.game.wgames4in1;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

public final class WidgetContainer extends BaseScreen implements Tag {
	/**
	 * Index 0 is the bottom, and elements() enumerates from there: later scenes are painted over
	 * earlier ones, while hit tests try earlier scenes first.
	 */
	public Stack widgetStack = new Stack();
	/**
	 * Sums of absolute move deltas since the last release that hit a scene.
	 */
	private int dragDistanceX = 0, dragDistanceY = 0;
	/**
	 * Taken from the press event's owner when that is a Screen; onRelease does nothing until it is
	 * set.
	 */
	private Screen pointerTarget = null;
	private DrawTask currentEvent = null;

	// scene that is scrolled vertically by offsetY while set
	private Scene scrollable = null;

	private int offsetX = 0, offsetY = 0;

	/**
	 * Last move position in screen coordinates; pressX and pressY hold the starting point from
	 * onDrag.
	 */
	private int previousX;
	private int previousY;
	private int pressY;
	private int pressX;

	/** The last press hit a visible scene. */
	boolean pressed;

	@Override
	public final void onPointer(int x, int y) {
		// A move before any press has nothing to follow.
		if (widgetStack.empty() || currentEvent == null) {
			return;
		}
		Scene scene = (Scene)widgetStack.peek();
		int dx = 0;
		int dy = 0;
		// Example: a press at (10, 40) and a first move to (14, 52) give dx 4, dy 12 from the
		// press; a second move to (15, 50) gives 1, -2 from the previous point.
		if (currentEvent.priority == 1) {
			dx = x - pressX;
			dy = y - pressY;
		} else if (currentEvent.priority == 3) {
			dx = x - previousX;
			dy = y - previousY;
		} else {
			// After a release, moves are ignored until the next press.
			return;
		}
		previousX = x;
		previousY = y;
		// The move goes to the top scene with unscrolled screen coordinates, not necessarily to
		// the scene that was pressed.
		currentEvent = new DrawTask(this, scene, null, false, 3, x, y, dx, dy, 0);
		dragDistanceX += Math.abs(dx);
		dragDistanceY += Math.abs(dy);
		scene.dispatchMessage(currentEvent);
	}

	public final void setScrollable(Scene scene) {
		scrollable = scene;
		// Both offsets restart at 0, so the new scene starts unscrolled.
		offsetX = 0;
		offsetY = 0;
	}

	@Override
	public final void handleCommand(Graphics g) {
		// The frame clock of the scenes (badge blink, row animations) ticks once per frame.
		ElapsedTimer.markStart();
		paintWidgets(g, 0);
	}

	public final void paintWidgets(Graphics g, int steps) {
		if (scrollable != null) {
			// only vertical scrolling
			g.translate(0, -offsetY);
		}
		for (Enumeration e = widgetStack.elements(); e.hasMoreElements();) {
			Scene scene = (Scene)e.nextElement();
			if (scene.selfChild.visible) {
				scene.paint(g, steps);
			}
		}
		if (scrollable != null) {
			// Undoes the shift so the caller's Graphics origin is unchanged.
			g.translate(0, offsetY);
		}
	}

	public final void handleEvent(DrawTask task) {
		// Only messages owned by this container count, and of those only priority 7, which calls
		// show().
		if (task.owner == this) {
			if (task.priority == 7) {
				show();
			}
		}
	}

	public final Scene findWidgetByName(String name) {
		for (Enumeration e = widgetStack.elements(); e.hasMoreElements();) {
			Scene scene = (Scene)e.nextElement();
			// Compares references with ==, so only the identical String object matches, not an
			// equal copy.
			if (scene.selfChild.text == name) {
				return scene;
			}
		}
		return null;
	}

	@Override
	public final void onRelease(int x, int y) {
		if (currentEvent == null || pointerTarget == null) {
			return;
		}
		x += 0;
		// Converts to content coordinates so hit tests line up with the scrolled scenes.
		y += offsetY;
		for (Enumeration e = widgetStack.elements(); e.hasMoreElements();) {
			Scene scene = (Scene)e.nextElement();

			// check if released inside a visible tile that interested in pointer
			if (scene.selfChild.visible && FormattedText.inRect(x, y, scene.selfChild.x, scene.selfChild.y, scene.getWidth(), scene.getHeight())) {
				DrawTask release
					= new DrawTask(this, scene, pointerTarget, false, 2, x - scene.selfChild.x, y - scene.selfChild.y, 0);

				// A release after a move is not dispatched; it only carries the drag length, e.g.
				// sums of 30 and 40 give 50.
				if (currentEvent.priority != 3) {
					scene.dispatchMessage(release);
				} else {
					release.properties = new Hashtable();
					release.properties.put("MSG_OPT_POINTERRELEASEDAFTERDRAG", new Integer((int)Math.sqrt(dragDistanceX * dragDistanceX + dragDistanceY * dragDistanceY)));
				}

				// reset drag distance
				currentEvent = release;
				// Once the release is stored in currentEvent, onPointer ignores moves; a release
				// outside every scene changes nothing and keeps the sums.
				dragDistanceX = dragDistanceY = 0;
				break;
			}
		}
	}

	@Override
	public final void onDrag(int x, int y) {
		// The press point is kept in screen coordinates, as onPointer measures moves.
		pressX = x;
		pressY = y;
		x += 0;
		y += offsetY;
		// Cleared first, so a press outside every visible scene leaves it false.
		pressed = false;
		for (Enumeration e = widgetStack.elements(); e.hasMoreElements();) {
			Scene scene = (Scene)e.nextElement();
			// check if pressed inside a visible tile that interested in pointer
			if (scene.selfChild.visible && FormattedText.inRect(x, y, scene.selfChild.x, scene.selfChild.y, scene.getWidth(), scene.getHeight())) {
				pressed = true;
				// The first visible scene that contains the point gets the press in its own
				// coordinates.
				currentEvent = new DrawTask(this, scene, null, false, 1, x - scene.selfChild.x, y - scene.selfChild.y, 0);
				scene.dispatchMessage(currentEvent);
				// Read after dispatch; when owner is not a Screen, pointerTarget keeps its earlier
				// value.
				if (currentEvent.owner instanceof Screen) {
					pointerTarget = (Screen)currentEvent.owner;
				}
				break;
			}
		}
	}

	public final void addWidget(Scene scene) {
		widgetStack.push(scene);
	}

	public final void scrollBy(int dx, int dy) {
		if (scrollable != null) {
			// Replacing currentEvent with a move makes the next onRelease treat the gesture as a
			// drag.
			currentEvent = new DrawTask(this, scrollable, null, false, 3, 0, 0, dx, dy, 0);
			// The scene gets dy first; the container scrolls only when onKey returns false.
			if (!scrollable.onKey(dy) && dy != 0) {
				// only the vertical offset changes
				offsetY += dy;
				// Clamped to the scene: scene height 800, view 480 and offsetY 300 with dy 50 give
				// 350, which is cut to 320.
				if (offsetY < 0) {
					offsetY = 0;
				} else if (offsetY + getHeight() > scrollable.getHeight()) {
					offsetY = scrollable.getHeight() - getHeight();
				}
			}
		}
	}
}
