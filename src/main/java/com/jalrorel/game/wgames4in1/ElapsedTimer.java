/*
 * markStart stores the current wall-clock time in milliseconds; both getters read that stored
 * stamp truncated to int and never read the clock themselves.
 */
package com.jalrorel.game.wgames4in1;

import java.util.Calendar;

public final class ElapsedTimer {
    private static long frameTime;

    public static int getElapsedTime() {
        return Math.abs((int) frameTime);
    }

    public static int getElapsedSince(int reference) {
        return Math.abs(Math.abs((int) frameTime) - reference);
    }

    public static void markStart() {
        frameTime = Calendar.getInstance().getTime().getTime();
    }
}
