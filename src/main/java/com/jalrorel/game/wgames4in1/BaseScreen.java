/*
 * Base class for full-view game screens. The constructor sizes the shared game view to fill its
 * parent and copies its dimensions, and onShown syncs them again before each display. Subclasses
 * paint in handleCommand, which paintFrame forwards to, and override the empty input and lifecycle
 * hooks they need. show and repaintNow hand the screen to the game view and do nothing while no
 * view exists.
 */
package com.jalrorel.game.wgames4in1;

import android.view.KeyEvent;
import android.view.ViewGroup;

public abstract class BaseScreen extends Widget
{

	public static Object	midletNameKey	= "MIDlet-Name";

	/**
	 * Pairs each Android D-pad key code with the small code that mapKey returns for it.
	 */
	private final int[][]	dpadKeys	= { { KeyEvent.KEYCODE_DPAD_UP, 1 }, { KeyEvent.KEYCODE_DPAD_DOWN, 6 },
			{ KeyEvent.KEYCODE_DPAD_LEFT, 2 }, { KeyEvent.KEYCODE_DPAD_RIGHT, 5 },
			{ KeyEvent.KEYCODE_DPAD_CENTER, 8 }				};

	protected void onCreate()
	{
	}

	protected void onDrag(int x, int y)
	{
	}

	protected void onRelease(int x, int y)
	{
	}

	protected void onPointer(int x, int y)
	{
	}

	protected void onKey(int key)
	{
	}

	protected void onTick()
	{
	}

	protected void onSuspend()
	{
	}

	// ======== abstract methods ==========

	abstract protected void handleCommand(Graphics graphics);

	/** Paints the screen; SurfaceRenderer calls it with the frame's graphics. */
	public void paintFrame(Graphics g)
	{
		handleCommand(g);
	}

	// ======

	protected BaseScreen()
	{
		AppCtrl.gameView.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		width = AppCtrl.gameView.width;
		height = AppCtrl.gameView.height;
	}

	/**
	 * Linear scan of dpadKeys; DPAD_LEFT gives 2, and any unmapped key code gives 0.
	 */
	public final int mapKey(int keyCode)
	{
		for (int i = 0; i < this.dpadKeys.length; i++)
		{
			if (this.dpadKeys[i][0] == keyCode)
			{
				return this.dpadKeys[i][1];
			}
		}

		return 0;
	}

	/** Paints this screen on the view now, on the calling thread. */
	public final void repaintNow()
	{
		if (AppCtrl.gameView != null)
		{
			AppCtrl.gameView.renderFrame(this);
		}
	}

	public final void show()
	{
		if (AppCtrl.gameView != null)
		{
			AppCtrl.gameView.setScreen(this);
		}
	}

	// ======== inherited from Screen class ==========

	@Override
	public final int getWidth()
	{
		return this.width;
	}

	@Override
	public final int getHeight()
	{
		return this.height;
	}

	@Override
	protected final void onShown()
	{
		// The view may have been resized while this screen was hidden, so the size is copied and
		// applied before the first tick.
		if (this.width != AppCtrl.gameView.width || this.height != AppCtrl.gameView.height)
		{
			this.width = AppCtrl.gameView.width;
			this.height = AppCtrl.gameView.height;
			setSize(this.width, this.height);
		}
		onTick();
	}

	@Override
	protected final void onHidden()
	{
		// Hiding a screen always reaches the subclass through onSuspend.
		onSuspend();
	}

}
