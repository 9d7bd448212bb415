/*
 * Runs AppCtrl.runAndWait twice, as a caller off the UI thread would, and checks the dialog it
 * shows: first with a loopback socket set as the HTTP proxy that answers 200, then with that
 * socket closed. find and texts walk the dialog's view tree depth-first to reach its button and
 * its text, and check starts the caller thread and waits for a new dialog to be showing. The
 * online dialog keeps its Skip button disabled until a timer enables it and swallows the back key,
 * and a click releases the caller without finishing the activity. The offline dialog offers Exit
 * at once, and a click finishes the activity. The proxy properties must be set before the first
 * check.
 */
package com.jalrorel.game.wgames4in1;

import static com.jalrorel.game.wgames4in1.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The online-check dialog of AppCtrl.runAndWait. Its probe goes through an HTTP proxy on this
 * machine: a socket that answers 200 (online), then a closed port (offline).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHarness.BitmapSurface.class, qualifiers = "w320dp-h480dp-mdpi")
public class OnlineCheckTest {

	/**
	 * Pre-order search: the view itself is tested before its children, so the first match in tree
	 * order wins; null when nothing matches.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String texts(View view) {
		// Each TextView adds its text plus "|", in tree order, so one string holds every shown
		// text and also serves as the assertion message.
		String text = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text += texts(((ViewGroup) view).getChildAt(i));
		}
		return text;
	}

	/** Calls runAndWait as a caller does, off the UI thread, and waits for its dialog. */
	private static Thread check(Dialog before) {
		Thread caller = new Thread(() -> AppCtrl.runAndWait("game"));
		caller.start();
		// Comparing with the dialog seen before tells the new dialog from the last one; the first
		// call passes null.
		waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 30000);
		return caller;
	}

	@Test
	public void skipWhenOnlineExitWhenOffline() throws Exception {
		start();
		// the proxy answers every request with 200
		ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread answers = new Thread(() -> {
			while (true) {
				try (Socket socket = proxy.accept()) {
					// The request is read once, up to 4096 bytes, before the fixed 200 reply;
					// try-with-resources closes each connection.
					socket.getInputStream().read(new byte[4096]);
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
				} catch (IOException closed) {
					// accept throws once the proxy socket is closed, which ends this thread so
					// answers.join can return.
					return;
				}
			}
		});
		answers.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));

		// online: the sponsor text and a Skip button that the timer enables; keys do not close it
		Thread caller = check(null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View content = dialog.getWindow().getDecorView();
		Button button = find(content, Button.class);
		assertTrue(texts(content), texts(content).contains("thanks to our sponsors"));
		assertEquals("Skip", button.getText().toString());
		assertFalse(button.isEnabled());
		// true means the dialog consumed the back key; it still shows afterwards.
		assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		waitFor(button::isEnabled, 10000);
		assertTrue(dialog.isShowing());
		button.performClick();
		// A bounded join followed by isAlive turns a caller that never returns into a failure
		// instead of a hang.
		caller.join(10000);
		assertFalse(caller.isAlive());
		waitFor(() -> !dialog.isShowing(), 5000);
		assertFalse(controller.get().isFinishing());

		// offline: Exit at once, and the app finishes
		proxy.close();
		// Waiting for the answering thread ensures the next probe meets a closed port.
		answers.join();
		caller = check(dialog);
		content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		button = find(content, Button.class);
		assertTrue(texts(content).contains("You have to be online"));
		assertEquals("Exit", button.getText().toString());
		assertTrue(button.isEnabled());
		button.performClick();
		caller.join(10000);
		assertFalse(caller.isAlive());
		assertTrue(controller.get().isFinishing());
	}
}
