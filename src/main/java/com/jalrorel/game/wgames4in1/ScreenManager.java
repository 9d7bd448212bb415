package com.jalrorel.game.wgames4in1;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * The Android view that hosts the MIDP screens (lcdui Display): a SurfaceView whose current
 * BaseScreen is drawn by renderFrame and receives the touches and keys. The current screen is
 * shown (onShown) while the surface exists and hidden (onHidden) when it goes or is replaced.
 */
public abstract class ScreenManager extends SurfaceView implements SurfaceHolder.Callback {

    /** Code KeyCanvas turns into a soft key; the view sends it for the Back key. */
    static final int KEY_BACK = 1048560;

    protected SurfaceHolder holder;
    /** The surface has been sized once; screens may be built from then on. */
    public volatile boolean ready;
    /** The surface exists and can be drawn on. */
    public volatile boolean running;
    public int width;
    public int height;

    private BaseScreen current;

    public ScreenManager(Context context) {
        super(context);
        holder = getHolder();
        holder.addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Locks the surface, draws the screen on it and posts it. */
    public abstract void renderFrame(BaseScreen screen);

    /** Makes screen the current one (lcdui Display.setCurrent): the old one is hidden first. */
    public void setScreen(BaseScreen screen) {
        if (current != null && current != screen) {
            current.setVisible(false);
        }
        current = screen;
        if (screen != null && running) {
            screen.setVisible(true);
        }
    }

    /** Sets the layout width and height (e.g. MATCH_PARENT); applied on the UI thread. */
    public void setSize(final int width, final int height) {
        post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = getLayoutParams();
                if (params != null && (params.width != width || params.height != height)) {
                    params.width = width;
                    params.height = height;
                    requestLayout();
                }
            }
        });
    }

    /** Stops drawing and drops the current screen; the view is not used again. */
    public void release() {
        running = false;
        holder.removeCallback(this);
        setScreen(null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        boolean wasRunning = running;
        this.width = width;
        this.height = height;
        running = true;
        ready = true;
        if (current != null) {
            // A shown screen learns a new size here (lcdui sizeChanged); a hidden one when shown.
            if (wasRunning && (current.getWidth() != width || current.getHeight() != height)) {
                current.setSize(width, height);
            }
            current.setVisible(true);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        running = false;
        if (current != null) {
            current.setVisible(false);
        }
    }

    /** Press → onDrag, move → onPointer, release (or cancel) → onRelease, in surface pixels. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        BaseScreen screen = current;
        if (screen == null) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                screen.onDrag(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                screen.onPointer(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                screen.onRelease(x, y);
                break;
        }
        return true;
    }

    /**
     * Keys reach the screen's onKey as MIDP codes: digits as '0'..'9', '*' and '#' as their
     * characters, Menu as the left soft key, Back as KEY_BACK and the D-pad as its Android code.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int code;
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            code = '0' + keyCode - KeyEvent.KEYCODE_0;
        } else if (keyCode == KeyEvent.KEYCODE_STAR) {
            code = '*';
        } else if (keyCode == KeyEvent.KEYCODE_POUND) {
            code = '#';
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            code = KeyCanvas.KEY_LEFT_SOFT;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            code = KEY_BACK;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            code = keyCode;
        } else {
            return super.onKeyDown(keyCode, event);
        }
        if (current != null) {
            current.onKey(code);
        }
        return true;
    }
}
