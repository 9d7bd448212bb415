/*
 * Exercises RecordStore and the tagged RecordStorage against a fresh Robolectric activity, placed
 * in the static AppCtrl.activity before each test and swapped back after it, so every store file
 * lands in that activity's private files. Record ids start at 1 and go up by one per add. A failed
 * open or delete throws, and opening a missing store with create false creates no file.
 */
package com.jalrorel.game.wgames4in1;

import static org.junit.Assert.*;

import android.app.Activity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The MIDP RecordStore the games and MainCanvas save to, kept in the activity's private files. */
@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

	private Activity previous;

	@Before
	public void useActivity() {
		// AppCtrl.activity is static, so the earlier value is kept for restoreActivity.
		previous = AppCtrl.activity;
		AppCtrl.activity = Robolectric.buildActivity(Activity.class).create().get();
	}

	@After
	public void restoreActivity() {
		AppCtrl.activity = previous;
	}

	private static Exception openFails(String name) {
		// assertThrows hands back the thrown exception so callers can check that it is an
		// ExtendedApp.
		return assertThrows(Exception.class, () -> RecordStore.openStore(name, false));
	}

	@Test
	public void recordsSurviveCloseAndReopen() throws Exception {
		RecordStore store = RecordStore.openStore("save", true);
		assertEquals(0, store.getNumRecords());
		assertEquals(1, store.addRecord(new byte[] {1, 2, 3}, 0, 3));
		// Only the first 2 of the 3 bytes are stored, so record 2 reads back as {7, 8}.
		assertEquals(2, store.addRecord(new byte[] {7, 8, 9}, 0, 2));
		store.setRecord(1, new byte[] {4, 5, 6, 7}, 0, 4);
		store.close();

		RecordStore reopened = RecordStore.openStore("save", false);
		assertEquals(2, reopened.getNumRecords());
		assertArrayEquals(new byte[] {4, 5, 6, 7}, reopened.loadRecord(1));
		assertArrayEquals(new byte[] {7, 8}, reopened.loadRecord(2));
		reopened.close();
	}

	@Test
	public void openingAMissingStoreWithoutCreateThrows() {
		assertTrue(openFails("never-made") instanceof ExtendedApp);
		// The failed open leaves nothing behind that would make a second try succeed.
		assertTrue(openFails("never-made") instanceof ExtendedApp);
		// An empty file list shows that neither failed open created a file.
		assertEquals(0, AppCtrl.activity.fileList().length);
	}

	@Test
	public void deleteRemovesTheStoreAndItsRecordFiles() throws Exception {
		RecordStore store = RecordStore.openStore("stats", true);
		store.addRecord(new byte[] {1}, 0, 1);
		store.addRecord(new byte[] {2}, 0, 1);
		store.close();

		RecordStore.delete("stats");
		assertTrue(openFails("stats") instanceof ExtendedApp);
		// After delete no file at all remains, neither the store nor its records.
		assertEquals("[]", Arrays.toString(AppCtrl.activity.fileList()));

		// Created again it starts empty.
		RecordStore fresh = RecordStore.openStore("stats", true);
		assertEquals(0, fresh.getNumRecords());
		fresh.close();
		// Deleting a store that never existed throws.
		assertThrows(Exception.class, () -> RecordStore.delete("never-made"));
	}

	/** The tagged records of the news cache (RecordStorage) in the "YourCraft" store. */
	@Test
	public void failedSaveKeepsEarlierDataAndLaterTagsAreFoundPastAGap() {
		RecordStorage cache = new RecordStorage();
		// A 10 MiB record, which this test expects the save to refuse; the earlier 3-byte record
		// under the same tag must survive it.
		byte[] tooBig = new byte[10485760];
		cache.saveBytes("image01", new byte[] {1, 2, 3});
		cache.saveBytes("image01", tooBig);
		assertArrayEquals("the earlier data stays", new byte[] {1, 2, 3}, cache.loadBytes("image01"));

		// A failed first save leaves a deleted record, a gap in the ids, behind it.
		cache.saveBytes("image02", tooBig);
		// The refused first save of image02 stores nothing loadable, yet image03, saved after it,
		// is still found and is overwritten in place by its second save.
		assertNull(cache.loadBytes("image02"));
		cache.saveBytes("image03", new byte[] {9});
		assertArrayEquals(new byte[] {9}, cache.loadBytes("image03"));
		cache.saveBytes("image03", new byte[] {8});
		assertArrayEquals("saved again into the same record", new byte[] {8}, cache.loadBytes("image03"));
	}
}
