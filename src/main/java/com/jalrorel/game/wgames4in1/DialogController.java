package com.jalrorel.game.wgames4in1;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Applies a DialogBase request on the UI thread (posted by postStateAndWait): 1 builds the dialog
 * and its layouts, 2 shows it, 3 hides it, 4 sets the title, 5 adds a button for a command and 6
 * removes it. The request is done when state is back at 0.
 */
final class DialogController implements Runnable {

	private final DialogBase owner;

	private final DialogBase listenerOwner;

	DialogController(DialogBase owner, DialogBase listenerOwner) {
		this.owner = owner;
		this.listenerOwner = listenerOwner;
	}

	@Override
	public void run() {
		try {
			switch (owner.state) {
				case 1:
					owner.dialog = new Dialog(AppCtrl.activity);
					owner.scrollView = new ScrollView(AppCtrl.activity);
					owner.contentLayout = new LinearLayout(AppCtrl.activity);
					owner.contentLayout.setOrientation(LinearLayout.VERTICAL);
					owner.frameLayout = new LinearLayout(AppCtrl.activity);
					owner.frameLayout.setOrientation(LinearLayout.VERTICAL);
					owner.bodyLayout = new LinearLayout(AppCtrl.activity);
					owner.scrollView.addView(owner.frameLayout);
					owner.contentLayout.addView(owner.scrollView);
					owner.contentLayout.addView(owner.bodyLayout);
					owner.dialog.setContentView(owner.contentLayout);
					break;
				case 2:
					owner.dialog.show();
					break;
				case 3:
					owner.dialog.hide();
					break;
				case 4:
					owner.dialog.setTitle((String) owner.pendingValue);
					break;
				case 5:
					final ChildItem item = (ChildItem) owner.pendingValue;
					Button button = new Button(AppCtrl.activity);
					button.setText(item.getLabel());
					button.setTag(item);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listenerOwner.commandListener != null) {
								listenerOwner.commandListener.onButtonClick(item);
							}
						}
					});
					owner.bodyLayout.addView(button);
					break;
				case 6:
					View old = owner.bodyLayout.findViewWithTag(owner.pendingValue);
					if (old != null) {
						owner.bodyLayout.removeView(old);
					}
					break;
			}
		} finally {
			owner.state = 0;
		}
	}
}
