/*
 * Returns true for every key, so Android treats each dialog key event, back included, as already
 * handled.
 */
package com.jalrorel.game.wgames4in1;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ConsumeKeyListener implements DialogInterface.OnKeyListener {
    ConsumeKeyListener(AdDialogRunner runner) {
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
    }
}
