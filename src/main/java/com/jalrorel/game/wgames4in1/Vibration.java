package com.jalrorel.game.wgames4in1;

/**
 * The lcdui Display of the MIDP emulation: setScreen makes a displayable the current one (Display
 * .setCurrent). Game canvases go to the host view; other displayables (dialogs, forms) are shown
 * and hidden through their setVisible hooks. A null screen only hides the current one.
 */
public final class Vibration {

    static int mode;

    private static Vibration instance;

    private Widget current;

    private Vibration() {
    }

    public static Vibration getInstance() {
        if (instance == null) {
            instance = new Vibration();
        }
        return instance;
    }

    public void setScreen(Widget screen) {
        if (current != null && current != screen) {
            current.setVisible(false);
        }
        current = screen;
        if (screen instanceof BaseScreen) {
            AppCtrl.gameView.setScreen((BaseScreen) screen);
        } else if (screen != null) {
            screen.setVisible(true);
        }
    }
}
