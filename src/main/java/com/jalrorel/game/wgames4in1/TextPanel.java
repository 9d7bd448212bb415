/*
 * Builds a view from a text and a child TextView holding the bottom label. The label is not
 * clickable, and its touches are passed to a TouchConsumer bound to this panel.
 */
package com.jalrorel.game.wgames4in1;

import android.widget.TextView;

public final class TextPanel extends BaseView {

	// qualified forward reference: read before the array below is initialized
	public static Object placeholder = TextPanel.encodedData;

	public static final byte[] encodedData = new byte[] {
		35, 17, -14, -31, 35, 17, -12, 68, 35, 25, -15, -1, 15, -19
	};

	/**
	 * Created as the panel is constructed, so AppCtrl.activity must already be set.
	 */
	private TextView label2 = new TextView(AppCtrl.activity);

	public TextPanel(String text, String bottomLabel) {
		this(text, bottomLabel, 0);
	}

	private TextPanel(String text, String bottomLabel, int tag) {
		TextStyle.getInstance();
		this.setText(text);
		current = new ChildItem(TextStyle.decodeUtf(ChecksumWindow.signature, true), 4, 0);

		label2.setClickable(false);
		label2.setOnTouchListener(new TouchConsumer(this));

		label2.setText(bottomLabel);

		setChildView(label2);
	}

}
