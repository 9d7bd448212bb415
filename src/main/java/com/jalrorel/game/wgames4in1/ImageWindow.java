package com.jalrorel.game.wgames4in1;

/**
 * Holder of the offset LicenseSlot's class initialisation uses to patch TextPanel's hidden data.
 * It starts at the 30 that the initialiser takes off again, so the patched index stays inside the
 * array.
 */
public final class ImageWindow {

    static int imageSize = 30;
}
