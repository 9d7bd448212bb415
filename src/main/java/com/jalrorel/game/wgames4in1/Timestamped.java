package com.jalrorel.game.wgames4in1;

public interface Timestamped extends InputSource {
  /**
   * Implementations also report the content length, -1 when unknown.
   */
  long getLength();
}
