/*
 * Image whose pixels come from an AnimationLoader animation: each draw and size query passes the
 * animation index and a frame index to AnimationLoader. The GameImage2 overrides use the stored
 * frame index, while drawCycled maps a running counter onto the animation's frames.
 */
package com.jalrorel.game.wgames4in1;

public final class AnimatedImage extends GameImage2 {
    private int animIndex, frameIndex;

    /**
     * Returns null, after logging, if construction throws; a new image always starts on frame 0.
     */
    public static AnimatedImage createFromAnimation(int idx, int frame) {
    AnimatedImage image =null;
    try {
    image = new AnimatedImage();
    image.animIndex = idx;
    image.frameIndex = 0;
    } catch (Exception exception) {
        AppServices.Logger.log("GImage::loadFromAnimation: \"" + exception.getMessage());
        image = null;
  }

    return image;
  }


    /**
     * An animation with one frame always gives frame 0; otherwise a counter above the last index
     * wraps modulo count minus one, so with 5 frames counter 9 gives 9 % 4 = 1, while counters 0
     * to 4 pass through unchanged.
     */
    public final void drawCycled(Graphics g, int x, int y, int frame) {
    int mapFrame=0;
    if (AnimationLoader.getAnimationFrameCount(this.animIndex) == 1)
        mapFrame = 0;
        else if (AnimationLoader.getAnimationFrameCount(this.animIndex) - 1 < frame)
    mapFrame = frame % (AnimationLoader.getAnimationFrameCount(this.animIndex) - 1);
    else
        mapFrame = frame;
    AnimationLoader.drawFrame(g, x, y, this.animIndex, mapFrame);
  }

@Override
    public final void draw(Graphics g, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
    {
        AnimationLoader.drawFrame(g, x, y, this.animIndex, this.frameIndex);
    }

@Override
    public final int getWidth()
    {
        return AnimationLoader.getFrameWidth(this.animIndex, this.frameIndex);
    }

@Override
    public final void drawAt(Graphics g, int x, int y, int anchor)
    {
        AnimationLoader.drawFrame(g, x, y, this.animIndex, this.frameIndex);
    }

@Override
    public final int getHeight()
    {
        return AnimationLoader.getFrameHeight(this.animIndex, this.frameIndex);
    }
    }
