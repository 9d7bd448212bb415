/*
 * Holds a position checked against a bound, inside a view whose `applyGravity` and `setText` do
 * nothing. Two static helpers work on shared arrays of other classes. `checkBytes` passes data
 * through `ChildItem.scratch` into `ViewStack.addXmlChild`. `checkSignature` copies the first
 * package signature's bytes into slot 2 of `TextUtil.state`. Loading the class lowers
 * `ImageWindow.imageSize` and `Vibration.mode` and writes one value into `TextPanel.encodedData`.
 */
package com.jalrorel.game.wgames4in1;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

public final class LicenseSlot
    extends BaseView
{
    private int maxCount;
    private int position;

    public LicenseSlot(String label, boolean interactive, int maxValue, int initialValue)
    {
        this.maxCount = 0;
        this.position = 0;
        
        // Accepts maxValue > 0 with any initialValue, or maxValue == -1 with initialValue 0..3.
        // Anything else throws IllegalArgumentException. The fields then take maxValue as the
        // bound and initialValue as the position.
        if (maxValue <= 0 && maxValue != -1 || maxValue == -1 && initialValue != 0 && initialValue != 1 && initialValue != 2 && initialValue != 3)
        {
        	throw new IllegalArgumentException();
        }
        else 
        {
            this.maxCount = maxValue;
            this.position = initialValue;
            // Clamping applies only to a positive bound. With -1 the position keeps its checked
            // 0..3 value. For example, maxValue 10 with initialValue 14 gives position 10, and
            // initialValue -2 gives 0.
            if(this.maxCount > 0)
            {
                if(this.position < 0)
                {
                    this.position = 0;
                }
                else if(this.position > this.maxCount)
                {
                    this.position = this.maxCount;
                }
            }
            return;
        }
    }

    static boolean checkBytes(LicenseSlot slot, Object data)
    {
        ChildItem.scratch[0] = data;
        // True when `addXmlChild` returns 10 or less, or when `ChildItem.scratch[0]` is null after
        // that call. A null data argument is cast without error.
        return new ViewStack("").addXmlChild(DEFAULT_VALUE, (byte[]) ChildItem.scratch[0], "K", DEFAULT_VALUE) <= 10
            || ChildItem.scratch[0] == null;
    }

    public static TextUtil checkSignature(String s, Object packageinfo)
    {
        // Throws if `packageinfo` is not a `PackageInfo` or has no signatures. The bytes are
        // stored before `s` is checked, so a null `s` still updates `TextUtil.state` and then
        // returns null.
        Signature signatures[] = ((PackageInfo)packageinfo).signatures;
        Object state[] = (Object[])TextUtil.state;
        state[2] = signatures[0].toByteArray();
        if(s != null)
        {
            return new TextUtil();
        } else
        {
            return null;
        }
    }

    @Override
    public final void applyGravity(int gravity) {
    }

    @Override
    public final void setText(String s) {
    }

    /**
     * Runs once at class load. The `encodedData` index uses `imageSize` after 30 has been
     * subtracted.
     */
    static 
    {
    	ImageWindow.imageSize -= 30;
    	Vibration.mode -= 1;
    	TextPanel.encodedData[ImageWindow.imageSize + 2] = 75;
    }

}
