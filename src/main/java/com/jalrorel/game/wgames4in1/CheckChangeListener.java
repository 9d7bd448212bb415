/*
 * Listener tied to a ChoiceWindow; onCheckedChanged receives each check change and returns without
 * acting on it.
 */
package com.jalrorel.game.wgames4in1;

import android.widget.CompoundButton;

final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    private ChoiceWindow owner;

    CheckChangeListener(ChoiceWindow p) {
        owner = p;
    }

    @Override
    public final void onCheckedChanged(CompoundButton checkBoxRadioButton, boolean isChecked) {
    }
}
