package com.jalrorel.game.wgames4in1;

/**
 * A scene-graph node built from a size and a label text.
 */
public class LabeledWidget extends Screen {

    public LabeledWidget(int width, int height, String label) {
        super(width, height);
        new OrderedMap();
    }

}
