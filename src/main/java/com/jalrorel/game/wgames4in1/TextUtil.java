package com.jalrorel.game.wgames4in1;

/**
 * Holder of the package-check data LicenseSlot.checkSignature collects: state[2] takes the
 * signing certificate of the installed package. An instance is handed back as the check's token.
 */
public final class TextUtil {

    static Object state = new Object[3];

    public TextUtil() {
    }
}
