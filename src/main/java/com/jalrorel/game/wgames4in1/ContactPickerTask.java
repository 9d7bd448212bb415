/*
 * Picks a phone number for a text field: doInBackground blocks until
 * AppCtrl.startActivityForResultSync returns the contact picker's result and reads the number from
 * the chosen row, then onPostExecute writes it into the listener owner's editor on the UI thread.
 */
package com.jalrorel.game.wgames4in1;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

/**
 * Lets the user pick a phone number from the contacts and puts it into the text field.
 */
final class ContactPickerTask extends AsyncTask<Void, Void, String> {

	private final TextAndClickListener listener;

	ContactPickerTask(TextAndClickListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... unused) {
		Intent result = AppCtrl.startActivityForResultSync(
			new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI));
		// A cancelled pick gives no result or no data URI, which ends the task with null.
		Uri uri = result != null ? result.getData() : null;
		if (uri == null) {
			return null;
		}
		Cursor cursor = AppCtrl.activity.getContentResolver().query(uri,
			new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// Only the first row's NUMBER column is read; an empty cursor yields null.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	@Override
	protected void onPostExecute(String number) {
		// On null the field keeps its current text.
		if (number != null) {
			listener.owner.editor.setText(number);
		}
	}
}
