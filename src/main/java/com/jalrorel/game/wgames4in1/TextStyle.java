package com.jalrorel.game.wgames4in1;

import java.io.InputStream;

/**
 * The lcdui Font of the MIDP emulation (one default font, which Graphics starts with), plus the
 * statics the app keeps with it: the hidden-string reader, the asset-format check that
 * AppCtrl.openResource asks before reading an asset, and the names used by the APK entry check.
 */
public final class TextStyle {

    /** The 8 bytes every plain PNG file starts with. */
    private static final byte[] PNG_SIGNATURE = { -119, 80, 78, 71, 13, 10, 26, 10 };

    private static TextStyle defaultFont;

    /** A value handed from one TextInputField to the next lookup (TextInputField consumes it). */
    public static Object context;

    /** [0] the APK path, [1] the name of the APK entry that is checked, [2] the fallback result. */
    public static String[] fallbackNames = new String[3];

    /** The hidden name of the checked APK entry. */
    public static byte[] encodedName;

    private TextStyle() {
    }

    /** The default font (lcdui Font.getDefaultFont()). */
    public static TextStyle getInstance() {
        if (defaultFont == null) {
            defaultFont = new TextStyle();
        }
        return defaultFont;
    }

    /**
     * Reader of the strings the code keeps hidden as byte arrays. Hidden strings stay hidden in this
     * build: it returns no plain text (null), whatever the array holds.
     */
    public static String decodeUtf(byte[] data, boolean withLength) {
        return null;
    }

    /**
     * Tells whether the asset at path is stored encrypted, so that AssetLoader.open2 must decrypt
     * it: a .png asset that does not start with the PNG signature. Other assets, and assets that do
     * not open here, count as plain.
     */
    public boolean resolve(String path, Object unused) {
        if (!path.endsWith(".png")) {
            return false;
        }
        InputStream in = null;
        try {
            in = AssetLoader.open2(path.charAt(0) == '/' ? path.substring(1) : path, false);
            byte[] head = new byte[PNG_SIGNATURE.length];
            int n = 0;
            while (n < head.length) {
                int r = in.read(head, n, head.length - n);
                if (r < 0) {
                    return true;
                }
                n += r;
            }
            return !java.util.Arrays.equals(head, PNG_SIGNATURE);
        } catch (Exception e) {
            return false;
        } finally {
            AppUtils.closeQuietly(in);
        }
    }
}
