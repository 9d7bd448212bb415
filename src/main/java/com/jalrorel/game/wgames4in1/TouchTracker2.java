package com.jalrorel.game.wgames4in1;

public final class TouchTracker2 { 

	public static int curX;
	public static int curY;
	private static int prevX;
	public static int prevY;
	private static long swipeStartTime;
	private static long now;
	private static int state = -1;
	private static int previousState;

	private static boolean pointerEnabled = true;
	private static boolean moveFilterEnabled = true;
	private static boolean touchLocked = false;

	private static int sensitivity = 10;
	private static int tapThreshold = 40;
	private static int startX = 0;
	private static int startY = 0;
	private static int gesture = -1;

	static int deltaX = 0;
	static int deltaY = 0;
	
	private static int velocityX = 0;
	private static int velocityY = 0;
	
	private static long lastTouchTime = 0;
	private static int doubleTapState = -1;
	
	// momentum left after a drag is released
	private static int pointerYMovement;
	private static int pointerXMovement;
	
	private static boolean wasDragged = false;
	
	private static int pointerX;
	private static int pointerY;
	
	public TouchTracker2() {
	}


	public static final boolean isDragging()
	{
		return state == 2;
	}

	public static final boolean isPressing()
	{
		return state == 1;
	}

	public static final boolean isReleasing()
	{
		boolean result = false;
		if (state == 0
			&& previousState != 0)
		{
			result = true;
		}
		return result;
	}

	/**
	 * Call once per frame. It consumes the gesture queued by move(). previousState keeps the
	 * previous state, so isReleasing holds only on the first update after a release.
	 */
	public static final void update()
	{
		now = System.currentTimeMillis();
		if (state != 0)
		{
			prevX = curX;
			prevY = curY;
			// Delta is old position minus new. Moving from x 100 to 110 gives -10.
			deltaX = prevX - startX; 
			deltaY = prevY - startY;
			curX = startX;
			curY = startY;
		}
		else
		{
			prevX = curX = startX;
			prevY = curY = startY;
		}
		
		
		if (gesture != -1 && gesture != -2)
		{
			previousState = state;
			switch (gesture)
			{
				case 0:
					state = 0;
					break;
				case 1:
					velocityY = 0;
					velocityX = 0;
					state = 1;
					break;
				case 2:
					state = 2;
					velocityX += deltaX;
					velocityY += deltaY;
					// Velocity keeps two thirds each frame: 0 plus a delta of 30 becomes 20.
					velocityX -= velocityX / 3;
					velocityY -= velocityY / 3;
					break;
			}
			
			// A release resets to idle and a press to -2. A drag stays queued until move()
			// replaces it.
			if (gesture == 0)
			{
				gesture = -1;
			}
			if (gesture == 1)
			{
				gesture = -2;
			}
		}
		else if (state == 0)
		{
			previousState = state;
		}

		if (pointerEnabled)
		{
			if (pointerXMovement != 0)
			{
				// Momentum decays to seven eighths per frame, and truncation brings it to 0, for
				// example 80, 70, 61.
				pointerXMovement = pointerXMovement * 7 / 8;
			}
			if (pointerYMovement != 0)
			{
				pointerYMovement = pointerYMovement * 7 / 8;
			}

			if (isPressing())
			{
				wasDragged = false;
				if (swipeStartTime == -1)
				{
					swipeStartTime = now;
				}
				if (pointerXMovement != 0
						|| pointerYMovement != 0)
				{
					// Holding a press for more than 70 ms clears leftover momentum.
					if (now - lastTouchTime > 70)
					{ 
						pointerYMovement = 0;
						pointerXMovement = 0;
					}
				}
			}
			else if (isDragging())
			{
				wasDragged = true;
				pointerYMovement = 0; 
				pointerXMovement = 0;
			}
			else if (isReleasing())
			{
				if (wasDragged)
				{
					pointerXMovement += velocityX;
					pointerYMovement += velocityY;
					// Flings under 15 on both axes are dropped.
					if (Math.abs(pointerXMovement) < 15
							&& Math.abs(pointerYMovement) < 15)
					{
						pointerXMovement = 0;
						pointerYMovement = 0;
					}
				}
				else
				{
					pointerXMovement = 0;
					pointerYMovement = 0;
				}
				swipeStartTime = -1;
			}
		}
	}

	public static final void press(int touchX, int touchY)
	{
		long diff = System.currentTimeMillis() - lastTouchTime;

		// A second press within 300 ms and closer than tapThreshold on both axes counts as a
		// double tap.
		if (diff < 300 && Math.abs(pointerX - touchX) < tapThreshold 
				&& Math.abs(pointerY - touchY) < tapThreshold)
		{
			lastTouchTime = 0;
			doubleTapState = 0;
		}
		else
		{
			doubleTapState = -1;
		}
		lastTouchTime = System.currentTimeMillis();
		pointerX = touchX;
		pointerY = touchY;
	}

	
	public static final void move(int touchX, int touchY, int type)
	{
		switch (gesture)
		{
		case -1:
			startX = touchX;
			startY = touchY;
			gesture = type;
			break;
		case -2:
			// small moves are ignored while the filter is on
			if (moveFilterEnabled && type == 2)
			{
				int deltaX = touchX - startX;
				int deltaY = touchY - startY;
				if (Math.abs(deltaX) < sensitivity && Math.abs(deltaY) < sensitivity)
				{
				}
				else
				{
					startX = touchX;
					startY = touchY;
					gesture = type;
				}
			}
			else
			{
				startX = touchX;
				startY = touchY;
				gesture = type;
			}
			break;
		case 0:
			startX = touchX;
			startY = touchY;
			if (type != 2)
			{
				gesture = type;
			}
			else {
				// A move straight after a release is treated as a new press.
				gesture = 1;
			}
			
			break;
		case 1:
			if (moveFilterEnabled && type == 2)
			{
				int deltaX = touchX - startX;
				int deltaY = touchY - startY;
				if (Math.abs(deltaX) < sensitivity && Math.abs(deltaY) < sensitivity)
				{
					break;
				}
			}
			startX = touchX;
			startY = touchY;
			if (type != 2)
			{
				gesture = type;
			}
			else
			{
				gesture = 1;
			}
			break;
		case 2:
			startX = touchX;
			startY = touchY;
			// A press arriving during a drag keeps the drag going.
			if (type != 1)
			{
				gesture = type;
			}
			else
			{
				gesture = 2;
			}
			break;
		}
	}

	public static final boolean isSwiping()
	{
		// Only vertical momentum counts.
		return pointerYMovement != 0;
	}
}
