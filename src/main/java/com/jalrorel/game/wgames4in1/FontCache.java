package com.jalrorel.game.wgames4in1;

import java.util.Hashtable;

/**
 * The news fonts, each loaded once. A font id without a leading '/' lies under /yourcraft/fonts/.
 */
final class FontCache {

	private static final Hashtable fonts = new Hashtable();

	static MaskedTextRenderer getResource(String fontPath) {
		String path = fontPath.startsWith("/") ? fontPath : "/yourcraft/fonts/" + fontPath;
		MaskedTextRenderer font = (MaskedTextRenderer) fonts.get(path);
		if (font == null) {
			font = new MaskedTextRenderer(path);
			fonts.put(path, font);
		}
		return font;
	}
}
