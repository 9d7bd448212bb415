/*
 * Final subtype of LoadException that adds no members.
 */
package com.jalrorel.game.wgames4in1;

public final class ExtendedApp extends LoadException
{
}
