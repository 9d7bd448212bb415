package com.jalrorel.game.wgames4in1;

/**
 * Marks what can own a DrawTask: a scene-graph node or the container that shows them.
 */
public interface Tag {
}
