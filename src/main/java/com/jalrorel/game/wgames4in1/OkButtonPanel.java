package com.jalrorel.game.wgames4in1;

/**
 * Shows a placeholder OK item while the body has no other child. It is swapped out when the first
 * real item is added.
 */
public final class OkButtonPanel extends DialogBase {

    private static final ClearScreenListener defaultModel = new ClearScreenListener();
    private static ChildItem okItem = new ChildItem("OK", 4, 0);

    public OkButtonPanel() {
        super.setListener(okItem);
        super.setStyle(defaultModel);
    }

    @Override
    public final void setListener(ChildItem button) {
        if (bodyLayout.getChildCount() == 1) {
            super.clearListener(okItem);
        }
        super.setListener(button);
    }

    @Override
    public final void setStyle(ButtonClickListener model) {
        // A null model falls back to the shared default model.
        super.setStyle(model == null ? defaultModel : model);
    }

    @Override
    public final void clearListener(ChildItem button) {
        super.clearListener(button);
        if (bodyLayout.getChildCount() == 0) {
            super.setListener(okItem);
        }
    }
}
