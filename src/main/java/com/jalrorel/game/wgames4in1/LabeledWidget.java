package com.jalrorel.game.wgames4in1;

/**
 * A Widget built from a position and a label text.
 */
public class LabeledWidget extends Widget {

    public LabeledWidget(int x, int y, String label) {
        super(x, y, label);
        new OrderedMap();
    }

}
