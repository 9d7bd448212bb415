/*
 * Each time the timer fires, passes the host AdDialogRunner's handler to
 * AppCtrl.sendEnableMessage.
 */
package com.jalrorel.game.wgames4in1;

import java.util.TimerTask;

final class HostTimerTask extends TimerTask {
    private AdDialogRunner host;

    HostTimerTask(AdDialogRunner host) {
        this.host = host;
    }

    @Override
    public final void run() {
        AppCtrl.sendEnableMessage(host.handler);
    }
}
