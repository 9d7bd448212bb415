/*
 * Reads a packed sprite-sheet stream and rebuilds each frame as a complete PNG in memory, which
 * GameImage.createImage turns into an entry of frames. The stream holds a magic int, four version
 * bytes, a table of colour entries with one or two chunks each, one index byte per frame, packed
 * frame sizes, and then one data block per frame. The chunks of an entry are spliced into every
 * frame that names it. adjustHsl recolours the first chunk of each entry in 16.16 fixed point into
 * imageChunksCopy and leaves imageChunks as the unchanged source; the CRC helpers keep the
 * rewritten chunks valid.
 */
package com.jalrorel.game.wgames4in1;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SpriteSheetLoader {
	private byte[] pngData;
	/**
	 * Each entry holds RGB triplets followed by a 4-byte CRC and is indexed by a frame's index
	 * byte.
	 */
	private byte[][] imageChunks;
	/**
	 * Second chunk of an entry, also ending in its CRC; it is null when its stored length is 0.
	 */
	private byte[][] paletteChunks;
	/**
	 * Frames are built from this: the same array as imageChunks after loading, and a recoloured
	 * copy after adjustHsl.
	 */
	private byte[][] imageChunksCopy;

	private short[] frameWidths;
	private short[] frameHeights;
	/**
	 * Signed index per frame into both chunk tables; a negative value means neither chunk is used.
	 */
	private byte[] frameIndices;
	private int frameCount;

	/**
	 * Sum of width × height over every frame loaded by any instance; it is static and never reset
	 * here.
	 */
	private static int totalPixels = 0;

	public GameImage[] frames;

	/**
	 * A fixed 33-byte start for every PNG; width, height, colour type and the header CRC are
	 * patched per frame at byte offsets 18-19, 22-23, 25 and 29-32.
	 */
	private static final byte[] pngHeader = {
		(byte)137, 80, 78, 71, 13, 10, 26, 10, // signature
		0, 0, 0, 13, 73, 72, 68, 82, // begin IHDR chunk
		0, 0, 0, 13 /* width */, 0, 0, 0, 13 /* height */, 8 /* bitdepth */, 3 /* color type */, 0 /* compression */, 0 /* filter */, 0 /* interlace */,
		0, 0, 0, 0 // IHDR crc
	};

	private static final byte[] pngTrailer = {
		0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, // IEND chunk
	};

	public SpriteSheetLoader(InputStream file) {
		try {
			DataInputStream in = new DataInputStream(file);

			// A wrong magic value or version returns early without error and leaves frames null.
			if (in.readInt() != 0x4847494D) {
				return;
			}
			byte[] version = new byte[4];
			in.readFully(version);

			if (version[3] != 9) {
				return;
			}

			int colorCount = readPackedInt(in);

			imageChunks = new byte[colorCount][];
			paletteChunks = new byte[colorCount][];

			for (int i = 0; i < colorCount; ++i) {
				// Each stored length covers the chunk body plus its trailing 4-byte CRC.
				imageChunks[i] = new byte[readPackedInt(in)];
				in.readFully(imageChunks[i]);
				int paletteLength = readPackedInt(in);
				// A zero length keeps paletteChunks[i] null, so that chunk is left out of every
				// frame using this entry.
				if (paletteLength > 0) {
					paletteChunks[i] = new byte[paletteLength];
					in.readFully(paletteChunks[i]);
				}
			}

			frameCount = readPackedInt(in);

			frames = new GameImage[frameCount];
			frameIndices = new byte[frameCount];
			frameWidths = new short[frameCount];
			frameHeights = new short[frameCount];

			// One signed byte per frame, so only entries 0 to 127 can be referenced.
			in.readFully(frameIndices);

			for (int i = 0; i < frameCount; ++i) {
				frameWidths[i] = (short)readPackedInt(in);
				frameHeights[i] = (short)readPackedInt(in);
				totalPixels += frameWidths[i] * frameHeights[i];
			}

			// Frames built below use the original chunks.
			imageChunksCopy = imageChunks;

			for (int i = 0; i < frameCount; ++i) {
				pngData = new byte[readPackedInt(in)];
				in.readFully(pngData);

				frames[i] = null;

				if (i >= 0) {
					// Room for the header, an 8-byte length and type prefix for each of the three
					// chunks, their bodies and the trailer. Example: a 16-byte first chunk, no
					// second chunk and a 104-byte data block give 33+8+16+8+0+8+104+12 = 189
					// bytes.
					byte[] png = new byte[pngHeader.length + 8 + (frameIndices[i] >= 0 && imageChunksCopy[frameIndices[i]] != null ? imageChunksCopy[frameIndices[i]].length : 0) + 8 + (frameIndices[i] >= 0 && paletteChunks[frameIndices[i]] != null ? paletteChunks[frameIndices[i]].length : 0) + 8 + pngData.length + pngTrailer.length];

					System.arraycopy(pngHeader, 0, png, 0, pngHeader.length);

					// Only the low 16 bits of each short size are written.
					png[18] = (byte)((frameWidths[i] >> 8) & 255);
					png[19] = (byte)(frameWidths[i] & 255);
					png[22] = (byte)((frameHeights[i] >> 8) & 255);
					png[23] = (byte)(frameHeights[i] & 255);

					// PNG colour type 3 (indexed) when an entry is used, 6 (truecolour with alpha)
					// otherwise.
					png[25] = (byte)(frameIndices[i] >= 0 ? 3 : 6);

					// The header CRC covers its type and 13 data bytes, offsets 12 to 28, and is
					// stored big-endian right after them.
					int crc = crc32(png, 12, 17);

					png[29] = (byte)((crc >> 24) & 255);
					png[30] = (byte)((crc >> 16) & 255);
					png[31] = (byte)((crc >> 8) & 255);
					png[32] = (byte)(crc & 255);

					int pos = 33;

					if (frameIndices[i] >= 0) {
						if (imageChunksCopy[frameIndices[i]] != null) {
							// The length field leaves out the 4 CRC bytes already at the end of
							// the stored body, so a 16-byte body is announced as 12.
							png[pos++] = (byte)(((imageChunksCopy[frameIndices[i]].length - 4) >> 24) & 255);
							png[pos++] = (byte)(((imageChunksCopy[frameIndices[i]].length - 4) >> 16) & 255);
							png[pos++] = (byte)(((imageChunksCopy[frameIndices[i]].length - 4) >> 8) & 255);
							png[pos++] = (byte)((imageChunksCopy[frameIndices[i]].length - 4) & 255);
							// These are the same four type bytes as paletteTag, which adjustHsl
							// includes in its recomputed CRC.
							png[pos++] = 80;
							png[pos++] = 76;
							png[pos++] = 84;
							png[pos++] = 69;

							System.arraycopy(imageChunksCopy[frameIndices[i]], 0, png, pos, imageChunksCopy[frameIndices[i]].length);
							pos += imageChunksCopy[frameIndices[i]].length;
						}

						if (paletteChunks[frameIndices[i]] != null) {
							png[pos++] = (byte)(((paletteChunks[frameIndices[i]].length - 4) >> 24) & 255);
							png[pos++] = (byte)(((paletteChunks[frameIndices[i]].length - 4) >> 16) & 255);
							png[pos++] = (byte)(((paletteChunks[frameIndices[i]].length - 4) >> 8) & 255);
							png[pos++] = (byte)((paletteChunks[frameIndices[i]].length - 4) & 255);
							png[pos++] = 116;
							png[pos++] = 82;
							png[pos++] = 78;
							png[pos++] = 83;

							System.arraycopy(paletteChunks[frameIndices[i]], 0, png, pos, paletteChunks[frameIndices[i]].length);
							pos += paletteChunks[frameIndices[i]].length;
						}
					}

					// The data block also ends in its own CRC, hence the same minus 4.
					png[pos++] = (byte)(((pngData.length - 4) >> 24) & 255);
					png[pos++] = (byte)(((pngData.length - 4) >> 16) & 255);
					png[pos++] = (byte)(((pngData.length - 4) >> 8) & 255);
					png[pos++] = (byte)((pngData.length - 4) & 255);
					png[pos++] = 73;
					png[pos++] = 68;
					png[pos++] = 65;
					png[pos++] = 84;

					System.arraycopy(pngData, 0, png, pos, pngData.length);
					pos += pngData.length;

					System.arraycopy(pngTrailer, 0, png, pos, pngTrailer.length);

					frames[i] = GameImage.createImage(png, 0, png.length);
				}

				pngData = null;
			}
		} catch (IOException e) {
			// A truncated stream stops loading here; frames built so far stay, and later entries
			// of frames stay null.
			e.printStackTrace();
		}
	}

	/**
	 * 16.16 fixed point, with unit = 1.0 = 65536; fixedDivide yields half = 32768, third = 21845,
	 * sixth = 10922 and twoThirds = 43690.
	 */
	private static final int unit = 1 << 16;
	private static final int two = 2 << 16;
	private static final int six = 6 << 16;
	private static final int half = fixedDivide(unit, two);
	private static final int third = fixedDivide(unit, 3 << 16);
	private static final int sixth = fixedDivide(unit, six);
	private static final int twoThirds = fixedDivide(2 << 16, 3 << 16);

	private static final int sixtyDegrees = 60 << 16;
	private static final int oneTwentyDegrees = 120 << 16;
	private static final int twoFortyDegrees = 240 << 16;
	private static final int threeSixtyDegrees = 360 << 16;

	/**
	 * Builds a fresh imageChunksCopy from every entry: each triplet goes to HSL, hue is shifted
	 * (relativeSat false) or replaced (true) by hue degrees, lum and sat act as percentages, and
	 * the result goes back to RGB.
	 */
	final void adjustHsl(int hue, int sat, int lum, boolean relativeSat) {
		imageChunksCopy = new byte[imageChunks.length][];

		for (int i = 0; i < imageChunks.length; ++i) {
			byte[] target = new byte[imageChunks[i].length];

			// Stops 4 bytes early so the trailing CRC is not read as colour.
			for (int c = 0; c < imageChunks[i].length - 4; c += 3) {
				// Channels become 0..1.0 in 16.16: byte 255 gives 65536 and 128 gives 32896.
				int r = fixedDivide((imageChunks[i][c] & 255) << 16, 255 << 16);
				int g = fixedDivide((imageChunks[i][c + 1] & 255) << 16, 255 << 16);
				int b = fixedDivide((imageChunks[i][c + 2] & 255) << 16, 255 << 16);
				int l;
				int h;
				int s;
				byte[] rgb = new byte[3];

				int MIN;
				int MAX;

				// MAX and MIN end as the largest and smallest channel, because later lines
				// overwrite the first when g or b qualifies.
				MAX = r >= g && r >= b ? r : r;
				MAX = g >= r && g >= b ? g : MAX;
				MAX = b >= r && b >= g ? b : MAX;
				MIN = r <= g && r <= b ? r : r;
				MIN = g <= r && g <= b ? g : MIN;
				MIN = b <= r && b <= g ? b : MIN;

				// Example: r = 1.0, g = 0.5, b = 0 selects the red branch, giving h = 60 × 0.5 /
				// 1.0 = 30 degrees.
				if (MAX == MIN) {
					h = 0;
				} else if (MAX == r && g >= b) {
					h = fixedMultiply(sixtyDegrees, fixedDivide(g - b, MAX - MIN));
				} else if (MAX == r && g < b) {
					h = fixedMultiply(sixtyDegrees, fixedDivide(g - b, MAX - MIN)) + threeSixtyDegrees;
				} else if (MAX == g) {
					h = fixedMultiply(sixtyDegrees, fixedDivide(b - r, MAX - MIN)) + oneTwentyDegrees;
				} else if (MAX == b) {
					h = fixedMultiply(sixtyDegrees, fixedDivide(r - g, MAX - MIN)) + twoFortyDegrees;
				} else {
					h = 0;
				}

				l = (MAX + MIN) >> 1;

				// Example: MAX 1.0 and MIN 0 give l = half, so s = 1.0 / (2 × 0.5) = 1.0.
				if (l == 0 || MAX == MIN) {
					s = 0;
				} else if (l <= half) {
					s = fixedDivide(MAX - MIN, l << 1);
				} else if (l > half) {
					s = fixedDivide(MAX - MIN, two - (l << 1));
				} else {
					s = 0;
				}

				if (!relativeSat) {
					h += hue << 16;
				} else {
					h = hue << 16;
				}

				// Wraps into 0..360 degrees; exactly 360 is kept.
				while (h < 0) {
					h += threeSixtyDegrees;
				}

				while (h > threeSixtyDegrees) {
					h -= threeSixtyDegrees;
				}

				// lum moves lightness toward 0 when negative and toward 1.0 when positive: l =
				// 26214 (0.4) with lum 50 becomes 26214 + 39322 × 50 / 100 = 45875, about 0.7.
				if (lum < 0) {
					l = l + (l * lum) / 100;
				} else {
					l = l + ((unit - l) * lum) / 100;
				}

				if (!relativeSat) {
					if (sat < 0) {
						s = s + (s * sat) / 100;
					} else {
						s = s + ((unit - s) * sat) / 100;
					}
				} else {
					// In relative mode the old saturation cancels out, so s = unit × sat / 200;
					// sat 100 gives 32768, i.e. 0.5.
					s = ((unit - s) + s) * sat / 200;
				}

				// q and p are the upper and lower bounds of the usual HSL-to-RGB conversion;
				// threesixty is the hue as a fraction of a full turn.
				int q = l < half ? fixedMultiply(l, unit + s) : l + s - fixedMultiply(l, s);
				int p = fixedMultiply(two, l) - q;
				int threesixty = fixedDivide(h, threeSixtyDegrees);

				int v0 = 0;
				int v1 = 0;
				int vb = 0;

				// Red, green and blue sample the hue one third ahead, at it, and one third behind.
				vb = wrapAngle(threesixty + third);
				v0 = wrapAngle(threesixty);
				v1 = wrapAngle(threesixty - third);

				vb = interpolate(vb, q, p);
				v0 = interpolate(v0, q, p);
				v1 = interpolate(v1, q, p);

				// Back to 0..255: 32768 gives (32768 × 255) >> 16 = 127.
				vb = (vb * 255) >> 16;
				v0 = (v0 * 255) >> 16;
				v1 = (v1 * 255) >> 16;

				rgb[0] = (byte)vb;
				rgb[1] = (byte)v0;
				rgb[2] = (byte)v1;

				target[c] = rgb[0];
				target[c + 1] = rgb[1];
				target[c + 2] = rgb[2];
			}

			if (crcTable == null) {
				initCrcTable();
			}

			// j from -4 to -1 feeds the four paletteTag bytes, then the new colour bytes, matching
			// a chunk CRC over type plus data.
			int crc = -1;

			for (int j = -4; j < target.length - 4; ++j) {
				if (j < 0) {
					crc = (crc >>> 8) ^ crcTable[(paletteTag[j + 4] ^ crc) & 0xFF];
				} else {
					crc = (crc >>> 8) ^ crcTable[(target[j] ^ crc) & 0xFF];
				}
			}

			crc = ~crc;

			// Written big-endian into the 4 bytes the colour loop skipped.
			target[target.length - 4] = (byte)(crc >>> 24);
			target[target.length - 3] = (byte)(crc >>> 16);
			target[target.length - 2] = (byte)(crc >>> 8);
			target[target.length - 1] = (byte)crc;

			imageChunksCopy[i] = target;
		}
	}

	/**
	 * Wraps by whole turns into 0..unit; exactly unit stays unit, and interpolate then returns p
	 * for it.
	 */
	private static int wrapAngle(int p) {
		while (p < 0) {
			p += unit;
		}

		while (p > unit) {
			p -= unit;
		}

		return p;
	}

	/**
	 * The long keeps a × b from overflowing before the shift.
	 */
	private static int fixedMultiply(int a, int b) {
		return (int)(((long)a * b) >> 16);
	}

	/**
	 * Shifting by 32 and back by 16 keeps 16 fractional bits; b = 0 throws ArithmeticException.
	 */
	private static int fixedDivide(int a, int b) {
		return (int)((((long)a) << 32) / b >> 16);
	}

	/**
	 * With c as q and x as p: rises from p to q over the first sixth, stays q up to one half,
	 * falls back to p by two thirds, and is p after that.
	 */
	private static int interpolate(int h, int c, int x) {
		if (h < sixth) {
			return x + fixedMultiply(fixedMultiply(c - x, six), h);
		} else if (h >= sixth && h < half) {
			return c;
		} else if (h >= half && h < twoThirds) {
			return x + fixedMultiply(fixedMultiply(c - x, six), twoThirds - h);
		} else {
			return x;
		}
	}

	/**
	 * Little-endian base-128: each byte gives 7 bits, low group first, and a set top bit means
	 * another byte follows; 0x96 0x01 gives 0x16 | 1 << 7 = 150.
	 */
	private static int readPackedInt(DataInputStream in) throws IOException {
		int result;

		byte b = in.readByte();
		if ((b & 128) != 0) {
			result = b & 127;
			result |= readPackedInt(in) << 7;
		} else {
			result = b;
		}

		return result;
	}

	/**
	 * Built lazily on first use and shared by all instances.
	 */
	private static int crcTable[];

	private static final byte[] paletteTag = {80, 76, 84, 69};

	/**
	 * Standard CRC-32: starts at all ones, runs len bytes from start through the table, and
	 * returns the complement.
	 */
	private static final int crc32(byte[] buf, int start, int len) {
		if (crcTable == null) {
			initCrcTable();
		}

		int crc = -1;

		for (int j = start; j < start + len; ++j) {
			crc = (crc >>> 8) ^ crcTable[(buf[j] ^ crc) & 0xFF];
		}

		return ~crc;
	}

	/**
	 * One entry per byte value, each after eight shift steps with the reflected polynomial
	 * 0xEDB88320.
	 */
	private static final void initCrcTable() {
		crcTable = new int[256];

		for (int i = 0; i < 256; ++i) {
			int c = i;

			for (int k = 0; k < 8; ++k) {
				if ((c & 1) != 0) {
					c = 0xEDB88320 ^ (c >>> 1);
				} else {
					c = c >>> 1;
				}
			}

			crcTable[i] = c;
		}
	}
}
