/*
 * Forwards a touch to the source screen when the ARG_MSG task has priority 2.
 */
package com.jalrorel.game.wgames4in1;

import java.util.Hashtable;

final class ArgMessageHandler implements ParamsHandler {
    ArgMessageHandler(NewsScene newsScene) {
	}
	@Override
    public final void handle(Screen from, Hashtable params) {
    	// The ARG_MSG entry must be present, and the source screen must be a TouchListener.
    	DrawTask tp = (DrawTask)params.get("ARG_MSG");
    	if ( tp.priority == 2 ) {
    		((TouchListener)from).onTouch(tp.startValue, tp.endValue);
    	}	
    }
}
