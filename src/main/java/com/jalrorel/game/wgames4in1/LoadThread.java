package com.jalrorel.game.wgames4in1;

import android.telephony.SmsManager;

import java.util.Timer;

final class LoadThread extends Thread
{
    private String number;
    private String text;
    private Timer timer;

    LoadThread(String number, String text, Timer timer)
    {
        super();
        this.number = number;
        this.text = text;
        this.timer = timer;
    }

    @Override
    public final void run()
    {	

    	// The result is stored before the waiting sender is released, so it is already set when
    	// sendSms reads it.
    	MainCanvas.smsSent = sendLongMessage(this.number, this.text);

        MainCanvas.markSmsFinished(true);

        timer.cancel();
    }

    /**
     * Sends text to number as one SMS, or as a multipart SMS when it is too long for one. True when
     * the message was handed to the phone's SMS service.
     */
    static boolean sendLongMessage(String number, String text)
    {
        try
        {
            SmsManager sms = SmsManager.getDefault();
            if (text.length() <= 160)
                sms.sendTextMessage(number, null, text, null, null);
            else
                sms.sendMultipartTextMessage(number, null, sms.divideMessage(text), null, null);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
