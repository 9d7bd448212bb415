/*
 * Compares two form-value strings to an int result, and can be reset.
 */
package com.jalrorel.game.wgames4in1;

public interface ValueComparer 
{

    public int compare(String oldFormValues, String newFormValues);

    public void reset();

}
