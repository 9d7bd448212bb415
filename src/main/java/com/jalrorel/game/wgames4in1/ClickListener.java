/*
 * A View click listener that keeps the given host view and does nothing on click.
 */
package com.jalrorel.game.wgames4in1;

import android.view.View;

final class ClickListener implements View.OnClickListener {

	private BaseView host = null;
	protected ClickListener(BaseView owner, BaseView host) {
		this.host = host;
	}
	@Override
	public final void onClick(View v) {
	}
}
