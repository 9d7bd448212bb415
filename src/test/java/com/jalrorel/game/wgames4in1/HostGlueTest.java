/*
 * Drives AppUtils and TextInputField from a started app. AppUtils actions are built through a
 * private constructor, posted with runOnUiThread, and checked through Robolectric's dialog and
 * toast shadows. For the contact picker, Contacts is registered as the contacts provider and the
 * field's picker button is clicked. The recorded ACTION_PICK is then answered with a phone row
 * URI, and the test waits until the field holds the provider's number. All steps run in order on
 * the one activity that start() created.
 */
package com.jalrorel.game.wgames4in1;

import static com.jalrorel.game.wgames4in1.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Host glue: AppUtils' dialog and toast actions, and the contact picker of a phone-number text field. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHarness.BitmapSurface.class, qualifiers = "w320dp-h480dp-mdpi")
public class HostGlueTest {

	/** The device's contacts: every phone row has the same number. */
	public static class Contacts extends ContentProvider {
		/**
		 * Returning true reports the provider as loaded and ready for queries.
		 */
		@Override public boolean onCreate() { return true; }
		/**
		 * MatrixCursor.addRow needs one value per column, so the single value fits a query that
		 * names exactly one column. The URI, selection, its arguments and the sort order are all
		 * ignored.
		 */
		@Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] { "555 0199" });
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		/**
		 * The provider is read-only: each write changes nothing and reports no URI or rows.
		 */
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Builds an AppUtils Runnable from a state code and an argument; below, state 0 shows a dialog
	 * and state 2 shows a toast. Reflection opens the constructor, so this breaks if its (int,
	 * Object) signature changes.
	 */
	private static Runnable action(int state, Object arg) throws Exception {
		// AppUtils has no public launcher: a caller in the package builds the action and runs it on the UI thread
		Constructor<AppUtils> c = AppUtils.class.getDeclaredConstructor(int.class, Object.class);
		c.setAccessible(true);
		return c.newInstance(state, arg);
	}

	@Test
	public void dialogsToastAndContactPicker() throws Exception {
		start();
		Activity activity = controller.get();

		// show: title, HTML message, OK and Cancel; OK closes it through DialogCloseListener
		activity.runOnUiThread(action(0, new String[] { "Title", "<b>Hello</b>", "OK", "Cancel" }));
		// getLatestAlertDialog returns the last dialog shown, so it is read only after the posted
		// action has run.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown.isShowing());
		// AppUtils.dialog holds the open dialog; after OK closes it, the field is checked to be
		// null again.
		assertSame(shown, AppUtils.dialog);
		// The message is parsed as HTML, so the bold tag is dropped and only its text remains.
		assertEquals("Hello", shadowOf(shown).getMessage().toString());
		assertEquals("Cancel", shown.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The close is checked only after settle(), so work queued by the click has had a chance
		// to run.
		settle();
		assertFalse(shown.isShowing());
		assertNull(AppUtils.dialog);

		// toast
		activity.runOnUiThread(action(2, new Object[] { "Saved", Integer.valueOf(Toast.LENGTH_SHORT) }));
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		// phone-number field with READ_CONTACTS (in the manifest): its picker button starts ACTION_PICK
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		TextInputField field = new TextInputField("Phone", "", 20, 3);
		assertNotNull(field.pickerButton);
		// The picker button must be the second child of the field's LinearLayout parent.
		assertSame(field.pickerButton, ((LinearLayout) field.pickerButton.getParent()).getChildAt(1));
		field.pickerButton.performClick();
		ShadowActivity sa = shadowOf(activity);
		// The test polls for up to 10 seconds until a startActivityForResult has been recorded.
		waitFor(() -> sa.peekNextStartedActivityForResult() != null, 10000);
		ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(113, pick.requestCode);
		// Answers RESULT_OK with a Phone content URI ending in a row id; any id works, because the
		// provider returns the same row for every query.
		sa.receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
		// getText2 is polled until it shows the number from the provider row.
		waitFor(() -> "555 0199".equals(field.getText2()), 10000);
	}
}
