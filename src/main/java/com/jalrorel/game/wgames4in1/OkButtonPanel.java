package com.jalrorel.game.wgames4in1;

/**
 * Dialog whose command area keeps at least one command. A shared OK command fills it whenever no
 * other command is present, and the shared default listener replaces a null listener.
 */
public final class OkButtonPanel extends DialogBase {

    private static final ClearScreenListener defaultListener = new ClearScreenListener();
    private static ChildItem okItem = new ChildItem("OK", 4, 0);

    public OkButtonPanel() {
        super.addCommand(okItem);
        super.setCommandListener(defaultListener);
    }

    @Override
    public final void addCommand(ChildItem command) {
        // A single child is treated as the OK command and is removed before the new command is
        // added.
        if (bodyLayout.getChildCount() == 1) {
            super.removeCommand(okItem);
        }
        super.addCommand(command);
    }

    @Override
    public final void setCommandListener(ButtonClickListener listener) {
        // A null listener falls back to the shared default listener.
        super.setCommandListener(listener == null ? defaultListener : listener);
    }

    @Override
    public final void removeCommand(ChildItem command) {
        super.removeCommand(command);
        if (bodyLayout.getChildCount() == 0) {
            super.addCommand(okItem);
        }
    }
}
