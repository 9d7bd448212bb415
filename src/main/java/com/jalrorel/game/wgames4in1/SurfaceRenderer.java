package com.jalrorel.game.wgames4in1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.view.SurfaceHolder;

public final class SurfaceRenderer extends ScreenManager
{
	
	private CanvasGraphics graphics = null;
	
	public SurfaceRenderer(Context context)
	{
		super(context);
		System.currentTimeMillis();

        holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);

        graphics = new CanvasGraphics();
	}
	
	
	
	@Override
	public final void renderFrame(BaseScreen currentScreen)
	{
		if (!this.running || currentScreen == null) {
			return;
		}

        // Paused frames are skipped before locking, so no canvas is held while paused.
        if (AppCtrl.paused)
            return;
        
		Canvas canvas = null;

		try {
			// Save and restore keep the clip and offset from carrying into the next frame. The
			// finally block posts the canvas even if drawing throws.
			synchronized (holder) {
				canvas = holder.lockCanvas();
				if (canvas != null) {
					canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
					canvas.clipRect( 0.0F, 0.0F, width + 0, height + 0, Region.Op.REPLACE);
					canvas.translate(0 + graphics.clipOffsetX, 0 + graphics.clipOffsetY);				
					graphics.canvas = canvas;
					currentScreen.paintFrame(graphics);
					canvas.restore();
				}
			}
		} finally {
			if (canvas != null)
				holder.unlockCanvasAndPost(canvas);
		}
	}

}
