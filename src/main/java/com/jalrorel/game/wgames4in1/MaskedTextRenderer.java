/*
 * Wraps a `BitmapFont` and replaces every character the font lacks before measuring or drawing, so
 * `stringWidth` and `drawString` work on the same text. The replacement is the first of '?', '*'
 * or 'x' that the font has, else a space. Spaces, tabs and newlines are never replaced.
 */
package com.jalrorel.game.wgames4in1;

public class MaskedTextRenderer
{
	private BitmapFont font;

	public MaskedTextRenderer(String fontName)
	{
		this.font =
			BitmapFont.load(fontName, 0, 0, 0, false, false);
	}

	private String replaceUnsupported(String text)
	{
		int charCode;
		if (this.font.containsChar('?'))
		{
			charCode = '?';
		}
		else if (this.font.containsChar('*'))
		{
			charCode = '*';
		}
		else if (this.font.containsChar('x'))
		{
			charCode = 'x';
		}
		else
		{
			charCode = ' ';
		}

		for (int i = 0; i < text.length(); i++)
		{
			char unicodeChar = text.charAt(i);
			if (unicodeChar == ' ' || unicodeChar == '\t' || unicodeChar == '\n')
			{
				continue;
			}
			else if (this.font.containsChar(unicodeChar))
			{
				continue;
			}
			// `replace` swaps every copy of the character at once, so its later copies already
			// hold the fallback when the loop reaches them. For example, "café é" with '?'
			// available becomes "caf? ?".
			text = text.replace(unicodeChar, (char)charCode);
		}
		return text;
	}



	public int getLineHeight()
	{
		return this.font.getHeight();
	}

    public int stringWidth(String text)
    {
        String processed = this.replaceUnsupported(text);
        return this.font.getStringWidth(processed);
    }

    public void drawString(Graphics graphics, String text, int x, int y, int anchor)
    {
    	String processed = this.replaceUnsupported(text);
        this.font.drawString(graphics, processed, x, y, 0);
    }

}
