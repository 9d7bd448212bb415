/*
 * Message 0 quits the Looper of the thread this handler runs on; message 1 enables the host's
 * action button and requests its redraw.
 */
package com.jalrorel.game.wgames4in1;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class GameHandler extends Handler {
    private AdDialogRunner host;

    GameHandler(AdDialogRunner host) {
        this.host = host;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 0) Looper.myLooper().quit();

        if (msg.what == 1) {
                host.host.actionButton.setEnabled(true);
                host.host.actionButton.invalidate();
        }

    }
}
