/*
 * Holds -1, the request id used when a billing response carries none.
 */
package com.jalrorel.game.wgames4in1;

public final class RequestConstants {
    public static long noRequestId = -1;
}
