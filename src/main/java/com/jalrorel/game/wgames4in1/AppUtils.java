/*
 * Collects static Android helpers and also acts as a Runnable whose state field picks one UI
 * action. State 0 shows an alert dialog built from a String[4] of title, message, ok and cancel.
 * State 1 dismisses the dialog held in the static dialog field, and state 2 shows a toast from an
 * Object[] of text and an Integer duration. Every run ends by setting state to -1, which the show
 * branch polls after dismissing an earlier dialog, so the old dialog goes before a new one is
 * shown. The static helpers cover device identification, EXIF-style matrix setup, quiet closing,
 * permission checks and a marker string that stands in for null.
 */
package com.jalrorel.game.wgames4in1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;

public final class AppUtils implements Runnable  {
	private int state;
	private Object  arg;
	private static final DialogCloseListener dialogListener;
	static Dialog dialog;
	
	private static final byte[] keyData = {
		1,-120,89,79,85,82,95,80,85,66,76,73,67,95,75,69,89
	};
	
	static {
		dialogListener = new DialogCloseListener();
	}
	
	/**
	 * Instances are only created inside this class; state selects the branch of run() and arg
	 * carries that branch's input, whose type depends on the state.
	 */
	private AppUtils(int state, Object arg){
		this.state = state;
		this.arg = arg;
	}

	/**
	 * Called by DialogCloseListener when a dialog button is clicked; dismisses the shown dialog.
	 */
	static final void onDialogClosed(Object result) {
		// Runs the dismiss branch at once on the calling thread; result is stored as arg, but that
		// branch never reads it.
		new AppUtils(1, result).run();
	}

	public final static String getDeviceId(){
		String deviceId;
		try {
			// Any failure here, such as a missing service or a SecurityException for a refused
			// permission, falls through to the model-name fallback.
			deviceId = ((TelephonyManager)AppCtrl.activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			if (android.os.Build.MODEL != null && android.os.Build.MODEL.length() > 0) {
				deviceId = android.os.Build.MODEL;
			} else {
				deviceId = "9";
			}
		}
		try {
			// \\W removes every character that is not a letter, digit or underscore, so "AB-12 C"
			// becomes "AB12C"; a null deviceId makes the call throw, the catch ignores it, and
			// null is returned.
			deviceId = deviceId.replaceAll("\\W", "");
		} catch (Exception e) { }
		return deviceId;
	}
	
	// codes 1, 2, 4 and 7 mirror; 5 and 7 rotate by 90, 1 and 3 by 180, 4 and 6 by 270 degrees
	public final static void applyExifOrientation(Matrix matrix, int orientation, int wIn, int hIn) {
        final float f0 = 0.0f;
        matrix.reset();

        // Code 0, code 8 and any other unlisted value leave the identity matrix produced by
        // reset().
        if (orientation != 0) {
            if (orientation == 2 ||
                    orientation == 7 ||
                    orientation == 1 ||
                    orientation == 4) {
                // preScale places the mirror before the rotations added with postRotate, so for
                // code 7 points are first flipped about x = 0 and then turned 90 degrees, both
                // about the origin.
                matrix.preScale(-1, 1, f0, f0);
            }
            if (orientation == 5 ||
                    orientation == 7){
                matrix.postRotate(90, f0, f0);
            } else if (orientation == 3 ||
                    orientation == 1) {
                matrix.postRotate(180, f0, f0);
            } else if (orientation == 6 ||
                    orientation == 4) {
                matrix.postRotate(270, f0, f0);
            }
        }
	}
	
	/**
	 * These quiet helpers ignore null and swallow any exception from close(), so cleanup code
	 * needs no try block of its own.
	 */
	public final static void releaseQuietly(RecordStore target) {
		if (target != null)
			try {
				target.close();
			} catch (Exception e) {}
	}
	
	public final static void closeQuietly(InputStream stream) {
		if (stream != null)
			try {
				stream.close();
			} catch (Exception e) {}
	}
	
	public final static void closeQuietly(OutputStream stream) {
		if (stream != null)
			try {
				stream.close();
			} catch (Exception e) {}
	}
	
	public static final boolean hasPermission(String permission) {
		try {
			// Checks against this app's own package name; any exception, such as AppCtrl.activity
			// being null, yields false instead of propagating.
			return AppCtrl.activity.getPackageManager().checkPermission(permission, AppCtrl.activity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		} catch (Exception e) { return false; }
	}
	
	public final static String getSecretText() {
		// The returned text depends entirely on TextStyle.decodeUtf, which gets the keyData bytes
		// and the flag true.
		return TextStyle.decodeUtf(keyData, true);
	}
	
 	/**
 	 * Reverses toPlaceholder: the marker yields null, and every other value, null included, is
 	 * returned unchanged; a real string equal to the marker also comes back as null.
 	 */
 	public static final String nullIfPlaceholder(String value) {
		// special marker that stands for a null string
		return (value != null && value.equals("_nullUTFnull_")) ? null : value;
	}
	
	/**
	 * Lets null be stored where a non-null string is required; nullIfPlaceholder turns the marker
	 * back into null.
	 */
	public static final String toPlaceholder(String str) {
		return str != null ? str : "_nullUTFnull_";
	}

	@Override
	public final void run(){
		try {			
			switch (state) {
			case 0:	// ShowDialog
				try {
					// The loop waits until the dismissing instance has reached the finally block
					// of its run().
					if (dialog != null) {
						AppUtils dlg = new AppUtils(1, null);
						dlg.run();
						while (dlg.state != -1) {
							SystemClock.sleep(30L);
						}
					}
					String title;
					String message;
					String ok;
					String cancel;
					{ // unpack arg
						// arg must be a String[] with at least four entries; a wrong type or a
						// shorter array throws, the catch below only prints it, and no dialog
						// appears.
						String[] args = (String[])arg;
						title = args[0];
						message = args[1];
						ok = args[2];
						cancel = args[3];
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(AppCtrl.activity);
					// One listener object handles keys and both buttons; a null title, message or
					// label simply leaves that part out.
					builder.setOnKeyListener(dialogListener);
					if (title != null) builder.setTitle(title);
					// The message is parsed as HTML, so tags such as <b> are rendered and a
					// literal < has to be escaped.
					if (message != null) builder.setMessage(Html.fromHtml(message));
					if (ok != null) {
						builder.setPositiveButton(ok, dialogListener);
					}
					if (cancel != null) {
						builder.setNegativeButton(cancel, dialogListener);
					}
					Dialog d = builder.create();
					// Not cancelable, so back presses and outside touches do not close it; a later
					// state-1 run does.
					d.setCancelable(false);
					d.show();
					// Stored only after show() succeeds, so the field never refers to a dialog
					// that failed to show.
					dialog = d;
				} catch (Throwable e){
					e.printStackTrace();
				}
				break;
			case 1: //dismiss dialog
				try {
					// With no stored dialog, dismiss() throws, the catch prints it, and the field
					// stays null.
					dialog.dismiss();
					SystemClock.sleep(50L);
					dialog = null;
				} catch (Throwable e){
					e.printStackTrace();
				}
				break;
			case 2:
				{
					Object[] o = (Object[])arg;
					String message = (String)o[0];
					// arg is an Object[] holding the text and an Integer passed to Toast.makeText
					// as its duration, for example Toast.LENGTH_SHORT.
					Toast.makeText(AppCtrl.activity, message, ((Integer)o[1]).intValue()).show();
				}
				break;
			}
		} finally {
			// Runs even when a branch throws, which marks the instance as finished for the wait
			// loop; the toast branch has no catch, so its exceptions still leave run().
			state = -1;
		}
	}	
}
