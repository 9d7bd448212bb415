/*
 * Holds a text and two objects for toText, and offers static helpers for hit-testing a rectangle,
 * reading a stream fully and finding the longest line.
 */
package com.jalrorel.game.wgames4in1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FormattedText
{
	private Object			first					= null;
	private Object			second;
	private String			text					= null;

	
	public FormattedText()
	{
	}

	/**
	 * The TextInputField argument is not stored.
	 */
	FormattedText(TextInputField p, Object o1, Object o3, String txt)
	{
		this.first = o1;
		this.second = o3;
		this.text = txt;
	}

	
	
	public static boolean inRect(int x, int y, int rx, int ry, int rw, int rh)
	{
		// Half-open bounds: for a rectangle at 10,10 sized 5x5, x = 14 is inside and x = 15 is
		// outside.
		return x >= rx && y >= ry && x < rx + rw && y < ry + rh;
	}

	public static byte[] readAll(InputStream is) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int bytes;

		// Reads until end of stream in 1024-byte chunks. The stream is left open.
		while ((bytes = is.read(chunk)) != -1)
		{
			buf.write(chunk, 0, bytes);
		}

		return buf.toByteArray();
	}

	// Returns the longest newline-terminated line, or the whole string if it has no newline.
	public static String longestLine(String str)
	{
		if (str.indexOf("\n") == -1)
		{
			return str;
		}
		String ret = "";
		String tmp = "";
		int maxLen = 0;
		int len = 0;
		int p = 0;
		// Text after the last newline is never compared, and ties keep the earlier line. For
		// example, "ab\ncde" returns "ab".
		while (p < str.length())
		{
			if (str.charAt(p) == '\n')
			{
				if (len > maxLen)
				{
					ret = tmp;
					maxLen = len;
				}
				tmp = "";
				len = 0;
			}
			else
			{
				tmp = tmp + str.charAt(p);
				len++;
			}
			p++;
		}
		return ret;
	}

	
	
	
	public final String toText()
	{
		String ret = "";
		// Passes the empty string, text and second to Joiner.join and casts its result to String.
		Object[] arr = { ret, this.text, this.second };
		ret = (String) Joiner.join(arr);
		return ret;
	}	 
	
}
