package com.jalrorel.game.wgames4in1;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import java.util.Timer;

/**
 * Runs the ad notice dialog on its own looper thread (started by AppCtrl.runAndWait). The dialog
 * shows the AdDialog's views, ignores keys and cannot be cancelled; when online, Skip is enabled
 * by HostTimerTask after SKIP_DELAY ms. The looper ends when the button posts what 0 to handler.
 */
final class AdDialogRunner implements Runnable {
	private static final long SKIP_DELAY = 5000;

	AdDialog host;
	Handler handler;

	AdDialogRunner(AdDialog host) {
		this.host = host;
	}

	@Override
	public final void run() {
		Looper.prepare();
		handler = new GameHandler(this);
		host.root.addView(host.messageView);
		host.root.addView(host.buttonBar);
		host.dialog = new Dialog(AppCtrl.activity);
		host.dialog.setContentView(host.root);
		host.dialog.setOnKeyListener(new ConsumeKeyListener(this));
		host.dialog.setCancelable(false);
		host.dialog.show();
		if (host.online)
			new Timer(true).schedule(new HostTimerTask(this), SKIP_DELAY);
		Looper.loop();
	}
}
