package com.jalrorel.game.wgames4in1;

import java.util.zip.CRC32;

/**
 * Checksum of the update-page request values.
 */
final class Checksum {

	/** CRC-32 of the UTF-8 bytes of text. */
	static long compute(String text) {
		CRC32 crc = new CRC32();
		crc.update(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return crc.getValue();
	}
}
