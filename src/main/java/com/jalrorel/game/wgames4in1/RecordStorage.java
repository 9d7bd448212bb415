/*
 * Saves and loads tagged records in a single record store. Every public method normalizes the tag
 * to 8 characters, opens the store under a fixed name, does its work and closes the store in
 * finally. The methods are synchronized because the open store is held in a shared field. Each
 * record is the 8 tag bytes followed by the payload, and records are found by a linear scan of
 * ids. Errors are logged and swallowed: loads return null, 0 or a partial result, and a failed
 * save keeps any earlier data.
 */
package com.jalrorel.game.wgames4in1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class RecordStorage {
	RecordStore store = null;
	private boolean opened = false;

	private int recordIdOrCreate(String tag) {
		int id = findRecordId(tag);
		// A missing tag gets a new record holding only its first 8 bytes, which writeRecord then
		// overwrites. A result of -1 means creation failed.
		if (id == -1) {
			byte[] tagBytes = tag.getBytes();
			try {
				id = store.addRecord(tagBytes, 0, 8);
				AppServices.Logger.log("record " + tag + " created");
			} catch (Exception e) {
				AppServices.Logger.log("failed to create " + tag);
				id = -1;
			}
		}
		return id;
	}

	// A record holds its 8-byte tag followed by the payload
	private void writeRecord(String tag, byte[] payload) {
		int id = -1;
		try {
			id = recordIdOrCreate(tag);
			byte[] tagBytes = tag.getBytes();
			// For example, tag "score___" with payload "42" makes a 10-byte record.
			byte[] record = new byte[tagBytes.length
					+ payload.length];
			for (int j = 0; j < 8; j++)
				record[j] = tagBytes[j];
			for (int k = 0; k < payload.length; k++)
				record[(k + 8)] = payload[k];
			// The size is checked before setRecord, so an oversized payload fails here and goes
			// through the cleanup below.
			if (store.getMaxSize() < record.length)
				throw new Exception("file is too big (" + record.length
						+ " vs max = " + store.getMaxSize() + ")");
			store.setRecord(id, record, 0, record.length);
		} catch (Exception e) {
			AppServices.Logger.log("setRec(" + tag + "): "
					+ e.getMessage());
			try {
				// A failed write deletes a tag-only record (8 bytes), so none is left behind; a record
				// holding earlier data keeps it. With id -1 the size lookup throws and is ignored.
				if (store.getRecordSize(id) == 8)
					store.deleteRecord(id);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Scans ids from 1 below getNextRecordId and compares each record's first 8 bytes as a string.
	 * The buffer only grows, so it is reused across records. A deleted record (size 0) is passed
	 * over; any other store error ends the scan and gives -1.
	 */
	private int findRecordId(String tag) {
		byte[] buffer = new byte[8];
		int i = 1;
		try {
			while (i < store.getNextRecordId()) {
				int size = store.getRecordSize(i);
				if (size > buffer.length)
					buffer = new byte[size];
				if (size > 0) {
					store.readRecord(i, buffer, 0);
					String str = new String(buffer, 0, 8);
					if (tag.equals(str))
						return i;
				}
				i++;
			}
		} catch (Exception e) {
			AppServices.Logger.log("getRecID(" + tag + "): "
					+ e.getMessage());
		}
		AppServices.Logger.log("getRecID(" + tag + "): " + "no record");
		return -1;
	}

	private byte[] readRecord(String tag) {
		byte[] payload;
		try {
			int id = findRecordId(tag);
			// A tag that is not found gives id -1. Any exception along the way, or a record
			// shorter than 8 bytes (negative array size), yields null.
			int size = store.getRecordSize(id);
			byte[] record = new byte[size];
			store.readRecord(id, record, 0);
			payload = new byte[size - 8];
			for (int k = 0; k < size - 8; k++)
				payload[k] = record[(k + 8)];
		} catch (Exception e) {
			payload = null;
		}
		return payload;
	}

	// Pads with '_' or truncates the tag to exactly 8 characters
	private static String normalizeTag(String str) {
		if (str.length() != 8)
			AppServices.Logger.log("validateRec(" + str + "): ill-formed tag");
		if (str.length() < 8)
			for (str = str; str.length() < 8; str = str + "_")
				;
		else
			str = str.substring(0, 8);
		return str;
	}

	/**
	 * Reads count items, each preceded by an int that is skipped. A missing record returns null,
	 * and finally still closes the store. A read error keeps the items read so far.
	 */
	public final synchronized Vector loadNews(String tag, int count) {
		AppServices.Logger.log("getNews(" + tag + ")");
		Vector news = null;
		tag = normalizeTag(tag);
		try {
			try {
				store = RecordStore.openStore("YourCraft", true, 1);
				byte[] data = readRecord(tag);
				if (data == null)
					return null;
				ByteArrayInputStream byteStream = new ByteArrayInputStream(
						data);
				DataInputStream in = new DataInputStream(
						byteStream);
				news = new Vector();
				for (int i = 0; i < count; i++) {
					in.readInt();
					news.addElement(new NewsItem(in));
				}
			} catch (Exception e) {
				AppServices.Logger.log("getNews: " + e.getMessage());
			}
		} finally {
			try {
				store.close();
			} catch (Exception ignored) {
			}
		}
		return news;
	}

	public final synchronized void saveLong(String tag, long value) {
		AppServices.Logger.log("saveLong(" + tag + ", " + value + ")");
		tag = normalizeTag(tag);
		try {
			try {
				store = RecordStore.openStore("YourCraft", true, 1);
				// The value is stored as decimal text, so 42 becomes the two bytes of "42", which
				// loadLong parses back.
				writeRecord(tag, (String.valueOf(value)).getBytes());
			} catch (Exception e) {
				AppServices.Logger.log("saveLong: " + e.getMessage());
			}
		} finally {
			try {
				store.close();
			} catch (Exception ignored) {
			}
		}
	}

	public final synchronized void saveNews(String tag,
			Vector news) {
		AppServices.Logger.log("saveNews(" + tag + ")");
		tag = normalizeTag(tag);
		try {
			try {
				store = RecordStore.openStore("YourCraft", true, 1);
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(
						byteStream);
				// Items are written back to back in list order, and loadNews reads them in that
				// same order.
				for (int i = 0; i < news.size(); i++)
					((NewsItem) news.elementAt(i))
							.save(out);
				writeRecord(tag, byteStream
						.toByteArray());
			} catch (Exception e) {
				AppServices.Logger.log("saveNews: " + e.getMessage());
			}
		} finally {
			try {
				store.close();
			} catch (Exception ignored) {
			}
		}
	}

	public final synchronized void saveBytes(String tag,
			byte[] data) {
		tag = normalizeTag(tag);
		try {
			try {
				store = RecordStore.openStore("YourCraft", true, 1);
				// A null array fails inside writeRecord, which logs the error and deletes any
				// tag-only record it just made.
				writeRecord(tag, data);
			} catch (Exception e) {
				AppServices.Logger.log("saveBytes: " + e.getMessage());
			}
		} finally {
			try {
				store.close();
			} catch (Exception ignored) {
			}
		}
	}

	public final synchronized byte[] loadBytes(String tag) {
		byte[] data = null;
		tag = normalizeTag(tag);
		try {
			try {
				store = RecordStore.openStore("YourCraft", true, 1);
				// Null when the tag is absent or the read fails.
				data = readRecord(tag);
			} catch (Exception e) {
				AppServices.Logger.log("getBytes: " + e.getMessage());
			}
		} finally {
			try {
				store.close();
			} catch (Exception ignored) {
			}
		}
		return data;
	}

	/**
	 * A missing record is created holding 0 through saveLong, which opens and closes the store
	 * itself, and 0 is returned. Stored text that does not parse as a number also gives 0.
	 */
	public final synchronized long loadLong(String tag, long l) {
		AppServices.Logger.log("getLong(" + tag + ")");
		tag = normalizeTag(tag);
		long value = 0L;
		try {
			try {
				store = RecordStore.openStore("YourCraft", true, 1);
				byte[] data = readRecord(tag);
				if (data != null)
					value = Long.parseLong(new String(data));
				else
					saveLong(tag, 0L);
			} catch (Exception e) {
				AppServices.Logger.log("getLong: " + e.getMessage());
				value = 0L;
			}
		} finally {
			try {
				store.close();
			} catch (Exception ignored) {
			}
		}
		return value;
	}

}
