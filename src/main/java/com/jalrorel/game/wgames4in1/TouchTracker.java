/*
 * Turns raw touch events into per-frame press, drag and release states plus a decaying fling
 * offset. onTouch records only the latest point and a pending state, however many times it runs
 * between frames. update, once per frame, commits that state and computes the frame's movement. On
 * release after a drag, update turns the smoothed movement into offsetX/offsetY, which then shrink
 * each frame. All state is static and shared.
 */
package com.jalrorel.game.wgames4in1;

public final class TouchTracker {
    public static int lastX;
    public static int lastY;
    public static int currentX;
    public static int currentY;
    public static int offsetX;
    public static int offsetY;

    private static long lastTime;
    private static int previousState;
    private static boolean tracking = true;
    private static boolean gesturesEnabled = true;
    private static boolean flinging = false;
    private static int threshold = 10;

    private static int pendingX = 0;
    private static int pendingY = 0;
    /**
     * -1 means nothing pending. -2 means a press was already committed and small moves are now
     * filtered.
     */
    private static int pendingState = -1; // 尚未处理的触摸状态

    private static int state = -1;  // 记录当前状态 -1: Started, 0: Released, 1: Pressing, 2: Dragging

    private static int velocityX = 0;
    private static int velocityY = 0;

    /**
     * Smoothed drag movement. Each dragging frame adds the frame's movement, then keeps two thirds
     * of the total. A steady 9 per frame gives 6, 10, 13, 15, approaching 18.
     */
    private static int accumX = 0;
    private static int accumY = 0;

    private static long gestureStart;
    private static long lastUpdate = 0;
    private static int lastState = -1;
    private static boolean dragged = false;

    public static final void update() {

        lastTime = System.currentTimeMillis();

        // After a release the new point is copied with velocity left unchanged. Otherwise velocity
        // is the previous point minus the new one, opposite to the finger's motion.
        if (state == 0) {
            currentX = lastX = pendingX;
            currentY = lastY = pendingY;
        } else {
            currentX = lastX;
            currentY = lastY;
            velocityX = currentX - pendingX;
            velocityY = currentY - pendingY;
            lastX = pendingX;
            lastY = pendingY;
        }

        if (pendingState != -1 && pendingState != -2) {
            previousState = state;
            switch (pendingState) {
            case 0:
                state = 0;
                break;
            case 1:
                accumY = 0;
                accumX = 0;
                state = 1;
                break;
            case 2:
                state = 2;
                accumX += velocityX;
                accumY += velocityY;
                accumX -= accumX / 3;
                accumY -= accumY / 3;
                break;
            default:
                break;
            }
            // A committed release empties the slot, and a committed press becomes -2. A pending
            // drag stays pending and is committed again every frame.
            if (pendingState == 0) {
                pendingState = -1;
            }
            if (pendingState == 1) {
                pendingState = -2;
            }
        } else if (state == 0) { // released previous frame
            previousState = state;
        }

        if (tracking) {
            // Offsets lose an eighth per frame, truncated toward zero; 100 becomes 87, then 76.
            if (offsetX != 0) {
                offsetX = offsetX * 7 / 8;
            }
            if (offsetY != 0) {
                offsetY = offsetY * 7 / 8;
            }
            if (isPressing()) {
                dragged = false;

                if (gestureStart == -1) {
                    gestureStart = lastTime;
                }
                if (hasOffset()) {
                    long delta = lastTime - gestureStart;
                    if (delta > 70) {
                        offsetY = 0;
                        offsetX = 0;
                    }
                }
            } else if (isDragging()) {
                dragged = true;

                offsetY = 0;
                offsetX = 0;
            } else if (isReleasing()) { // 松开
                if (dragged) {
                    offsetX += accumX;
                    offsetY += accumY;
                    // A fling under 15 pixels on both axes is dropped.
                    if (Math.abs(offsetX) < 15 && Math.abs(offsetY) < 15) {
                        offsetY = 0;
                        offsetX = 0;
                    }
                } else {
                    offsetX = 0;
                    offsetY = 0;
                }

                gestureStart = -1;
            }
        }
    }

    public static final void onTouch(int x, int y, int state) {
        switch (pendingState) {
        case -1: // Started
            pendingX = x;
            pendingY = y;
            pendingState = state;
            break;
        case 1: // Pressing
            // Moves within threshold pixels of the recorded point on both axes are ignored. Larger
            // moves before the press commits only update the point and keep the press pending, so
            // update sees the press first.
            if (gesturesEnabled && state == 2) { // 滑动触发
                int dx = x - pendingX;
                int dy = y - pendingY;

                if (Math.abs(dx) < threshold && Math.abs(dy) < threshold) {
                    break;
                }
            }
            // fall through
        case 0: // Released
            pendingX = x;
            pendingY = y;
            if (state != 2) {
                pendingState = state;
            } else {
                pendingState = 1;
            }
            break;
        case -2: // Press already handled
            if (gesturesEnabled && state == 2) {
                int dx = x - pendingX;
                int dy = y - pendingY;

                if (Math.abs(dx) < threshold && Math.abs(dy) < threshold) {
                    break;
                }
            }
            pendingX = x;
            pendingY = y;
            pendingState = state;
            break;
        // While dragging, a press event stays a drag; any other state replaces it.
        case 2: // Dragging
            pendingX = x;
            pendingY = y;
            if (state != 1) {
                pendingState = state;
            } else {
                pendingState = 2;
            }
            break;
        }
    }

    public static final boolean hasOffset() {
        return offsetX != 0 || offsetY != 0;
    }

    public static final boolean isPressing() {
        return state == 1;
    }

    public static final boolean isDragging() {
        return state == 2;
    }

    public static final boolean isReleasing() {
        // True only on the frame a release commits, because the next update copies the released
        // state into previousState.
        return (state == 0) && (previousState != 0);
    }
}
