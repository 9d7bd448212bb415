/*
 * Touch listener that always returns true, reporting every touch event as handled.
 */
package com.jalrorel.game.wgames4in1;

import android.view.MotionEvent;
import android.view.View;

final class TouchConsumer
	implements View.OnTouchListener
{
    TouchConsumer(TextPanel textpanel)
    {
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent)
    {
        return true;
    }
}
