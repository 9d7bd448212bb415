/*
 * LoadException subtype with no members of its own.
 */
package com.jalrorel.game.wgames4in1;

public final class DefaultFont extends LoadException {
}
