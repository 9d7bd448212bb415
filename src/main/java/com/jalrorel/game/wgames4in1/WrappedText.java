/*
 * Word-wraps a string to a fixed width using a MaskedTextRenderer and draws it inside a box. It
 * clips to the box height with a trailing ellipsis and places each line according to anchor bits.
 * The wrapped lines are computed on first draw and kept, and getHeight caches the unclipped
 * height; setPosition only shifts the box, which neither cache depends on.
 */
package com.jalrorel.game.wgames4in1;

import java.util.Vector;

public final class WrappedText implements ResultListener {

    private String text;
    private MaskedTextRenderer font;
    private Vector lines;
    private int x;
    private int y;
    private int width;
    private int height;
    private int bottom;
    private int right;
    private int anchor;
    private int cachedHeight;

    public WrappedText(String text, MaskedTextRenderer font, int x, int y, int width, int height, int anchor) {
        this.lines = null;
        this.cachedHeight = -1;
        this.text = text;
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // right and bottom are kept consistent with x, y, width and height, and setPosition
        // updates them too.
        this.right = (x + width);
        this.bottom = (y + height);
        this.anchor = anchor;
    }

    /**
     * Line height times the wrapped line count: 3 lines at 12 px give 36. Empty text still counts
     * as one line.
     */
    public static int measureHeight(String text, MaskedTextRenderer nf, int width)
    {
        return nf.getLineHeight() * wrapLines(text, nf, width).size();
    }

    // splits the text into lines no wider than width, breaking at spaces where possible
    private static Vector wrapLines(String paramString, MaskedTextRenderer nf, int width)
    {
        Vector localVector = new Vector();
        int k;
        for (String str = paramString; ; str = str.substring(k))
        {
            k = 0;
            paramString = "";
            // Grows the candidate one character at a time while its width stays below the limit,
            // so the character that reaches the limit is still included; the loop also stops at
            // the end of the text or at a newline.
            while ((nf.stringWidth(paramString) < width) && (str.length() > k) && (str.charAt(k) != '\n'))
            {
                paramString = paramString + str.charAt(k);
                k += 1;
            }
            // When more text follows and at least 5 characters fit, k backs up to the last space
            // or newline. For "hello world" with the limit reached at k = 9, k backs up to the
            // space at 5, so the line is "hello" and the next pass starts at " world". With no
            // break found, k reaches 0 and the whole candidate is used.
            if ((str.length() > k + 1) && (k > 4))
                while ((str.charAt(k) != ' ') && (str.charAt(k) != '\n') && (k != 0))
                    k -= 1;
            if (k == 0)
                k = paramString.length();
            localVector.addElement(paramString.substring(0, k));
            if (str.length() == k)
                break;
            // A newline at the break is consumed so that it does not produce an extra empty line;
            // a space is not consumed.
            if (str.charAt(k) == 10)
                k += 1;
        }
        return localVector;
    }

    public final int getHeight()
    {
        if (this.cachedHeight == -1)
            this.cachedHeight = measureHeight(this.text, this.font, this.width);
        return this.cachedHeight;
    }

    public final void setPosition(int x, int y)
    {
        this.x = x;
        this.right = (this.width + x);
        this.y = y;
        this.bottom = (this.height + y);
    }

    public final void onResult(Graphics g)
    {
        if (this.lines == null)
            this.lines = wrapLines(this.text, this.font, this.width);
        int size = this.lines.size();
        int height = this.font.getLineHeight() * size;
        // When the lines overflow the box and there are more than one, keeps as many as fit, but
        // at least one, and ends the last kept line with "..." in place of its last three
        // characters. For a 30 px box, 12 px lines and 4 lines, 48 > 30, so 2 lines are kept. The
        // stored list itself is trimmed, so later draws reuse it, and height stays at the box
        // height for the vertical anchoring.
        if ((height > this.height) && (size > 1))
        {
            height = this.height;
            size = Math.max(1, height / this.font.getLineHeight());
            this.lines.setSize(size);
            String str = (String)this.lines.elementAt(size - 1);
            if (str.length() > 3)
                str = str.substring(0, str.length() - 3).concat("...");
            this.lines.removeElementAt(size - 1);
            this.lines.addElement(str);
        }
        int y;
        // Vertical bits are checked in order: 0x8 aligns to y, 0x10 to the bottom and 0x40
        // centres; when none is set, the text aligns to y.
        if ((this.anchor & 0x8) == 8)
            y = this.y;
        else if ((this.anchor & 0x10) == 16)
            y = this.bottom - height;
        else if ((this.anchor & 0x40) == 64)
            y = this.y + (this.height - height) / 2;
        else
            y = this.y;
        for (int i = 0; i < size; i += 1)
        {
            String str = (String)this.lines.elementAt(i);
            MaskedTextRenderer nf = this.font;
            int x = this.x;
            int right = this.right;
            // Horizontal bits are checked in order: 0x2 keeps x, 0x4 right-aligns and 0x20
            // centres, and none keeps x. For centring, x 10, right 110 and a text width of 40 give
            // x = 10 + 30 = 40.
            int fwidth = this.font.stringWidth(str);
            // left anchor keeps x as it is
            if ((this.anchor & 0x2) == 2);
            else if ((this.anchor & 0x4) == 4)
                x = right - fwidth;
            else if ((this.anchor & 0x20) == 32)
                x += (right - x - fwidth) / 2;
            // Each line is drawn one line height below the previous one, starting at the anchored
            // y, with 0 passed as the renderer's anchor.
            nf.drawString(g, str, x, y + this.font.getLineHeight() * i, 0);
        }
    }
}
