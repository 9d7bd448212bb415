package com.jalrorel.game.wgames4in1;

public interface Timestamped extends InputSource {
  /**
   * Implementations report a timestamp in addition to what InputSource provides.
   */
  long getTimestamp();
}
