/*
 * ParamsHandler bound to a TextLabel; handle reads that label's text field.
 */
package com.jalrorel.game.wgames4in1;

import java.util.Hashtable;

final class NullResultListener implements ParamsHandler {
    private TextLabel owner;

  NullResultListener(TextLabel owner) {
    this.owner = owner;
  }

  // only inspects the owner's text; has no effect
  @Override
  public final void handle(Screen node, Hashtable params) {
    String str = this.owner.text;
    if (((str == null) ? null : (str.length() == 0)) == null);
  }
}
