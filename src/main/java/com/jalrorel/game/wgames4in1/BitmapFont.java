/*
 * Bitmap font built from numbered glyph files: load reads each file's glyph table and its image
 * sheet, merges them, sorts the glyphs by character and records where the ASCII and Cyrillic
 * letter blocks sit. indexOfChar turns a character into a glyph index, by offset inside those
 * blocks and by binary search elsewhere. getStringWidth and drawString walk a string through it,
 * and wrap splits text into lines by measuring with getStringWidth. An underscore in a string
 * selects the next character from the .dti glyph set, whose characters are stored with 0xFF00 ORed
 * in.
 */
package com.jalrorel.game.wgames4in1;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class BitmapFont {
    /**
     * Forces a line break in wrap and is shown as a space by the one-line drawString.
     */
    private static char separator = '^';
    /** Bars and menu frames are drawn plainly, sized to the font (setting DF). */
    static boolean plainFrames;
    /** A word wider than a line is broken across lines (setting SWRAP). */
    static boolean softWrap;
    /**
     * glyphImages, glyphData and chars are parallel: entry n of each describes the same glyph, and
     * load sorts all three together by character.
     */
    private GameImage[] glyphImages;
    /**
     * Three bytes per glyph: the x offset and y offset added when drawing, then the advance width.
     */
    private byte[][] glyphData;
    private char[] chars;
    /**
     * Line height, taken from the last byte of each glyph file, so the last file read sets it.
     */
    private int height;
    /**
     * Advance of the space glyph, which is never kept in chars.
     */
    private int spaceWidth;
    /**
     * Each pair holds the sorted indexes of the first and last character of one block, or -1 when
     * that character is absent.
     */
    private int digitStart, digitEnd;
    private int upperStart, upperEnd;
    private int lowerStart, lowerEnd;
    private int cyrUpperStart, cyrUpperEnd;
    private int cyrLowerStart, cyrLowerEnd;

    static {
        String separatorText = "" + separator;
    }

    /**
     * Every bound starts at -1, which indexOfChar reads as a block that is not present.
     */
    public BitmapFont() {
        digitStart = digitEnd = -1;
        upperStart = upperEnd = -1;
        lowerStart = lowerEnd = -1;
        cyrUpperStart = cyrUpperEnd = -1;
        cyrLowerStart = cyrLowerEnd = -1;
    }

    // reads numbered .dat files, then continues with .dti files, each paired with a .pak image sheet
    public static BitmapFont load(String path, int t1, int t2, int t3, boolean t4, boolean hue) {
        BitmapFont bitmapFont;
        String strBufChars;
        boolean foundUpperI, foundLowerI, foundUnicodeGlyph, success;
        int fileNum;
        InputStream fis, ls;
        char[] chars;
        byte[][] glyphData;
        int i, i2;
        fileNum = 0;

        foundUpperI = false;
        foundLowerI = false;
        foundUnicodeGlyph = false;
        success = false;
        bitmapFont = new BitmapFont();
        Vector glyphImages = new Vector();
        Vector glyphDataList = new Vector();
        strBufChars = "";
        // The .dti numbering continues from the number where the .dat files stopped, and the first
        // missing .dti ends the loop.
        while (!success) {
            if (!foundUnicodeGlyph) {
                fis = AppCtrl.openResource(path + fileNum + ".dat");
            } else {
                fis = AppCtrl.openResource(path + fileNum + ".dti");
            }

            if (fis != null) {

                DataInputStream dataInputStream = new DataInputStream(fis);
                try {
                    // File layout: an unsigned glyph count, then for each glyph a char and three
                    // data bytes, then one height byte.
                    int glyphCount = 0xff & dataInputStream.readByte();

                    chars = new char[glyphCount];
                    glyphData = new byte[glyphCount][];
                    for (i = 0; i < glyphCount; i++) {
                        glyphData[i] = new byte[3];
                    }

                    for (i = 0; i < glyphCount; i++) {
                        if (!foundUnicodeGlyph) {
                            // Glyphs from .dti files get 0xFF00 ORed in, the same mapping
                            // getStringWidth and drawString apply after an underscore.
                            chars[i] = dataInputStream.readChar();
                        } else chars[i] = (char) (dataInputStream.readChar() | 0xFF00);
                        // A later 'I' or 'i' becomes 0xFFFF so each letter block keeps exactly one
                        // entry per letter, which the offset lookup in indexOfChar depends on.
                        if (foundUpperI) {
                            if (chars[i] == 'I') {
                            /* only the first 'I' is kept */
                                chars[i] = (char) 0xFFFF;
                            }
                        } else if (chars[i] == 'I') foundUpperI = true;
                        if (foundLowerI) {
                            if (chars[i] == 'i') {
                                chars[i] = (char) 0xFFFF;
                            }
                        } else if (chars[i] == 'i') foundLowerI = true;
                        for (i2 = 0; i2 < 3; i2++)
                            glyphData[i][i2] = dataInputStream.readByte();
                    }
                    bitmapFont.height = dataInputStream.readByte();

                    dataInputStream.close();
                } catch (Exception exception) {
                    // Any read error abandons the whole font and load returns null.
                    exception.printStackTrace();
                    return null;
                }
                // Frame n of the .pak sheet is taken as the image of glyph n from the matching
                // data file.
                ls = AppCtrl.openResource(path + fileNum + ".pak");
                SpriteSheetLoader sheet = new SpriteSheetLoader(ls);
                sheet.adjustHsl(0, 0, 0, false);

                int imgCount = chars.length;
                for (i2 = 0; i2 < imgCount; i2++) {

                    // The space glyph is dropped and only its advance kept; every other glyph is
                    // appended to the merged lists.
                    if (chars[i2] != ' ') {
                        strBufChars += chars[i2];
                        glyphDataList.addElement(glyphData[i2]);
                        glyphImages.addElement(sheet.frames[i2]);
                    } else bitmapFont.spaceWidth = glyphData[i2][2];
                }
                fileNum++;
                try {
                    ls.close();
                } catch (Exception exception) {
                }
                sheet.frames = null;

            } else if (foundUnicodeGlyph) {
                success = true;
                // Prints only when neither path0.dat nor path0.dti existed; an empty font is still
                // returned.
                if (fileNum == 0) System.out.print("Font not found: " + path + fileNum + "\n");
            } else foundUnicodeGlyph = true;

        }

        bitmapFont.chars = new char[strBufChars.length()];
        strBufChars.getChars(0, bitmapFont.chars.length, bitmapFont.chars, 0);


        bitmapFont.glyphImages = new GameImage[glyphImages.size()];
        glyphImages.copyInto(bitmapFont.glyphImages);

        bitmapFont.glyphData = new byte[glyphDataList.size()][];
        glyphDataList.copyInto(bitmapFont.glyphData);


        // selection sort by character, remembering the bounds of the known ranges
        for (i = 0; i < bitmapFont.chars.length; i++) {
            // Swaps move chars, images and data together so the three arrays stay aligned; once
            // swapped, position i holds its final glyph.
            i2 = i;
            char c = bitmapFont.chars[i];
            for (int j = i + 1; j < bitmapFont.chars.length; j++) {
                if (c > bitmapFont.chars[j]) {
                    c = bitmapFont.chars[j];
                    i2 = j;
                }
            }
            if (i != i2) {
                char c2 = bitmapFont.chars[i];
                GameImage image = bitmapFont.glyphImages[i];
                byte[] bs = bitmapFont.glyphData[i];
                bitmapFont.chars[i] = bitmapFont.chars[i2];
                bitmapFont.glyphImages[i] = bitmapFont.glyphImages[i2];
                bitmapFont.glyphData[i] = bitmapFont.glyphData[i2];
                bitmapFont.chars[i2] = c2;
                bitmapFont.glyphImages[i2] = image;
                bitmapFont.glyphData[i2] = bs;
            }
            // Bounds are recorded after position i is final, so they are sorted indexes; the
            // '!'..'@' block spans 32 characters.
            switch (bitmapFont.chars[i]) {
                case '!':
                    bitmapFont.digitStart = i;
                    break;
                case '@':
                    bitmapFont.digitEnd = i;
                    break;
                case 'A':
                    bitmapFont.upperStart = i;
                    break;
                case 'Z':
                    bitmapFont.upperEnd = i;
                    break;
                case 'a':
                    bitmapFont.lowerStart = i;
                    break;
                case 'z':
                    bitmapFont.lowerEnd = i;
                    break;
                case '\u0410':
                    bitmapFont.cyrUpperStart = i;
                    break;
                case '\u042f':
                    bitmapFont.cyrUpperEnd = i;
                    break;
                case '\u0430':
                    bitmapFont.cyrLowerStart = i;
                    break;
                case '\u044f':
                    bitmapFont.cyrLowerEnd = i;
                    break;
            }
        }
        return bitmapFont;
    }

    /**
     * Returns the glyph index of c, or -1. Inside a present block it trusts offset arithmetic, so
     * that block must be complete. Otherwise each present block moves the window [index,
     * itemAtIdx] past itself when c is above it or before itself when c is below, later blocks
     * overwriting earlier settings, and the window is then binary-searched.
     */
    private int indexOfChar(char c) {
        int r;
        int index = 0;
        int itemAtIdx = this.chars.length - 1;
        if (this.digitStart != -1) {
            // Example: '5' lies 20 places after '!', so it maps to digitStart + 20.
            if (c >= '!' && c <= '@') return this.digitStart + (c - '!');
            if (c < '!') itemAtIdx = this.digitStart - 1;
            else index = this.digitEnd + 1;
        }

        if (this.upperStart != -1) {
            if (c >= 'A' && c <= 'Z') return this.upperStart + (c - 'A');
            // Example: with only the '!'..'@' and 'A'..'Z' blocks present, '_' ends with index =
            // upperEnd + 1 and itemAtIdx at the last slot.
            if (c < 'A') itemAtIdx = this.upperStart - 1;
            else index = this.upperEnd + 1;
        }

        if (this.lowerStart != -1) {
            if (c >= 'a' && c <= 'z') return this.lowerStart + (c - 'a');
            if (c < 'a') itemAtIdx = this.lowerStart - 1;
            else index = this.lowerEnd + 1;
        }

        if (this.cyrUpperStart != -1) {
            if (c >= '\u0410' && c <= '\u042f')
                return this.cyrUpperStart + (c - '\u0410');
            if (c < '\u0410') itemAtIdx = this.cyrUpperStart - 1;
            else index = this.cyrUpperEnd + 1;
        }

        if (this.cyrLowerStart != -1) {
            if (c >= '\u0430' && c <= '\u044f')
                return this.cyrLowerStart + (c - '\u0430');
            if (c < '\u0430') itemAtIdx = this.cyrLowerStart - 1;
            else index = this.cyrLowerEnd + 1;
        }

        // binary search in the remaining part of the sorted table
        if (index > itemAtIdx) r = -1;
        else if (this.chars[itemAtIdx] == c) r = itemAtIdx;
        else {
            // The upper end is tested before this loop because the loop only ever reports
            // chars[index]; it narrows until at most two slots remain, and a hit collapses both
            // ends onto mid. Example: window '[', ']', '_' with c = ']' gives mid 1 and a hit.
            while (itemAtIdx - index > 1) {
                // Parsed as (itemAtIdx + index) >> 1, since + binds tighter than >>.
                int mid = itemAtIdx + index >> 1;
                char midChar = this.chars[mid];
                if (midChar > c) {
                    itemAtIdx = mid;
                } else if (midChar < c) {
                    index = mid;
                } else {
                    itemAtIdx = mid;
                    index = mid;
                }
            }
            // Characters without a glyph, including space, get -1 here.
            r = c == this.chars[index] ? index : -1;
        }

        return r;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Sums advances: a space adds spaceWidth, and a character with no glyph adds nothing.
     */
    public final int getStringWidth(String string) {
        int i;
        String s = string;
        int j = this.spaceWidth;
        i = 0;
        for (int k = 0; k < s.length(); k++) {

            char c = s.charAt(k);
            if (c == ' ') {
                i += j;
            }
            // The underscore itself is not measured; it must be followed by a character, which is
            // looked up with 0xFF00 ORed in, so '_A' looks up 0xFF41.
            if (c == '_') {
                k++;
                c = (char) (0xFF00 | s.charAt(k));
            }

            int l = indexOfChar(c);
            if (l != -1)
                i += this.glyphData[l][2];
        }

        return i;
    }

    public final void drawString(Graphics g, String string, int x, int y, int a) {
        String s = string;
        // Anchor bits: 1 centres and 8 right-aligns on x; 0x40 lifts y by half the height and 0x20
        // by the full height.
        if ((a & 1) == 1) x -= this.getStringWidth(string) >> 1;
        if ((a & 8) == 8) x -= this.getStringWidth(string);
        if ((a & 0x40) == 64) y -= this.height >> 1;
        if ((a & 0x20) == 32) y -= this.height;
        int j = this.spaceWidth;
        for (int k = 0; k < s.length(); k++) {

            char c = s.charAt(k);
            if (c == ' ') {
                x += j;
            }
            if(c=='_') {
                k++;
                c = (char)(0xff00|s.charAt(k));
            }

            int l = indexOfChar(c);
            if (l != -1) {
                // Each glyph is drawn at the pen position plus its stored offsets with anchor 20,
                // and the pen then moves by the glyph's advance.
                g.drawImage(this.glyphImages[l], x + this.glyphData[l][0], y + this.glyphData[l][1], 20);
                x += this.glyphData[l][2];
            }
        }
    }

    /** Draws the string as one line: the separator that breaks lines shows as a space. */
    public final void drawString(Graphics g, String string, int x, int y, int a, boolean oneLine) {
        drawString(g, oneLine ? string.replace(separator, ' ') : string, x, y, a);
    }

    /**
     * Breaks text into lines no wider than width, at spaces and at the separator '^', which always
     * starts a new line.
     */
    public final Vector wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        // Each pass handles text up to the next separator; because of <=, empty text or text
        // ending in the separator still yields a final empty line, so "ab^" gives "ab" and "".
        while (start <= text.length()) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int pos = start;
            while (pos < end) {
                int next = text.indexOf(' ', pos);
                if (next < 0 || next > end) {
                    next = end;
                }
                String word = text.substring(pos, next);
                String joined = line.length() == 0 ? word : line + " " + word;
                // When the line is empty and softWrap is off, the word is taken even if it is
                // wider than width.
                if (getStringWidth(joined) <= width || line.length() == 0 && !softWrap) {
                    line = joined;
                } else if (line.length() > 0) {
                    // The full line is emitted and, since pos is not advanced, the same word is
                    // tried again on an empty line.
                    lines.addElement(line);
                    line = "";
                    continue;
                } else {
                    // With softWrap, an over-wide word is cut after the longest prefix that fits,
                    // always taking at least one character; the rest is tried again from the new
                    // pos.
                    int cut = 1;
                    while (cut < word.length() && getStringWidth(word.substring(0, cut + 1)) <= width) {
                        cut++;
                    }
                    lines.addElement(word.substring(0, cut));
                    pos += cut;
                    continue;
                }
                pos = next + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        return lines;
    }

    /** Puts args[n] in place of each %n% of text. */
    public static String format(String text, Object[] args) {
        // Example: "%0% of %1%" with {3, 5} becomes "3 of 5"; a null args array leaves text
        // unchanged.
        for (int i = 0; args != null && i < args.length; i++) {
            text = text.replace("%" + i + "%", String.valueOf(args[i]));
        }
        return text;
    }

    /**
     * A space always gives false, because load never stores a glyph for it.
     */
    public final boolean containsChar(char c) {
        int i = indexOfChar(c);
        return i != -1;
    }
}
