package com.jalrorel.game.wgames4in1;

import android.widget.EditText;

/**
 * Creates the editor of a TextInputField on the UI thread; the field waits until it is set.
 */
final class EditTextSetup implements Runnable {

	private final TextInputField owner;

	EditTextSetup(TextInputField owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.editor = new EditText(AppCtrl.activity);
	}
}
