package com.jalrorel.game.wgames4in1;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A connection that can be read (MIDP InputConnection); reset closes it.
 */
public interface InputSource extends Resettable {
    DataInputStream openInputStream() throws IOException;
}
