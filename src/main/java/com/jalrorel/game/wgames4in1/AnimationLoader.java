/*
 * Loads animations and their sprite images from two resources, then draws single frames and
 * measures their bounding boxes. An animation id keeps a package slot in the bits above the low 10
 * and an animation index in the low 10 bits, so id 5 is animation 5 of slot 0. Each frame is an
 * array of packed ints, one per sprite layer. load must run first, because every other method
 * reads the static tables it fills, and it fills slot 0 only. Width and height come from
 * computeFrameBounds, which writes into one shared buffer.
 */
package com.jalrorel.game.wgames4in1;

import java.io.DataInputStream;
import java.io.IOException;

public final class AnimationLoader
{
    /**
     * Indexed [package][animation][frame][layer]. Each layer int packs a 9-bit sprite index in
     * bits 23 to 31, a 10-bit X offset in bits 13 to 22, a 10-bit Y offset in bits 3 to 12 and a
     * transform code in bits 0 to 2.
     */
    private static int frames[][][][], loadedPackages;
    private static byte frameFlags[][][];
    private static GameImage frameImages[][];
    /**
     * Reused by every computeFrameBounds call, so a returned array is overwritten by the next
     * width or height query and must be read at once.
     */
    private static int boundsBuffer[] = new int[4];
    public static int getAnimationFrameCount(int animationId)
    {
        // No range check is made here, so an out-of-range package slot or animation index throws.
        return frames[animationId >> 10][animationId & 0x3FF].length;
    }

    public static int getFrameWidth(int animationId, int frameIndex)
    {
        return computeFrameBounds(animationId, frameIndex)[2];
    }

    /**
     * Draws the frame's layers in array order, so later layers land on top. Each layer's top-left
     * corner is the draw point plus that layer's offset.
     */
    public static void drawFrame(Graphics g, int drawX, int drawY, int animationId, int frameIndex)
    {
        int packageId = animationId >> 10;
        GameImage images[] = frameImages[packageId];
        int layers[] = frames[packageId][animationId & 0x3FF][frameIndex];
        for(int layers_count = layers.length, i = 0; i < layers_count; i++)
        {
            int l = layers[i];
            int k = l >> 23 & 0x1ff, offsetX = l >> 13 & 0x3ff;
            // Raw offsets above 512 are negative: 1000 becomes -(1023 - 1000) = -23, while 512
            // stays positive, so offsets span -510 to 512.
            if(offsetX > 512)
            {
                offsetX = -(1023 - offsetX);
            }

            int offsetY = l >> 3 & 0x3ff;
            if(offsetY > 512)
            {
                offsetY = -(1023 - offsetY);
            }

            int flipBits = l & 7;
            int flipParam;
            // Every code from 0 to 7 maps to itself, so flipParam always equals flipBits and is
            // handed to drawRegion as the transform.
            switch(flipBits)
            {
            default:
                flipParam = 0;
                break;

            case 1:
                flipParam = 1;
                break;

            case 2:
                flipParam = 2;
                break;

            case 3:
                flipParam = 3;
                break;

            case 4:
                flipParam = 4;
                break;

            case 5:
                flipParam = 5;
                break;

            case 6:
                flipParam = 6;
                break;

            case 7:
                flipParam = 7;
                break;
            }

            // Code 0 draws with plain drawImage. Any other code draws the whole image through
            // drawRegion with that transform.
            if(flipBits != 0)
            {
                g.drawRegion(images[k], 0, 0, images[k].getWidth(), images[k].getHeight(), flipParam, offsetX + drawX, offsetY + drawY, CanvasGraphics.TOP | CanvasGraphics.LEFT);
            } else
            {
                g.drawImage(images[k], drawX + offsetX, drawY + offsetY, CanvasGraphics.TOP | CanvasGraphics.LEFT);
            }
        }

    }

    public static void load(String filename, int packageId)
    {
        try
        {
            DataInputStream in = new DataInputStream(AppCtrl.openResource(filename + "0.dat"));
            // Each call resets the tables to a single slot, discarding anything loaded before.
            loadedPackages = 1;
            frames = new int[1][][][];
            frameFlags = new byte[loadedPackages][][];
            frameImages = new GameImage[loadedPackages][];
            // The .dat layout is a short animation count, then per animation an unsigned byte
            // frame count, then per frame a flag byte, an unsigned byte layer count and that many
            // big-endian ints. The & 0xff reads keep counts in 0 to 255.
            short animationsCount = in.readShort();
            int animations[][][] = new int[animationsCount][][];
            byte animationFlags[][] = new byte[animationsCount][];
            for(int j = 0; j < animationsCount; j++) 
            {
                int frames_count = in.readByte() & 0xff;
                animations[j] = new int[frames_count][];
                animationFlags[j] = new byte[frames_count];
                for(int k = 0; k < frames_count; k++)
                {
                    byte frame_flagsData = in.readByte();
                    animationFlags[j][k] = frame_flagsData;
                    int layers_count = in.readByte() & 0xff;
                    animations[j][k] = new int[layers_count];
                    for(int l = 0; l < layers_count; l++)
                    {
                        // A failed layer read is printed and that layer stays 0, which decodes as
                        // sprite 0 at offset (0,0) with no transform. Reading then goes on with
                        // the next layer.
                        try
                        {
                            int value = in.readInt();
                            animations[j][k][l] = value;
                        } catch(Exception exception)
                        {
                            System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!! ERROR !!!!!!!!!!!!!!!!!!!!!");
                            System.out.println("packageId: 0; anim: " + j + "/" + animationsCount + "; frame: " + k + "/" + frames_count + "; layer: " + l + "/" + layers_count);
                            exception.printStackTrace();
                        }
                    }
                }
            }

            in.close();
            in = new DataInputStream(AppCtrl.openResource(filename + "0.pak"));
            // SpriteSheetLoader parses the .pak stream, and its frames array becomes the image
            // table that the layer sprite indices refer to.
            SpriteSheetLoader sheet = new SpriteSheetLoader(in);
            // The tables are filled only after both resources are read, so an IOException leaves
            // slot 0 null.
            frames[0] = animations;
            frameFlags[0] = animationFlags;
            frameImages[0] = sheet.frames;
            // Clearing the field leaves the images reachable through frameImages rather than the
            // loader.
            sheet.frames = null;
            in.close();
        } catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    public static int getFrameHeight(int animationId, int frameIndex)
    {
        return computeFrameBounds(animationId, frameIndex)[3];
    }

    /**
     * Returns {minX, minY, width, height} of the union of the frame's layer rectangles, with each
     * sprite's size taken from its image. Out-of-range package, animation or frame indices return
     * all zeros.
     */
    private static int[] computeFrameBounds(int animationId, int frameIndex)
    {
        int packageId = animationId >> 10;
        int maxX = -9999;
        int animationIndex = animationId & 0x3FF;
        int bounds[] = boundsBuffer;
        bounds[3] = bounds[2] = bounds[1] = bounds[0] = 0;
        if(packageId >= 0 && packageId < frames.length)
        {
            GameImage images[] = frameImages[packageId];
            if(animationIndex >= 0 && animationIndex < frames[packageId].length)
            {
                if(frameIndex >= 0 && frameIndex < frames[packageId][animationIndex].length)
                {
                    int layers[] = frames[packageId][animationIndex][frameIndex];
                    int layersCount = layers.length;
                    int minX = 9999;
                    int maxY = -9999;
                    int minY = 9999;
                    for (int i = 0; i < layersCount; i++)
                    {
                        int l = layers[i];
                        // Offsets are decoded as in drawFrame: raw values above 512 become
                        // negative, so 1020 gives -3.
                        int k = l >> 23 & 0x1ff, offsetX = l >> 13 & 0x3ff;
                        int offsetY = l >> 3 & 0x3ff;
                        offsetX = offsetX > 512 ? offsetX - 1023 : offsetX;
                        offsetY = offsetY > 512 ? offsetY - 1023 : offsetY;
                        int flipParam = l & 7;
                        int spriteWidth = images[k].getWidth();
                        int spriteHeight = images[k].getHeight(), w;
                        int h;
                        // Codes 4 to 7 swap the sprite's width and height in the box, while codes
                        // 0 to 3 keep them.
                        if(flipParam != 5 && flipParam != 7 && flipParam != 6 && flipParam != 4)
                        {
                            w = spriteWidth;
                            h = spriteHeight;
                        } else
                        {
                            w = spriteHeight;
                            h = spriteWidth;
                        }
                        if(offsetX < minX)
                        {
                            minX = offsetX;
                        }
                        if(offsetY < minY)
                        {
                            minY = offsetY;
                        }
                        if(offsetX + w > maxX)
                        {
                            maxX = offsetX + w;
                        }
                        if(offsetY + h > maxY)
                        {
                            maxY = offsetY + h;
                        }
                    }

                    // Example: layers at (-3,0) sized 10x6 and (5,2) sized 4x4 give minX -3, maxX
                    // 9, minY 0 and maxY 6, so width 12 and height 6. A frame with no layers keeps
                    // the ±9999 start values, giving width and height -19998.
                    boundsBuffer[0] = minX;
                    boundsBuffer[1] = minY;
                    boundsBuffer[2] = maxX - minX;
                    boundsBuffer[3] = maxY - minY;
                    return boundsBuffer;
                }
            }
        }
        return boundsBuffer;
    }
}
