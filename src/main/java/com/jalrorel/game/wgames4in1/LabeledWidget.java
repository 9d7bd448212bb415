package com.jalrorel.game.wgames4in1;

/**
 * A scene-graph node built from a size and a label text.
 */
public class LabeledWidget extends Screen {

    public LabeledWidget(int x, int y, String label) {
        super(x, y);
        new OrderedMap();
    }

}
