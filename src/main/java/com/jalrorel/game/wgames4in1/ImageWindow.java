package com.jalrorel.game.wgames4in1;

/**
 * Holder of the offset LicenseSlot's class initialisation uses to patch TextPanel's hidden data.
 */
public final class ImageWindow {

    static int imageSize;
}
