package com.jalrorel.game.wgames4in1;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Handles dialog events: any button click reports the dialog as closed, and returning true
 * consumes every key press.
 */
public final class DialogCloseListener implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

    protected DialogCloseListener() {}

    // 对话框按钮被点击
    @Override
    public final void onClick(DialogInterface di, int which) {
        AppUtils.onDialogClosed(null);
    }

    // 吞掉所有按键
    @Override
    public final boolean onKey(DialogInterface d, int k, KeyEvent e) {
        return true;
    }
}
