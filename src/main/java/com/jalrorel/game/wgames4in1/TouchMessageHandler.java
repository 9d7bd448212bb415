/*
 * Handles messages a screen delivers to its listeners, passing priority-2 ones to that screen's
 * onTouch with their local coordinates; the screen must implement TouchListener.
 */
package com.jalrorel.game.wgames4in1;

import java.util.Hashtable;

final class TouchMessageHandler
    implements ParamsHandler
{

    TouchMessageHandler(Screen tabpanel)
    {
    }

    @Override
    public final void handle(Screen node, Hashtable args)
    {
        DrawTask msg = (DrawTask)args.get("ARG_MSG");
        if(msg.priority == 2)
        {
            ((TouchListener)node).onTouch(msg.startValue, msg.endValue);
        }
    }
}
