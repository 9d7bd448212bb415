/*
 * Listens to a TextInputField and ignores text changes. A click on the field's picker button
 * starts a ContactPickerTask while holding the field's editor lock.
 */
package com.jalrorel.game.wgames4in1;

import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

final class TextAndClickListener implements TextWatcher, View.OnClickListener {

    final TextInputField owner;

    TextAndClickListener(TextInputField field) {
        this(field, (byte) 0);
    }

    /**
     * The byte argument is unused; both constructors only store the owning field.
     */
    private TextAndClickListener(TextInputField f, byte p) {
        owner = f;
    }

    @Override
    public final void afterTextChanged(Editable e) {}

    @Override
    public final void beforeTextChanged(CharSequence t, int s, int u, int p) {}

    @Override
    public final void onClick(View v) {
        synchronized (owner.editor) {
            if (v == owner.pickerButton) {
                (new ContactPickerTask(this)).execute();
                // This 10 ms pause happens while the editor lock is still held.
                SystemClock.sleep(10);
            }
        }
    }

    @Override
    public final void onTextChanged(CharSequence t, int p, int o, int n) {}

}
