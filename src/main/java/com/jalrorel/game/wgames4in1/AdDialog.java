/*
 * Builds the views of a sponsor notice: a message and one centered button, both worded by the
 * result of a network probe. The constructor runs the probe first, then sizes the layout from the
 * display width and attaches a cancel listener to the button. When the probe succeeds, the button
 * reads Skip and starts disabled. Otherwise it reads Exit and is enabled.
 */
package com.jalrorel.game.wgames4in1;

import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

final class AdDialog {

	String appId = "YOUR_AD_APP_ID";

	Dialog dialog;
	LinearLayout root;
	boolean online = false;
	boolean checked;
	TextView messageView;
	LinearLayout buttonBar;
	Button actionButton;

	AdDialogRunner callback;

	public AdDialog(String appId_) {
		online = isOnline();
		DisplayMetrics metrics = new DisplayMetrics();
		AppCtrl.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// A seventh of the screen width is left free. On a 700-pixel display the gap is 100, so
		// the root is at least 600 wide.
		int gap = (metrics.widthPixels / 7);
		root = new LinearLayout(
				AppCtrl.activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setMinimumWidth(metrics.widthPixels - gap);
		messageView = new TextView(
				AppCtrl.activity);
		if (online) {
			messageView.setText(
					"We are able to provide you with a full free version of this game thanks to our sponsors. Please support us by clicking on the banner. Banners can be removed by choosing 'Remove Ads' in the game's System menu");
		} else {
			messageView.setText(
					"You have to be online for playing this game with Ads. Ads can be removed from the game's System menu, after that Internet connection is not required for playing the game."
					);
		}
		buttonBar = new LinearLayout(AppCtrl.activity);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		buttonBar.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0f));

        actionButton = new Button(AppCtrl.activity);
        if ( online ) {
            actionButton.setText("Skip");
        } else {
            actionButton.setText("Exit");
        }
        // The button is a quarter of the screen width wide and an eighth of it tall, for example
        // 175 by 87 on a 700-pixel display.
        actionButton.setLayoutParams(new LinearLayout.LayoutParams(
                metrics.widthPixels >> 2, metrics.widthPixels >> 3, 0f));

		actionButton.setGravity(Gravity.CENTER);
		buttonBar.setGravity(Gravity.CENTER_HORIZONTAL);
		actionButton.setOnClickListener(new CancelClickListener(this));
        if ( online ) {
            // While online the button cannot be pressed at first; nothing in this constructor
            // enables it.
            actionButton.setEnabled(false);
        }
        buttonBar.addView(actionButton);
		callback = new AdDialogRunner(this);
		// A null or blank argument leaves appId at its initial value.
		if (appId_ != null && appId_.trim().equals("") == false) {
			appId = appId_;
		}
	}

	/**
	 * Online means a request to a fixed address came back with HTTP 200. Any other code, or any
	 * exception while connecting, counts as offline.
	 */
	private static boolean isOnline() {
		boolean online = false;
		try {
			// Make a request to the server
			HttpURLConnection connection = (HttpURLConnection) (new URL(
					new String(new byte[] {104, 116, 116, 112, 58, 47, 47, 119, 119, 119, 46,
					103, 111, 111, 103, 108, 101, 46, 99, 111, 109})))
					.openConnection();
			// Wait for the response code
			int code = connection.getResponseCode();
			online = (code == HttpURLConnection.HTTP_OK);
		} catch (Exception ex) {
		}
		return online;
	}

}
