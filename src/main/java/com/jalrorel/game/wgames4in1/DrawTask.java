/*
 * Holds an owner tag, a looping flag, a priority and start and end values for a draw; properties
 * starts null.
 */
package com.jalrorel.game.wgames4in1;

import java.util.Hashtable;

public final class DrawTask {
  public Tag owner;
  
  public boolean looping;
  
  public int startValue;
  
  public int endValue;
  
  public int priority = 0;
  
  public Hashtable properties = null;
  
  public DrawTask(Tag tag, Scene scene, Tag owner, boolean looping, int priority, int startValue, int endValue, int extra) {
    // Passes zero for all three extra values to the full constructor.
    this(tag, scene, owner, looping, priority, startValue, endValue, 0, 0, 0);
  }
  
  public DrawTask(Tag tag, Scene scene, Tag owner, boolean looping, int priority, int startValue, int endValue, int extra1, int extra2, int extra3) {
    this.owner = owner;
    this.looping = looping;
    this.priority = priority;
    this.startValue = startValue;
    this.endValue = endValue;
  }
}
