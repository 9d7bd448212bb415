package com.jalrorel.game.wgames4in1;

/**
 * Type of the optional attachments of a displayable (ticker, item command listener) that the
 * dialogs and views keep a slot for.
 */
public interface Marker {
}
