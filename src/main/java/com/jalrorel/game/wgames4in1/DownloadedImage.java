/*
 * Displays an image that is fetched in the background. `create` builds the object and queues it
 * with `DownloadWorker`, and `save`, the `DownloadCallback` method, receives the bytes and a
 * status string. An int state drives every draw and size call. State 0, for a null or empty path,
 * draws nothing and reports size 0. State 1 shows a cycling spinner at the placeholder size. State
 * 2 hands drawing and sizing to the decoded bitmap in the superclass.
 */
package com.jalrorel.game.wgames4in1;

import java.util.Calendar;

public final class DownloadedImage
	extends GameImage2 implements DownloadCallback
{
	/**
	 * Shared by every instance, but each image picks its frame from its own `lastTime`, so
	 * spinners on screen need not move in step.
	 */
	private static AnimatedImage spinner =
		AnimatedImage.createFromAnimation(7, 0);

	private String path; //identifier used for downloading
	private String name; //name used in log messages
	/**
	 * Start of the current 1200 ms spinner cycle. At 0 the first draw always finds at least 1200
	 * ms elapsed and resets it to the current time.
	 */
	private long lastTime = 0;
	private int placeholderWidth;
	private int placeholderHeight;
	private int state;
	

	private DownloadedImage(String path, String name, int width, int height)
	{
		super();
		this.path = path;
		this.name = name;
		
		this.placeholderWidth = width;
		this.placeholderHeight = height;
		this.state = 0;
		// Only a non-empty path enters the downloading state.
		if ((this.path != null) && (this.path.length() > 0))
		{
			this.state = 1;
		}
	}

	public static DownloadedImage create(String path, String name,
		int width, int height)
	{
		DownloadedImage image =
			new DownloadedImage(path, name, width, height);
		// Queued whatever the state, so an image with a null or empty path is handed to the worker
		// too.
		DownloadWorker.enqueue(image);
		return image;
	}

	private void drawSpinner(Graphics g, int x, int y, int anchor)
	{
		long currentTime =
			Calendar.getInstance().getTime().getTime();
		// Elapsed ms since the cycle start, folded into 0..1199. For example, 2500 ms since
		// `lastTime` resets the cycle and keeps 2500 % 1200 = 100, which is frame 1. Inside a
		// cycle, 1199 ms gives frame 11, so frames run 0..11.
		long loopTime = currentTime - this.lastTime;
		if (loopTime >= 1200L)
		{
			this.lastTime = currentTime;
			loopTime %= 1200L;
		}
		spinner.drawCycled(g, x, y, (int) (loopTime / 100));
	}

	@Override
	public final String getPath()
	{
		return this.path;
	}

	@Override
	public final void draw(Graphics g, int srcX, int srcY,
		int srcWidth, int srcHeight, int transform,
		int x, int y, int anchor)
	{
		switch (this.state)
		{
			default: break;
			case 2:
			{
				super.draw(g, srcX, srcY, srcWidth, srcHeight, transform, x, y, anchor);
				return;
			}
			case 1:
			{
				this.drawSpinner(g, x, y, anchor);
				return;
			}
		}
	}

	@Override
	public final void save(byte[] data, String status)
	{
		// Only a status string starting with "Ok" gets the data decoded, and status must be
		// non-null whenever data is. Otherwise the failure is logged and the spinner keeps
		// showing.
		if ((data != null) && status.startsWith("Ok"))
		{
			AppServices.Logger.log("Img(" + this.name + ") dl: " + status);
			try
			{
				synchronized (this)
				{
					// Decoding runs before state is set, so if `createImage` throws, state stays 1
					// and the spinner keeps drawing.
					this.bitmap =
						GameImage.createImage(data, 0, data.length);
					this.state = 2;
				}
			}
			catch (Exception e)
			{
				AppServices.Logger.log("DlImg::onDlCmplt: invalid image received ("
					+ this.name + ", "
					+ this.path + " "
					+ e.getMessage());
			}
		}
		else
		{
			AppServices.Logger.log("Img(" + this.name + ") dl: failed/" + status);
		}
	}
	
	@Override
	public final int getWidth()
	{
		// While loading, layout sees the placeholder size passed to `create` rather than 0, so the
		// space is already reserved when the bitmap arrives.
		switch (this.state)
		{
			default: return 0;
			case 1: return this.placeholderWidth;
			case 2: return super.getWidth();
		}
	}

	@Override
	public final String getName()
	{
		return this.name;
	}

	@Override
	public final void drawAt(Graphics g, int x, int y, int anchor)
	{
		switch (this.state)
		{
			default: break;
			case 2: 
			{
				super.drawAt(g, x, y, anchor);
				return;
			}
			case 1: 
			{
				this.drawSpinner(g, x, y, anchor);
				return;
			}
		}
	}

	@Override
	public final int getHeight()
	{
		switch (this.state)
		{
			default: return 0;
			case 1: return this.placeholderHeight;
			case 2: return super.getHeight();
		}
	}
}
