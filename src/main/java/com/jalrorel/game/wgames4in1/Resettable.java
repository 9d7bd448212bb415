package com.jalrorel.game.wgames4in1;

/**
 * A connection opened by ConnectionFactory (MIDP Connection); reset closes it.
 */
public interface Resettable {

    void reset();
}
