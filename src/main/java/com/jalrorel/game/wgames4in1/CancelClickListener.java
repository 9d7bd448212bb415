/*
 * Click handler for an AdDialog: a click on its action button cancels the dialog, sends a quit
 * message to the owner's callback handler and clears checked. Clicks on other views are ignored.
 */
package com.jalrorel.game.wgames4in1;

import android.view.View;

final class CancelClickListener implements android.view.View.OnClickListener
{
	private AdDialog	owner;
	
	
	CancelClickListener(AdDialog owner)
	{
		this.owner = owner;
	}
	
	
	// Implementation of android.view.View.OnClickListener interface
	@Override
	public final void onClick(View v)
	{
		if (v == this.owner.actionButton)
		{
			owner.dialog.cancel();
			AppCtrl.sendQuitMessage(owner.callback.handler);
			this.owner.checked = false;
		}
	}
}
