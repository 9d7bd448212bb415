package com.jalrorel.game.wgames4in1;

import java.util.Timer;

final class LoadThread extends Thread
{
    private String url;
    private String path;
    private Timer timer;

    LoadThread(String url, String path, Timer timer)
    {
        super();
        this.url = url;
        this.path = path;
        this.timer = timer;
    }

    @Override
    public final void run()
    {	

    	// The result is stored before the canvas is reactivated, so it is already set when the
    	// canvas resumes.
    	MainCanvas.downloadResult = SmsSender.sendLongMessage(this.url, this.path);

        MainCanvas.setActive(true);

        timer.cancel();
    }
}
