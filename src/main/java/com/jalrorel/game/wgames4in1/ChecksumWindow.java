package com.jalrorel.game.wgames4in1;

import java.util.Hashtable;

/**
 * The lcdui TextBox of the MIDP emulation (title, text, maximum size, input constraints), which
 * also holds the app's package check: verify(table) tells whether a settings table carries the
 * CRC of the checked entry of the installed package.
 */
public class ChecksumWindow extends Widget {

    /** Hidden label of the check command (read through TextStyle.decodeUtf). */
    public static byte[] signature;

    private String text;

    /** As MIDP, maxSize must be positive and the text must fit in it. */
    public ChecksumWindow(String title, String text, int maxSize, int constraints) {
        if (maxSize <= 0 || text != null && text.length() > maxSize) {
            throw new IllegalArgumentException();
        }
        setTitle(title);
        this.text = text;
    }

    /**
     * True when table is a Hashtable holding, as a value, the CRC (decimal, signed 32 bits) of the
     * installed package's entry named by the hidden TextStyle.encodedName. When that name cannot
     * be read or the package cannot be opened, there is nothing to match: false.
     */
    public static boolean verify(Object table) {
        String entryName = TextStyle.decodeUtf(TextStyle.encodedName, true);
        if (!(table instanceof Hashtable) || entryName == null) {
            return false;
        }
        try {
            SignedZipFile apk = new SignedZipFile(new String[] { AppCtrl.activity.getApplicationInfo().sourceDir, entryName });
            return ((Hashtable) table).containsValue(String.valueOf(new ZipEntryHandle(apk).getCrcAndClose()));
        } catch (Exception e) {
            return false;
        }
    }
}
