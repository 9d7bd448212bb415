/*
 * Builds a tree of rectangular screens that paint themselves and their children and pass messages
 * between them. Each child is held as a Cell (position, owner screen, name, z-order) in the
 * children map, and addChild links the child back to its parent. paint draws the optional
 * background image, then each child translated to its cell position, reordering children by their
 * z-order codes. A message first climbs to the root through parent links; routeMessage then
 * carries it down to the topmost visible child under its point, until some screen delivers it to
 * its own messageListeners.
 */
package com.jalrorel.game.wgames4in1;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Screen implements Tag
{

    protected int width;
    protected int height;
    public int originX = 0;
    public int originY = 0;
    public int order = 0;
    public int flags = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private GameImage2 img = null;
    public OrderedMap children = new OrderedMap();
    public Screen parent = null;
    public OrderedMap messageListeners = new OrderedMap();
    private OrderedMap eventListeners = new OrderedMap();
    public boolean visible = true;
    /**
     * Carries this screen's own location and visibility. setLocation writes its x and y, disable
     * clears visible, and routeMessage skips children whose selfChild is not visible.
     */
    public Cell selfChild = new Cell(this, 0, 0, "ROOT");

    public Screen(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    // nearest-neighbour scaling of the background image to the current size
    private void rescaleImage()
    {
        // Runs only when an image is set and its size differs from the screen's. A zero or
        // negative target size drops the image.
        if (img != null && (width != img.getWidth() || height != img.getHeight()))
        {
            GameImage2 image = img;
            int destW = width;
            int destH = height;
            GameImage2 image2;
            if(image != null && destW > 0 && destH > 0)
            {
                int[] srcPixels = image.getPixels(0, 0, -1, -1);
                int[] destPixels = new int[destW * destH];
                // Each destination row reads columns by an integer step plus a carried remainder,
                // which advances exactly one source width. Scaling 10 to 4 steps by 2 with 2
                // carries, picking columns 0, 2, 5 and 7 and ending at 10. rowSkip then adds the
                // other whole rows of the height ratio, and rowError carries the leftover rows the
                // same way.
                int rowSkip = image.getHeight() / destH * image.getWidth() - image.getWidth();
                int rowRemainder = image.getHeight() % destH;
                int colStep = image.getWidth() / destW;
                int colRemainder = image.getWidth() % destW;
                int dstIdx = 0;
                int rowError = 0;
                int srcIdx = 0;
                for(int y = destH; y > 0; y--)
                {
                    int colError = 0;
                    for(int x = destW; x > 0; x--)
                    {
                        destPixels[dstIdx++] = srcPixels[srcIdx];
                        srcIdx += colStep;
                        colError += colRemainder;
                        if(colError >= destW)
                        {
                            colError -= destW;
                            srcIdx++;
                        }
                    }
                    srcIdx += rowSkip;
                    rowError += rowRemainder;
                    if(rowError >= destH)
                    {
                        rowError -= destH;
                        srcIdx += image.getWidth();
                    }
                }
                image2 = GameImage2.create(destW, destH, destPixels);
            } else
            {
                image2 = null;
            }
            img = image2;
        }
    }

    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
        rescaleImage();
    }

    /**
     * Anchor bit 1 centres horizontally, 2 aligns the right edge, 8 centres vertically and 0x20
     * aligns the bottom; with width 40, x 100 and bit 1, x becomes 80. The bits are tested
     * separately, so 1 and 2 together subtract one and a half widths.
     */
    public final void drawAligned(int x, int y, int anchor)
    {
        if((1 & anchor) == 1)
        {
            x -= width >> 1;
        }
        if((anchor & 2) == 2)
        {
            x -= width;
        }
        if((anchor & 8) == 8)
        {
            y -= height >> 1;
        }
        if((anchor & 0x20) == 32)
        {
            y -= height;
        }
        setLocation(x, y);
    }

    public void paint(Graphics g, int animationFrame)
    {
        // The background fills the screen's full size from its top-left corner.
        if(img != null)
        {
            img.draw(g, Math.abs(0), Math.abs(0), width, height, 0, 0, 0, 0);
        }
        Enumeration children = this.children.values().elements();
        while(children.hasMoreElements())
        {
            Cell node = (Cell)children.nextElement();
            // A child added with no owner screen has nothing to paint.
            if(node != null && node.owner != null)
            {
                if(node.owner != null && node.owner.parent != null)
                {
                    Screen parentNode = node.owner.parent;
                    int col = node.x;
                    int row = node.y;
                    int w = node.width;
                    int h = node.height;
                    if(node.enabled)
                    {
                        node.x += Math.abs(0);
                        node.y += Math.abs(0);
                        node.width += 0;
                        node.height += 0;
                    }
                    // Z-order codes: -1, or any index at or past the last, moves the child to the
                    // end; -2 moves it to the front; -3 moves it to the first null entry's index,
                    // and -4 to the index after it. Codes from 0 up move it to that index. -3 and
                    // -4 move nothing when the map holds no null. A code below -5 is clamped to
                    // -5, and -5 leaves the order alone. The map reordered is the child's
                    // parent's, which addChild sets to the screen holding the cell.
                    if(node.zOrder > -5)
                    {
                        OrderedMap listeners = parentNode.children;
                        int
                                order = node.zOrder,
                                order2 = listeners.values().size() - 1;
                        if(order == -1 || order >= order2)
                        {
                            order = order2;
                        } else if(order == -2)
                        {
                            order = 0;
                        } else if(node.zOrder == -3)
                        {
                            if(listeners.containsValue(null))
                            {
                                order = listeners.indicesOf(null)[0];
                            } else
                            {
                                order = -1;
                            }
                        } else if(node.zOrder == -4)
                        {
                            if(listeners.containsValue(null))
                            {
                                if(listeners.containsValue(null))
                                {
                                    int
                                            depthId = listeners.indicesOf(null)[0],
                                            cellName;
                                    if(depthId == order2)
                                    {
                                        cellName = order2;
                                    } else
                                    {
                                        cellName = depthId + 1;
                                    }
                                    order = cellName;
                                } else
                                {
                                    order = -1;
                                }
                            }
                        }
                        if(order >= 0)
                        {
                            if(order == order2)
                            {
                                listeners.moveToEnd(node.text);
                            } else
                            {
                                listeners.remove(node.text);
                                listeners.insertAt(node.text, node, order);
                            }
                        }
                    } else if(node.zOrder < -5)
                    {
                        node.zOrder = -5;
                    }
                    if(node.enabled)
                    {
                        node.x = col;
                        node.y = row;
                        node.width = w;
                        node.height = h;
                    }
                }
                int originX = node.x, originY = node.y, width = node.owner.getWidth(), height = node.owner.getHeight();
                // Translating lets the child paint in its own coordinates; the reverse translate
                // restores this screen's origin for the next sibling.
                g.translate(originX + 0, originY + 0);
                // A child that draws itself (a button) does so before its own children.
                if(node.owner instanceof ResultListener)
                {
                    ((ResultListener)node.owner).onResult(g);
                }
                node.owner.paint(g, animationFrame);
                g.translate(-(originX + 0), -(originY + 0));
                // A child that moved or resized while painting makes this screen dispatch a new
                // DrawTask.
                if(node.x != originX || node.y != originY || node.owner.getWidth() != width || node.owner.getHeight() != height)
                {
                    dispatchMessage(new DrawTask(this, null, null, true, 7, 0, 0, 0));
                }
            }
        }
    }

    public void handleMessage(DrawTask msg)
    {
        // A looping message climbs: each parent's dispatchMessage hands it to handleMessage again
        // unless that parent owns it, so it reaches the root, which clears looping and routes it
        // down.
        if(msg.looping)
        {
            if(parent != null)
            {
                parent.dispatchMessage(msg);
            } else
            {
                // Routed down from the root, the message climbs no more.
                msg.looping = false;
                routeMessage(msg);
            }
        } else
        {
            routeMessage(msg);
        }
    }

    /**
     * Calls every value of the map as a ParamsHandler, in the map's value order, passing this
     * screen and the argument table. A value of any other type throws ClassCastException.
     */
    public final void fireEvent(OrderedMap listeners, Hashtable args)
    {
        Enumeration items = listeners.values().elements();
        while(items.hasMoreElements())
        {
            ParamsHandler h = (ParamsHandler)items.nextElement();
            h.handle(this, args);
        }
    }

    public final void removeChild(String cellName)
    {
        Cell cell = getChild(cellName);
        // An unknown name changes nothing and fires no event. Otherwise eventListeners get the
        // removed Cell under ARG_NODE_CHILD_REMOVEDCHILD.
        if(cell != null)
        {
            children.remove(cellName);
            Hashtable param = new Hashtable();
            param.put("ARG_NODE_CHILD_REMOVEDCHILD", cell);
            fireEvent(eventListeners, param);
        }
    }

    /**
     * A child with a null screen is stored, but it gets no parent link, fires no event and is
     * skipped by paint.
     */
    public final void addChild(String cellName, Screen targetScreen, int originX, int originY)
    {
        Cell cell = new Cell(targetScreen, originX, originY);
        cell.text = cellName;
        if(cell != null)
        {
            children.put(cell.text, cell);
            if(cell.owner != null)
            {
                cell.owner.parent = this;
                Hashtable param = new Hashtable();
                param.put("ARG_NODE_CHILD_ADDEDCHILD", cell);
                fireEvent(eventListeners, param);
            }
        }
    }

    public final Cell getChild(String cellID) 
    {
        return (Cell)children.get(cellID);
    }

    public void disable()
    {
        selfChild.visible = false;
    }

    public final void dispatchMessage(DrawTask msg)
    {
        // Only a message owned by this screen reaches its messageListeners, under ARG_MSG. Any
        // other message is climbed or routed by handleMessage.
        if(msg.owner == this) 
        { 
            Hashtable param = new Hashtable();
            param.put("ARG_MSG", msg);
            fireEvent(messageListeners, param);
        } else
        {
            handleMessage(msg);
        }
    }

    public final int getWidth()
    {
        return width;
    }

    public final void setWidth(int width)
    {
        this.width = width;
        rescaleImage();
    }

    public final int getHeight()
    {
        return height;
    }

    public final void setLocation(int x, int y)
    {
        selfChild.x = x;
        selfChild.y = y;
    }

    public final void routeMessage(DrawTask msg)
    {
        Vector vec = children.values();
        // Only priorities 1 to 3 are routed by position. Children are tried from last to first,
        // and the first hit takes the message with its point made relative to that child: (50,30)
        // over a child at (40,20) becomes (10,10).
        if(msg.priority == 1 || msg.priority == 2 || msg.priority == 3)
        {
            for(int i = vec.size() - 1; i >= 0; i--)
            {
                Cell node = (Cell)vec.elementAt(i);
                if(node.owner != null && node.owner.selfChild.visible && FormattedText.inRect(msg.startValue, msg.endValue, node.x, node.y, node.owner.getWidth(), node.owner.getHeight()))
                {
                    msg.startValue = Math.abs(0) + (msg.startValue - node.x);
                    msg.endValue = (msg.endValue - node.y) + Math.abs(0);
                    node.owner.dispatchMessage(msg);
                    return;
                }
            }
        }
        // Messages of other priorities, and those no child contains, become owned by this screen
        // and go to its own listeners.
        msg.owner = this;
        dispatchMessage(msg);
    }
}
