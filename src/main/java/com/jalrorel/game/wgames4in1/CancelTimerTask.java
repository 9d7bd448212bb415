package com.jalrorel.game.wgames4in1;

import java.util.Timer;
import java.util.TimerTask;

final class CancelTimerTask extends TimerTask
{
    private Timer timer;

    CancelTimerTask(Timer timer)
    {
        super();
        this.timer = timer;
    }

    @Override
    public final void run()
    {
    	// Releases the waiting sender (timeout) before cancelling the timer that ran this task.
    	MainCanvas.markSmsFinished(true);

        timer.cancel();
    }
}
