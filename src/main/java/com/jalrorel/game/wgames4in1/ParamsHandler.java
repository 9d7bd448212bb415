/*
 * Callback that takes a screen and a `Hashtable` of parameters to act on.
 */
package com.jalrorel.game.wgames4in1;

import java.util.Hashtable;

public interface ParamsHandler {
    void handle(Screen view, Hashtable hashtable);
}
