/*
 * Checked I/O exception type that adds nothing to IOException.
 */
package com.jalrorel.game.wgames4in1;

import java.io.IOException;

public final class SlideshowIOException extends IOException {}
